package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native element handle, released by close or by the finalizer.
 */
public class CoreElement {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    // Loads the native library before any native method of this class can run.
    ArcGISRuntimeEnvironment.initialize();
  }

  protected CoreElement() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreElement fromHandle(long handle) {
    // A 0 handle means there is no element, so null is returned.
    if (handle != 0) {
      CoreElement o = new CoreElement();
      o.handle = handle;
      return o;
    }
    return null;
  }

  public long getHandle() {
    return handle;
  }

  /**
   * Returns null when the element holds no text; otherwise its bytes decoded as UTF-8.
   */
  public String getString() {
    String result = null;
    // Text crosses from the core as a byte array. An empty array gives an empty string.
    byte[] dataArray = nativeGetString(getHandle());
    if (dataArray != null) {
      try {
        result = new String(dataArray, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // Should never get here, UTF-8 is always supported.
        throw new ArcGISRuntimeException(CoreErrorType.COMMONUSERDEFINEDFAILURE.getValue(),
            ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
      }
    }
    return result;
  }

  private static native byte[] nativeGetString(long handle);

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      // Printed rather than thrown, since the JVM ignores exceptions thrown from finalize.
      System.err.println("Error - exception thrown in finalizer of CoreElement.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    dispose();
  }

  private void dispose() {
    // compareAndSet makes nativeDestroy run once, even when close and the finalizer race.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

}
