package uk.co.elvilia.androidapp.activity.booking;

import uk.co.elvilia.androidapp.activity.Base;

/**
 * First step of a booking; it stands bare until the booking screens bring it in.
 */
public class BookingLoginActivity extends Base {
}
