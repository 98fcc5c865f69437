package uk.co.elvilia.androidapp.activity;

/**
 * Film detail screen; it stands bare until the cinema screens bring it in.
 */
public class FilmInfo extends Base {
}
