/*
 * Adopts a native route result handle, the type passed to the reroute-finished callback, and
 * destroys it exactly once. close frees it immediately, and the finalizer frees it later if close
 * was never called.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native route result handle, released by close or by the finalizer.
 */
public class CoreRouteResult {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreRouteResult() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreRouteResult fromHandle(long handle) {
    // A handle of 0 means no route result, so null is returned instead of a wrapper.
    if (handle != 0) {
      CoreRouteResult o = new CoreRouteResult();
      o.handle = handle;
      return o;
    }
    return null;
  }

  public long getHandle() {
    return handle;
  }

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreRouteResult.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      // The zero check skips destroying a handle that was never set.
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      // getHandle reports 0 after release.
      handle = 0;
    }
  }

}
