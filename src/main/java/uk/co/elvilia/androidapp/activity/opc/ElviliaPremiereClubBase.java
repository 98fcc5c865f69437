package uk.co.elvilia.androidapp.activity.opc;

import uk.co.elvilia.androidapp.activity.Base;

/**
 * Common base of the members' club (ELVILIA Premiere Club) screens.
 */
public abstract class ElviliaPremiereClubBase extends Base {
}
