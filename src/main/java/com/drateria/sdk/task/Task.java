package com.drateria.sdk.task;

import com.drateria.sdk.core.MainThreadExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The result of an asynchronous operation. It completes once, with a result, an error or as
 * cancelled; continuations added before or after that run once it has completed.
 */
public class Task<T> {

    /**
     * Creates threads as needed and reuses idle ones, so background calls never wait for a free
     * slot.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();
    public static final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();
    /**
     * Runs a continuation on the thread that completes the task.
     */
    private static final Executor IMMEDIATE_EXECUTOR = Runnable::run;

    private boolean mComplete;
    private boolean mCancelled;
    private T mResult;
    private Exception mError;
    /**
     * Becomes null on completion; from then on whenComplete runs continuations at once instead of
     * queuing them.
     */
    private List<Runnable> mContinuations = new ArrayList<>();

    Task() {
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.trySetResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception error) {
        Task<T> task = new Task<>();
        task.trySetError(error);
        return task;
    }

    /**
     * Runs the callable on the calling thread.
     */
    public static <T> Task<T> call(Callable<T> callable) {
        return call(callable, IMMEDIATE_EXECUTOR);
    }

    public static <T> Task<T> call(final Callable<T> callable, Executor executor) {
        final Task<T> task = new Task<>();
        // Any exception from the callable becomes the task's error. With IMMEDIATE_EXECUTOR the
        // task is already complete when call returns.
        executor.execute(() -> {
            try {
                task.trySetResult(callable.call());
            } catch (Exception e) {
                task.trySetError(e);
            }
        });
        return task;
    }

    /**
     * True once the task has completed with a result, neither failed nor cancelled.
     */
    public synchronized boolean isSuccessful() {
        return mComplete && !mCancelled && mError == null;
    }

    public synchronized T getResult() {
        // Null until completion, and null after a failure or a cancellation.
        return mResult;
    }

    public synchronized Exception getException() {
        return mError;
    }

    /**
     * Blocks until the task completes. A failure is thrown wrapped in an ExecutionException.
     */
    public T await() throws InterruptedException, ExecutionException {
        // complete() sets the fields, then calls notifyAll under the same lock. The fields never
        // change once mComplete is true, so reading them after the lock is released sees final
        // values.
        synchronized (this) {
            while (!mComplete) {
                wait();
            }
        }
        if (mCancelled) {
            throw new CancellationException();
        }
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        return mResult;
    }

    /**
     * The continuation runs however this task completes; what it returns or throws completes the
     * returned task.
     */
    public <R> Task<R> continueWith(Continuation<T, R> continuation) {
        return continueWith(continuation, IMMEDIATE_EXECUTOR);
    }

    public <R> Task<R> continueWith(final Continuation<T, R> continuation, Executor executor) {
        // forResult wraps the continuation's value. A throw from the continuation reaches
        // continueWithTask's catch and becomes the returned task's error.
        return continueWithTask(task -> forResult(continuation.then(task)), executor);
    }

    /**
     * Like continueWith, but the returned task completes as the task the continuation returns.
     */
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        return continueWithTask(continuation, IMMEDIATE_EXECUTOR);
    }

    /**
     * The continuation runs only when this task succeeds; an error or a cancellation passes on to
     * the returned task unchanged.
     */
    public <R> Task<R> onSuccess(final Continuation<T, R> continuation) {
        return onSuccessTask(task -> forResult(continuation.then(task)));
    }

    public <R> Task<R> onSuccessTask(final Continuation<T, Task<R>> continuation) {
        return continueWithTask(task -> {
            if (task.isSuccessful()) {
                return continuation.then(task);
            }
            Task<R> next = new Task<>();
            // Cancellation is checked before the error, since a cancelled task has no error to
            // pass on.
            if (task.mCancelled) {
                next.trySetCancelled();
            } else {
                next.trySetError(task.mError);
            }
            return next;
        });
    }

    private <R> Task<R> continueWithTask(final Continuation<T, Task<R>> continuation, final Executor executor) {
        final Task<R> next = new Task<>();
        // Through whenComplete, a task that is already complete hands the continuation to the
        // executor at once, on the caller's thread.
        whenComplete(() -> executor.execute(() -> {
            try {
                final Task<R> inner = continuation.then(Task.this);
                // next completes as inner does. A continuation returning null makes this call
                // throw NullPointerException, which the catch turns into next's error.
                inner.whenComplete(() -> {
                    if (inner.mCancelled) {
                        next.trySetCancelled();
                    } else if (inner.mError != null) {
                        next.trySetError(inner.mError);
                    } else {
                        next.trySetResult(inner.mResult);
                    }
                });
            } catch (Exception e) {
                next.trySetError(e);
            }
        }));
        return next;
    }

    /**
     * The check and the add share the lock with complete(). A continuation is therefore either
     * queued before completion or run here: never lost, never run twice.
     */
    private void whenComplete(Runnable continuation) {
        synchronized (this) {
            if (!mComplete) {
                mContinuations.add(continuation);
                return;
            }
        }
        // Runs outside the lock, so the continuation may call back into this task.
        continuation.run();
    }

    boolean trySetResult(T result) {
        return complete(result, null, false);
    }

    boolean trySetError(Exception error) {
        return complete(null, error, false);
    }

    boolean trySetCancelled() {
        return complete(null, null, true);
    }

    /**
     * Only the first completion counts; later ones return false and change nothing.
     */
    private boolean complete(T result, Exception error, boolean cancelled) {
        List<Runnable> continuations;
        synchronized (this) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mError = error;
            mCancelled = cancelled;
            // The list is swapped out under the lock and run outside it. Continuations can then
            // lock this task without deadlock, and a later whenComplete finds mComplete set and
            // runs directly.
            continuations = mContinuations;
            mContinuations = null;
            notifyAll();
        }
        // Run on the completing thread, in the order they were added.
        for (Runnable continuation : continuations) {
            continuation.run();
        }
        return true;
    }

    /**
     * Work to run after a task completes; it receives the completed task.
     */
    public interface Continuation<T, R> {
        R then(Task<T> task) throws Exception;
    }
}
