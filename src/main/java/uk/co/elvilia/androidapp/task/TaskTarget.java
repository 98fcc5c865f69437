/*
 * Callback through which AbstractBaseTask delivers a finished task's result.
 */
package uk.co.elvilia.androidapp.task;

public interface TaskTarget<T> {

	void setTaskResult(T result);

}
