/*
 * Wraps a native text-guidance notification received as a handle through fromHandle and frees it
 * once, when close is called or the object is finalized, whichever comes first.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public class CoreTextGuidanceNotification {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreTextGuidanceNotification() {
  }

  /**
   * A zero handle gives null; any other handle becomes owned by the returned wrapper.
   */
  public static CoreTextGuidanceNotification fromHandle(long handle) {
    if (handle != 0) {
      CoreTextGuidanceNotification o = new CoreTextGuidanceNotification();
      if (o.handle != 0)
        nativeDestroy(o.handle);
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
      System.err.println("Error - exception thrown in finalizer of CoreTextGuidanceNotification.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    // The atomic flag makes repeated close calls, or close followed by finalization, destroy the
    // native object only once.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

}
