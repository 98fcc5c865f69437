package uk.co.elvilia.androidapp.handler;

import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

import uk.co.elvilia.androidapp.model.BookingMessages;

/**
 * Reads the booking-init answer: the booking messages of its data, or the message of an error
 * answer ({"data":{"error":...}}). The result is true when the booking may go on, false for an
 * error answer.
 */
public class BookingInitResponseHandler extends AbstractBookingResponseHandler {

    private List<BookingMessages> messages;

    private String error;

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri requestedUri) {
        final JSONObject data = response.optJSONObject("data");
        // An error answer carries only the message for the customer.
        if (data != null && data.has("error")) {
            error = data.optString("error");
            setResult(Boolean.FALSE);
            return false;
        }
        messages = jsonDataToMessagesList(data);
        setResult(Boolean.TRUE);
        return true;
    }

    public List<BookingMessages> getMessages() {
        return messages;
    }

    public String getError() {
        return error;
    }
}
