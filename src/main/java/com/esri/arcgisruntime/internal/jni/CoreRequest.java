package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native request that the core asks Java to serve, released by the finalizer.
 */
public class CoreRequest {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreRequest() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreRequest fromHandle(long handle) {
    // A 0 handle yields null, so callers must check the result.
    if (handle != 0) {
      CoreRequest o = new CoreRequest();
      o.handle = handle;
      return o;
    }
    return null;
  }

  public long getHandle() {
    return handle;
  }

  /**
   * Returns a copy of the request's headers that the caller closes, or null when it has none.
   */
  public CoreStringDictionary getCustomHttpHeaders() {
    // The native call gives 0 when there are no headers, and fromHandle turns that into null.
    return CoreStringDictionary.fromHandle(nativeGetCustomHttpHeaders(getHandle()));
  }

  public String getUrl() {
    try {
      return new String(nativeGetUrl(getHandle()), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Should never get here, UTF-8 is always supported.
      throw new ArcGISRuntimeException(CoreErrorType.COMMONUSERDEFINEDFAILURE.getValue(),
          ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
    }
  }

  public CoreRequestMethod getMethod() {
    // 0 is GET and 1 is POST. Any other int throws ArrayIndexOutOfBoundsException.
    return CoreRequestMethod.fromValue(nativeGetMethod(getHandle()));
  }

  public boolean isCompleted() {
    return nativeIsCompleted(getHandle());
  }

  /**
   * Hands the data and the error, as its text, to the core; either may be null.
   */
  public void complete(byte[] data, Throwable error) {
    // Only the error's toString, which is its class name and message, reaches the core. The stack
    // trace and cause are lost.
    nativeComplete(getHandle(), data, error != null ? error.toString() : null);
  }

  private static native long nativeGetCustomHttpHeaders(long handle);

  private static native byte[] nativeGetUrl(long handle);

  private static native int nativeGetMethod(long handle);

  private static native boolean nativeIsCompleted(long handle);

  private static native void nativeComplete(long handle, byte[] data, String error);

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreRequest.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    // compareAndSet makes nativeDestroy run at most once.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

}
