package com.drateria.sdk.task;

/**
 * Completes the {@link Task} it owns from outside, e.g. from a listener. Only the first of the
 * try-setters takes effect; each returns whether it did.
 */
public class TaskCompletionSource<T> {

    /**
     * Task's setters are package-private, so outside this package only this source completes the
     * task.
     */
    private final Task<T> mTask = new Task<>();

    public Task<T> getTask() {
        return mTask;
    }

    public boolean trySetResult(T result) {
        return mTask.trySetResult(result);
    }

    public boolean trySetError(Exception error) {
        return mTask.trySetError(error);
    }

    public boolean trySetCancelled() {
        return mTask.trySetCancelled();
    }
}
