// Stand-in for Play Services' com.google.android.gms.tasks.Task: the result of an asynchronous call;
// once it completes, its success or failure listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Task<TResult> {
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final ArrayList<OnSuccessListener<? super TResult>> mSuccessListeners = new ArrayList<>();
    private final ArrayList<OnFailureListener> mFailureListeners = new ArrayList<>();

    Task() {
    }

    public TResult getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // Play Services wraps the failure in RuntimeExecutionException, a RuntimeException
            // subclass; this stub uses a plain RuntimeException.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        mSuccessListeners.add(listener);
        deliverLater();
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        // The activity is ignored; in Play Services a listener added this way is removed when that
        // activity stops.
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        mFailureListeners.add(listener);
        deliverLater();
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    void complete(TResult result, Exception exception) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mResult = result;
        mException = exception;
        deliverLater();
    }

    private void deliverLater() {
        if (mComplete) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }
    }

    /** Calls each waiting listener of the outcome once. */
    private void deliver() {
        if (mException == null) {
            ArrayList<OnSuccessListener<? super TResult>> listeners = new ArrayList<>(mSuccessListeners);
            mSuccessListeners.clear();
            for (OnSuccessListener<? super TResult> listener : listeners) {
                listener.onSuccess(mResult);
            }
        } else {
            ArrayList<OnFailureListener> listeners = new ArrayList<>(mFailureListeners);
            mFailureListeners.clear();
            for (OnFailureListener listener : listeners) {
                listener.onFailure(mException);
            }
        }
    }
}
