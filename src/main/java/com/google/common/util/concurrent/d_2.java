package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Future that takes a listener to run on a given executor; b_2.a registers its callback runner
 * through f.
 */
public interface d_2<V> extends Future<V> {
  void f(Runnable listener, Executor executor);
}
