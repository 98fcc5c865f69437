package uk.co.elvilia.androidapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * <p>
 * This class is a {@link BroadcastReceiver} for calls of different {@link AbstractUpdateService}s.
 * </p>
 * <p>
 * It reads the status broadcast by a service and passes it to the listener set by
 * {@link #setOnServiceStatusUpdateReceived(OnServiceStatusUpdateReceived)}.
 * </p>
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    protected static final String TAG = ServiceBroadcastReceiver.class.getSimpleName();
    /**
     * Static, so one listener is shared by every receiver instance; setting a new one replaces the
     * old for all of them.
     */
    protected static OnServiceStatusUpdateReceived listener = null;

    public interface OnServiceStatusUpdateReceived {

        /**
         * Called when service successfully done
         */
        void handleStatusOK(String action, Bundle extras);

        /**
         * Called when service request update info from server
         */
        void handleStatusRunning(String action, Bundle extras);

        /**
         * Called when service can't receive data from server
         */
        void handleStatusFailed(String action, Bundle extras);

        /**
         * Called when service take too long time to receive data from server
         */
        void handleStatusSlow(String action, Bundle extras);

        /**
         * Called when no internet connection
         */
        void handleNoConnection(String action, Bundle extras);

        /**
         * Called when service is returned wrong status
         */
        void handleUnknownStatus(String action, Bundle extras);
    }

    public void setOnServiceStatusUpdateReceived(OnServiceStatusUpdateReceived newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Broadcast received: " + intent);

        final String action = intent.getAction();
        // Assumes the intent carries extras; a broadcast with none would throw here before the
        // null status check.
        final AbstractUpdateService.UpdateServiceSimpleStatus extraStatus = intent.getExtras().getParcelable("Status");

        if (extraStatus == null) {
            return;
        }

        Log.i(TAG, "Broadcasted status for action " + action + " is: " + extraStatus);

        // DONE_NOTREQ is reported as OK, the same as the other DONE states.
        switch (extraStatus) {
            case DONE_UPDATED:
            case DONE_NOCHANGES:
            case DONE_NOTREQ:
                if (listener != null) {
                    listener.handleStatusOK(intent.getAction(), intent.getExtras());

                    // Each handled case returns; with no listener the case breaks and falls
                    // through to the unknown-status path below, which only logs.
                    return;
                }

                break;

            case RUNNING:
                if (listener != null) {
                    listener.handleStatusRunning(intent.getAction(), intent.getExtras());

                    return;
                }

                break;

            case SLOW:
                if (listener != null) {
                    listener.handleStatusSlow(intent.getAction(), intent.getExtras());

                    return;
                }

                break;

            case FAILED:
                if (listener != null) {
                    listener.handleStatusFailed(intent.getAction(), intent.getExtras());

                    return;
                }

                break;

            case NO_CONNECTION:
                if (listener != null) {
                    listener.handleNoConnection(intent.getAction(), intent.getExtras());

                    return;
                }

                break;
        }

        // This is reached for statuses no case covers, or when no listener is set.
        if (listener != null) {
            listener.handleUnknownStatus(intent.getAction(), intent.getExtras());
        } else {
            Log.w(TAG,
                  "No broadcast listener defined for status '" + extraStatus + "' intent action '" + action + "'");
        }
    }
}
