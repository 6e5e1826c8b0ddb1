/*
 * Provides helpers for futures. a hands the future a Runnable, through d_2.f, that later reads the
 * outcome and calls the callback's onSuccess or onFailure. b reads a completed future's value and
 * refuses one that is not done. Its read ignores thread interruption.
 */
package com.google.common.util.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class b_2 extends GwtFuturesCatchingSpecialization {
  public static <V> void a(d_2<V> future, FutureCallback<? super V> callback, Executor executor) {
    // The callback is checked here, so a null one fails at registration rather than inside the
    // executor.
    Preconditions.checkNotNull(callback);
    future.f(new a_2<V>(future, callback), executor);
  }

  public static <V> V b(Future<V> future) throws ExecutionException {
    // Throws IllegalStateException for a future that is not done, so the runner is only correct
    // when the future has completed before it runs.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class a_2<V> implements Runnable {
    final Future<V> a;
    final FutureCallback<? super V> b;

    a_2(Future<V> futureArg, FutureCallback<? super V> callbackArg) {
      this.a = futureArg;
      this.b = callbackArg;
    }

    @Override
    public void run() {
      // For InternalFutureFailureAccess futures a failure is fetched directly first, and onSuccess is skipped when one
      // is present.
      if (this.a instanceof InternalFutureFailureAccess) {
        Throwable failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) this.a);
        if (failure != null) {
          this.b.onFailure(failure);
          return;
        } 
      } 
      // For other futures, or when the fast path finds no failure, the value is read through b.
      V value;
      try {
        value = b_2.b(this.a);
      } catch (ExecutionException e) {
        // The ExecutionException wrapper is removed, so the callback receives the original cause.
        this.b.onFailure(e.getCause());
        return;
      } catch (RuntimeException|Error e) {
        this.b.onFailure(e);
        return;
      } 
      this.b.onSuccess(value);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(this.b).toString();
    }
  }
}
