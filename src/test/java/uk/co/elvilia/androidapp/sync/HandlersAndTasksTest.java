/*
 * Calls two response handlers directly with hand-written JSON in which an expected array is
 * missing, and checks that parsing still succeeds and yields usable data. Also checks that a
 * RewardsTask cancelled before a target is attached reports false and delivers nothing to that
 * target.
 */
package uk.co.elvilia.androidapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.BookingInitResponseHandler;
import uk.co.elvilia.androidapp.handler.FilmsByCinemaResponseHandler;
import uk.co.elvilia.androidapp.json.Rewards;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmColumns;
import uk.co.elvilia.androidapp.task.RewardsTask;

@RunWith(RobolectricTestRunner.class)
public class HandlersAndTasksTest {

    /**
     * This URI is only passed to handleJSONResponse together with the JSON.
     */
    private static final Uri URI = Uri.parse("http://127.0.0.1/api");

    @Test
    public void answersWithoutAnArrayOfABlockStillParse() throws Exception {
        // a booking block with a header and no messages
        BookingInitResponseHandler booking = new BookingInitResponseHandler();
        // bookingMessages is an object with a header and no messages array. The handler must still
        // return true and yield one message whose list is empty.
        assertTrue(booking.handleJSONResponse(new JSONObject("{\"data\":{\"bookingMessages\":{\"header\":\"Note\"}}}"), URI));
        assertEquals("Note", booking.getMessages().get(0).header);
        assertTrue(booking.getMessages().get(0).messages.isEmpty());

        // a film of the cinema's day without performances
        FilmsByCinemaResponseHandler films = new FilmsByCinemaResponseHandler(
                ELVILIAApplication.getInstance().getContentResolver(), System.currentTimeMillis(), true);
        // The film has no performances key. The handler still returns true and writes the film
        // row, which is then matched by id 5 and the title.
        assertTrue(films.handleJSONResponse(new JSONObject("{\"config\":{\"dataHash\":\"h\"},\"data\":[{\"screen\":\"Screen 1\","
                + "\"filmsAndPerformances\":[{\"film\":{\"filmMasterId\":5,\"title\":\"Storm\",\"descShort\":\"\",\"genre\":\"Drama\","
                + "\"certificate\":\"12A\",\"halfRating\":7,\"trailerUrl\":\"\",\"poster220x320Url\":\"\",\"attributes\":\"\"}}]}]}"), URI));
        assertEquals(1, StatusRecorder.count(FilmColumns.CONTENT_URI, "_id=5 AND title='Storm'"));
    }

    @Test
    public void aCancelledTaskAttachedToATargetGivesItNoResult() {
        // The task gets a null target and is cancelled before it runs. Idling the main looper lets
        // any cancel handling posted there finish before attach.
        RewardsTask task = new RewardsTask(null);
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<Rewards> results = new ArrayList<>();
        // attach returns false and never invokes the callback, so the list stays empty.
        assertFalse(task.attach(results::add));
        assertTrue(results.isEmpty());
    }
}
