// Stand-in for Play Services' com.google.android.gms.tasks.TaskCompletionSource: the side of a Task
// that a service completes.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception e) {
        mTask.complete(null, e);
    }
}
