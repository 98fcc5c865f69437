/*
 * Turns the JSON of a booking response into BookingMessages groups. jsonDataToMessagesList picks
 * the two message blocks, jsonDataToMessages reads each block's header and array, and
 * jsonDataToMessage reads each entry. Every read uses opt methods or isNull checks, so missing
 * fields are skipped rather than throwing.
 */
package uk.co.elvilia.androidapp.handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.model.BookingMessage;
import uk.co.elvilia.androidapp.model.BookingMessages;
import uk.co.elvilia.androidapp.util.http.AbstractTypedJSONResponseHandler;

abstract class AbstractBookingResponseHandler extends AbstractTypedJSONResponseHandler<Boolean> {

    private static final String TAG = AbstractBookingResponseHandler.class.getSimpleName();

    /**
     * Null data gives an empty list, and data with neither block gives null. Otherwise the list
     * holds the limitless group before the booking group; for example {"bookingMessages":{...}}
     * alone yields one group typed booking.
     */
    protected List<BookingMessages> jsonDataToMessagesList(JSONObject data) {
        List<BookingMessages> dataList = new ArrayList<BookingMessages>();

        if (data != null) {
            JSONObject limitlessData = data.optJSONObject("limitlessMessages");
            JSONObject bookingData = data.optJSONObject("bookingMessages");
            if ((limitlessData != null) || (bookingData != null)) {
                if (limitlessData != null) {
                    BookingMessages limitlessMessages = jsonDataToMessages(limitlessData);
                    if (limitlessMessages != null) {
                        limitlessMessages.type = BookingMessages.Type.limitless;
                        dataList.add(limitlessMessages);
                    }
                }
                if (bookingData != null) {
                    BookingMessages bookingMessages = jsonDataToMessages(bookingData);
                    if (bookingMessages != null) {
                        bookingMessages.type = BookingMessages.Type.booking;
                        dataList.add(bookingMessages);
                    }
                }
            } else {
                return null;
            }
        }

        return dataList;
    }

    /**
     * Null data gives null. header stays unset when the key is missing or JSON null.
     */
    protected BookingMessages jsonDataToMessages(JSONObject data) {
        BookingMessages bookingMessages = null;

        if (data != null) {
            bookingMessages = new BookingMessages();

            if (!data.isNull("header")) {
                bookingMessages.header = data.optString("header");
            }

            List<BookingMessage> bookingMessageList = new ArrayList<BookingMessage>();
            // If "messages" is missing, the list stays empty.
            JSONArray messages = data.optJSONArray("messages");
            // A non-object entry makes optJSONObject return null, and jsonDataToMessage then adds
            // null. So [{"description":"a"}, 5] gives a message with teaser "a" followed by a null
            // entry.
            for (int index = 0; messages != null && index < messages.length(); ++index) {
                bookingMessageList.add(jsonDataToMessage(messages.optJSONObject(index)));
            }
            bookingMessages.messages = bookingMessageList;
        }

        return bookingMessages;
    }

    protected BookingMessage jsonDataToMessage(JSONObject message) {
        BookingMessage bookingMessage = null;

        if (message != null) {
            bookingMessage = new BookingMessage();
            // optString gives an empty teaser when description is missing. detail is set only when
            // detailDescription is present and not null.
            bookingMessage.teaser = message.optString("description");
            if (!message.isNull("detailDescription")) bookingMessage.detail = message.optString("detailDescription");
        }

        return bookingMessage;
    }
}
