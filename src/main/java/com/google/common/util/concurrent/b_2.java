package com.google.common.util.concurrent;

import g4.f_2;
import g4.j_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class b_2 extends c_2 {
  /**
   * Registers a listener on the future that reports its outcome to the callback on the given
   * executor; a null callback is rejected before anything is registered.
   */
  public static <V> void a(d_2<V> future, FutureCallback<? super V> callback, Executor executor) {
    j_2.i(callback);
    future.f(new a_2<V>(future, callback), executor);
  }

  /**
   * Reads the result of a future that must already be done, so this never blocks; a future that is
   * not done is rejected with a message naming it.
   */
  public static <V> V b(Future<V> future) throws ExecutionException {
    j_2.p(future.isDone(), "Future was expected to be done: %s", future);
    return e_2.a(future);
  }

  /**
   * Listener that turns a finished future into exactly one onFailure or onSuccess call on the
   * callback.
   */
  private static final class a_2<V> implements Runnable {
    final Future<V> a;
    final FutureCallback<? super V> b;

    a_2(Future<V> futureArg, FutureCallback<? super V> callbackArg) {
      this.a = futureArg;
      this.b = callbackArg;
    }

    @Override
    public void run() {
      // For i4.a_2 futures a failure is fetched directly first, and onSuccess is skipped when one
      // is present.
      if (this.a instanceof i4.a_2) {
        Throwable failure = i4.b_2.a((i4.a_2) this.a);
        if (failure != null) {
          this.b.onFailure(failure);
          return;
        } 
      } 
      V value;
      try {
        value = b_2.b(this.a);
      } catch (ExecutionException e) {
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
      return f_2.b(this).h(this.b).toString();
    }
  }
}
