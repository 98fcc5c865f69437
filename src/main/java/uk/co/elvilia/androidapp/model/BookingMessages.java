package uk.co.elvilia.androidapp.model;

import java.util.List;

/**
 * One block of booking information messages with an optional header, tagged by where it came
 * from: the "limitless" (membership card) block or the general booking block.
 */
public class BookingMessages {

    public enum Type {
        limitless,
        booking
    }

    public Type type;

    /**
     * Optional. It may stay unset when the block has no header.
     */
    public String header;

    public List<BookingMessage> messages;
}
