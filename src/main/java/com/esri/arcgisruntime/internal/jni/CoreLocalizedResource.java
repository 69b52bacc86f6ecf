/*
 * Wraps a native localized-resource object that it receives as a handle rather than creates, and
 * lets callers attach a CoreElement to it. Instances are obtained through fromHandle, and close
 * and the finalizer both go through dispose, so whichever runs first frees the native object.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public class CoreLocalizedResource {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreLocalizedResource() {
  }

  /**
   * Returns null for a zero handle; otherwise the new wrapper takes ownership of the handle and
   * destroys it when closed or finalized.
   */
  public static CoreLocalizedResource fromHandle(long handle) {
    if (handle != 0) {
      CoreLocalizedResource o = new CoreLocalizedResource();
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

  public void setElement(CoreElement element) {
    // A null element is passed to native code as handle 0.
    CoreLocalizedResource.nativeSetValue(getHandle(), (element != null) ? element.getHandle() : 0);
  }

  private static native void nativeSetValue(long handle, long elementHandle);

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreLocalizedResource.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    // compareAndSet lets exactly one caller through, so close followed by finalization never
    // destroys the same native object twice; the handle is then zeroed so getHandle reports 0.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

}
