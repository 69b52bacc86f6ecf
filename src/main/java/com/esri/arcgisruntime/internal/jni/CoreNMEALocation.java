/*
 * Adopts a native NMEA location handle through fromHandle, which gives null for 0, and frees it
 * once. close frees it at once, while the finalizer frees it only when the wrapper is collected.
 * The location-changed callback receives instances of this type.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native NMEA location handle, released by close or by the finalizer.
 */
public class CoreNMEALocation {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreNMEALocation() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreNMEALocation fromHandle(long handle) {
    if (handle != 0) {
      // The new wrapper now owns the handle, so it must not be destroyed elsewhere.
      CoreNMEALocation o = new CoreNMEALocation();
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
      System.err.println("Error - exception thrown in finalizer of CoreNMEALocation.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    // Only the first dispose, whether from close or finalize, destroys the handle.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      // Zeroing the handle leaves getHandle reporting 0 once released.
      handle = 0;
    }
  }

}
