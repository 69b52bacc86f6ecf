package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

/**
 * A Future that runs listeners once it is done.
 */
public interface ListenableFuture<V> extends Future<V> {

  /**
   * Runs the listener when the future is done, or at once when it already is.
   */
  void addDoneListener(Runnable listener);
}
