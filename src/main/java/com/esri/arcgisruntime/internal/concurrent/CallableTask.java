package com.esri.arcgisruntime.internal.concurrent;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask that runs its done listeners, in the order they were added, when it completes.
 */
public final class CallableTask<V> extends FutureTask<V> implements ListenableFuture<V> {

  private final List<Runnable> mDoneListeners = new ArrayList<>();
  /**
   * Guarded by mDoneListeners. Once it is true, a new listener runs at once on the caller's
   * thread.
   */
  private boolean mListenersRun;

  public CallableTask(Callable<V> callable) {
    super(callable);
  }

  @Override
  public void addDoneListener(Runnable listener) {
    synchronized (mDoneListeners) {
      if (!mListenersRun) {
        mDoneListeners.add(listener);
        return;
      }
    }
    // Runs outside the lock, on the thread that added the listener.
    listener.run();
  }

  @Override
  protected void done() {
    // The lock is held while listeners run, so one added meanwhile runs after them.
    synchronized (mDoneListeners) {
      // Indexed rather than iterated, so a listener added by a running listener on this thread is
      // appended and still runs. An iterator would throw ConcurrentModificationException.
      for (int i = 0; i < mDoneListeners.size(); i++)
        mDoneListeners.get(i).run();
      mListenersRun = true;
    }
  }
}
