package com.esri.arcgisruntime.internal.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor. Its threads are daemons, so it never keeps an app alive.
 */
public final class ExecutorProvider {

  /**
   * A cached pool creates threads as needed and reuses idle ones, so tasks never queue behind one
   * another.
   */
  private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });

  private ExecutorProvider() {
  }

  public static ExecutorService getExecutor() {
    return sExecutor;
  }
}
