/*
 * Checks how Task continuations treat failure: onSuccess is skipped and passes the same error on,
 * continueWith still runs, and a completion source keeps only its first outcome. It also checks
 * that an exception thrown inside a continuation becomes the next task's failure.
 */
package com.drateria.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskTest {

    @Test
    public void failureReachesContinuationAndSkipsOnSuccess() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        AtomicBoolean successRan = new AtomicBoolean();
        Task<String> skipped = source.getTask().onSuccess(task -> {
            successRan.set(true);
            return "never";
        });
        // continueWith runs whatever the outcome, here turning the failure into its message.
        Task<String> handled = skipped.continueWith(task -> task.isSuccessful() ? "ok" : task.getException().getMessage());

        IllegalStateException error = new IllegalStateException("server down");
        assertTrue(source.trySetError(error));
        // The source has already failed, so a later result is refused and reported as false.
        assertFalse(source.trySetResult("late"));

        assertFalse(successRan.get());
        assertSame(error, skipped.getException());
        assertEquals("server down", handled.await());
    }

    @Test
    public void exceptionThrownInContinuationFailsTheNextTask() {
        Task<Integer> next = Task.forResult(1).onSuccess(task -> {
            throw new IllegalArgumentException("bad " + task.getResult());
        });
        // Checked without waiting, since the first task already holds its result when the
        // continuation is attached.
        assertFalse(next.isSuccessful());
        assertEquals("bad 1", next.getException().getMessage());
    }
}
