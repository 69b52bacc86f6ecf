/*
 * Owns one native array handle. fromHandle adopts the handle, and getSize and at read through it.
 * close or the finalizer destroys it, whichever runs first, and mDisposed turns the second call
 * into a no-op.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native array handle, released by close or by the finalizer.
 */
public class CoreArray {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    // The native library is loaded before any native method of this class can run.
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreArray() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreArray fromHandle(long handle) {
    if (handle != 0) {
      CoreArray o = new CoreArray();
      o.handle = handle;
      return o;
    }
    return null;
  }

  public long getHandle() {
    return handle;
  }

  public long getSize() {
    return nativeGetSize(getHandle());
  }

  /**
   * Returns a new element that the caller owns.
   */
  public CoreElement at(long index) {
    // The caller must close each returned element, and a 0 handle from the core gives null.
    return CoreElement.fromHandle(nativeAt(getHandle(), index));
  }

  private static native long nativeGetSize(long handle);

  private static native long nativeAt(long handle, long index);

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      // Errors are printed rather than thrown out of finalize, and super.finalize still runs.
      System.err.println("Error - exception thrown in finalizer of CoreArray.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    // compareAndSet lets exactly one caller, from any thread, reach nativeDestroy.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      // After this getHandle returns 0, so later native calls receive 0 rather than the released
      // handle.
      handle = 0;
    }
  }

}
