/*
 * Creates its native credential in the constructor and releases it only from the finalizer, since
 * the class has no close method. setPersisted forwards one flag for that handle, and dispose
 * destroys the handle once, guarded by mDisposed.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core's side of a certificate credential, released by the finalizer.
 */
public class CoreCertificateCredential {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    // The library has to be loaded before the constructor's nativeCreate call.
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreCertificateCredential() {
    handle = nativeCreate();
  }

  public long getHandle() {
    return handle;
  }

  public void setPersisted(boolean persisted) {
    nativeSetPersisted(getHandle(), persisted);
  }

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  private static native void nativeSetPersisted(long handle, boolean persisted);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreCertificateCredential.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    // The guard keeps nativeDestroy to a single call even if dispose runs twice.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      // A zero handle afterwards marks the credential as released.
      handle = 0;
    }
  }

}
