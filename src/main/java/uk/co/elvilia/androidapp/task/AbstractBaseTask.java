/*
 * Lets an AsyncTask hand its result to a TaskTarget that can be swapped while the task runs. The
 * target field is the only shared state: onPostExecute reads it, detach clears it so the result is
 * dropped, and attach sets a new one. If attach runs after the task has finished, it delivers the
 * stored result at once.
 */
package uk.co.elvilia.androidapp.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class AbstractBaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = AbstractBaseTask.class.getSimpleName();

	private TaskTarget<Result> target = null;

	public AbstractBaseTask() {
		super();
	}

	public AbstractBaseTask(final TaskTarget<Result> target) {
		this.target = target;
	}

	@Override
	protected void onPostExecute(final Result result) {
		if (target != null) {
			target.setTaskResult(result);
		}
	}

	public void detach() {
		this.target = null;
	}

	/**
	 * Stores the target in every case. It returns true only when a finished task's result was
	 * delivered right now. False means wait for onPostExecute (pending or running), or that
	 * nothing will arrive (null target or a failed get()).
	 */
	public boolean attach(TaskTarget<Result> theTarget) {
		this.target = theTarget;
		if (this.getStatus() != Status.FINISHED) {
			// Task is still running: we wait for onPostExecute
			return false;
		} else if (theTarget != null) {
			// Task is finished, deliver results immediately...
			try {
				theTarget.setTaskResult(this.get());
				// ...and indicate to attachee that no result is pending.
				return true;
			} catch (InterruptedException ie) {
				Log.e(TAG, "Error getting task result!", ie);
				return false;
			} catch (ExecutionException ee) {
				Log.e(TAG, "Error getting task result!", ee);
				return false;
			} catch (CancellationException ce) {
				Log.e(TAG, "Error getting task result!", ce);
				return false;
			}
		} else {
			// No attachee; ignore results.
			return false;
		}
	}
}
