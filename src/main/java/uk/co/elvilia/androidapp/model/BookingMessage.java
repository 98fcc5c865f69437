package uk.co.elvilia.androidapp.model;

/**
 * A single booking message: a short teaser with an optional detail text.
 */
public class BookingMessage {

    public String teaser;

    /**
     * Optional, unlike the teaser, and may stay unset.
     */
    public String detail;
}
