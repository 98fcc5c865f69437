/*
 * Subclasses put their work in doHandleIntent, which IntentService runs on its single worker
 * thread, one intent after another. They report progress through the
 * sendStatusNotifyBroadcastIntent overloads, which all end in broadcast. A WaitThread can also
 * send SLOW from its own thread after a delay. Interrupting it before the delay ends means SLOW is
 * never sent.
 */
package uk.co.elvilia.androidapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import uk.co.elvilia.androidapp.Constants;

/**
 * Base of the update services: runs doHandleIntent on the service's worker thread and reports its
 * progress as broadcasts on getStatusNotifyActionName(), with the status in the extra "Status".
 */
public abstract class AbstractUpdateService<S extends Parcelable> extends IntentService {

    private static final String TAG = AbstractUpdateService.class.getSimpleName();

    /**
     * How long a WaitThread built without a time waits before it reports SLOW.
     */
    private static final int DEFAULT_SLOW_MS = 2000;

    public enum UpdateServiceSimpleStatus implements Parcelable {
        /**
         * Each constant is a single shared object, so setURI changes the URI for every holder of
         * that constant. Whatever URI was set last is what the next broadcast of it carries.
         */
        RUNNING, SLOW, FAILED, NO_CONNECTION, DONE_UPDATED, DONE_NOCHANGES, DONE_NOTREQ;

        private Uri uri = null;

        public UpdateServiceSimpleStatus setURI(final Uri uri) {
            this.uri = uri;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The name goes first and the URI string second, and createFromParcel must read them
            // in that order. A missing URI travels as a null string.
            dest.writeString(name());
            dest.writeString(uri == null ? null : uri.toString());
        }

        public static final Creator<UpdateServiceSimpleStatus> CREATOR = new Creator<UpdateServiceSimpleStatus>() {
            @Override
            public UpdateServiceSimpleStatus createFromParcel(final Parcel source) {
                final UpdateServiceSimpleStatus status = valueOf(source.readString());
                final String uri = source.readString();
                // This overwrites the shared constant's URI, setting it to null when none was
                // written.
                return status.setURI(uri == null ? null : Uri.parse(uri));
            }

            @Override
            public UpdateServiceSimpleStatus[] newArray(final int size) {
                return new UpdateServiceSimpleStatus[size];
            }
        };
    }

    /**
     * Reports SLOW once its time has passed, unless it was interrupted before.
     */
    protected class WaitThread extends Thread {
        private final int waitMs;

        public WaitThread() {
            this(DEFAULT_SLOW_MS);
        }

        public WaitThread(final int waitMs) {
            this.waitMs = waitMs;
        }

        @Override
        public void run() {
            try {
                // If the thread is interrupted during the sleep, run returns and no SLOW is sent.
                Thread.sleep(waitMs);
            } catch (final InterruptedException e) {
                return;
            }
            // This runs on the WaitThread itself, not on the service's worker thread.
            broadcast(UpdateServiceSimpleStatus.SLOW, new Bundle());
        }
    }

    protected WaitThread waitThread;

    public AbstractUpdateService(final String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        doHandleIntent(intent);
    }

    protected abstract void doHandleIntent(Intent intent);

    /**
     * The same name is the log prefix and the broadcast action, so receivers must register for
     * exactly this string.
     */
    public abstract String getStatusNotifyActionName();

    protected void sendStatusNotifyBroadcastIntent(final S status) {
        broadcast(status, new Bundle());
    }

    protected void sendStatusNotifyBroadcastIntent(final S status, final String msgHeader, final String msgText) {
        final Bundle extras = new Bundle();
        extras.putString(Constants.EXTRA_UPDATESERVICE_MSG_HEADER, msgHeader);
        extras.putString(Constants.EXTRA_UPDATESERVICE_MSG_TEXT, msgText);
        broadcast(status, extras);
    }

    /**
     * targetId must not be null, because putInt unboxes it.
     */
    protected void sendStatusNotifyBroadcastIntent(final S status, final Integer targetId) {
        final Bundle extras = new Bundle();
        extras.putInt(Constants.EXTRA_UPDATESERVICE_TARGET_ID, targetId);
        broadcast(status, extras);
    }

    /**
     * status is typed as Parcelable rather than S, so WaitThread can send an
     * UpdateServiceSimpleStatus whatever S is.
     */
    private void broadcast(final Parcelable status, final Bundle extras) {
        Log.d(TAG, getStatusNotifyActionName() + ": " + status);
        final Intent intent = new Intent(getStatusNotifyActionName());
        // The status is added to the caller's bundle, so the header, text or target id extras
        // travel in the same intent.
        extras.putParcelable(Constants.EXTRA_UPDATESERVICE_STATUS, status);
        intent.putExtras(extras);
        sendBroadcast(intent);
    }
}
