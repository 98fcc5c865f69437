/*
 * Test helper used by the sync tests in this package. register attaches a new recorder to a
 * ServiceBroadcastReceiver for one action, run executes an IntentService on the test thread and
 * then flushes the main looper, and count returns provider row counts. Each status callback
 * appends "method:status" to an ordered list, and results() later drops the running and slow
 * entries.
 */
package uk.co.elvilia.androidapp.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.elvilia.androidapp.service.ServiceBroadcastReceiver;

/**
 * The listener of a ServiceBroadcastReceiver registered for one service's status action, as the
 * screens register it; it records "&lt;listener method&gt;:&lt;status&gt;".
 */
final class StatusRecorder implements ServiceBroadcastReceiver.OnServiceStatusUpdateReceived {

    /**
     * Every callback is kept here in arrival order, including running and slow.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Overwritten by every callback of any kind. It stays null until the first broadcast arrives.
     */
    Bundle lastExtras;

    static StatusRecorder register(final String action) {
        final StatusRecorder recorder = new StatusRecorder();
        final ServiceBroadcastReceiver receiver = new ServiceBroadcastReceiver();
        receiver.setOnServiceStatusUpdateReceived(recorder);
        // The receiver is registered as not exported on the application context, for the given
        // action only.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return recorder;
    }

    /**
     * Runs the service on the intent as the system does, then delivers its broadcasts.
     */
    static void run(final Class<? extends IntentService> service, final Intent intent) {
        // handleIntent calls onHandleIntent directly on the test thread, so the service's work is
        // complete when this line returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        // Broadcasts the service sent sit queued on the main looper until it is idled, and idling
        // hands them to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the row count of a query. A null selection counts every row. The args fill the "?"
     * placeholders, and with no args they form an empty array. The cursor is closed before
     * returning.
     */
    static int count(final Uri uri, final String selection, final String... args) {
        final Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The calls so far, without RUNNING and SLOW.
     */
    List<String> results() {
        final List<String> results = new ArrayList<>();
        for (final String call : calls) {
            // Filtering by prefix matches the "running" and "slow" method names used by record.
            if (!call.startsWith("running") && !call.startsWith("slow")) {
                results.add(call);
            }
        }
        return results;
    }

    private void record(final String method, final Bundle extras) {
        // String concatenation uses the Status value's string form, giving entries such as
        // "ok:DONE_UPDATED". If no Status extra is present, the entry reads "ok:null".
        calls.add(method + ":" + extras.getParcelable("Status"));
        lastExtras = extras;
    }

    @Override
    public void handleStatusOK(final String action, final Bundle extras) {
        record("ok", extras);
    }

    @Override
    public void handleStatusRunning(final String action, final Bundle extras) {
        record("running", extras);
    }

    @Override
    public void handleStatusFailed(final String action, final Bundle extras) {
        record("failed", extras);
    }

    @Override
    public void handleStatusSlow(final String action, final Bundle extras) {
        record("slow", extras);
    }

    @Override
    public void handleNoConnection(final String action, final Bundle extras) {
        record("noConnection", extras);
    }

    @Override
    public void handleUnknownStatus(final String action, final Bundle extras) {
        record("unknown", extras);
    }
}
