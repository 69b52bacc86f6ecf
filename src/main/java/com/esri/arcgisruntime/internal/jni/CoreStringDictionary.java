/*
 * Wraps a native string dictionary, either created empty by the public constructor or adopted from
 * an existing handle through fromHandle, and reads from it: getKeys returns the keys as a
 * CoreArray and getString looks up one value and decodes it from UTF-8. The native object is freed
 * once, by close or by the finalizer, whichever reaches release first.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreStringDictionary {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreStringDictionary() {
    handle = nativeCreate();
  }

  /**
   * Returns null for a zero handle; otherwise the returned wrapper owns the given handle.
   */
  public static CoreStringDictionary fromHandle(long handle) {
    if (handle != 0) {
      CoreStringDictionary o = new CoreStringDictionary();
      // release the native object created by the constructor before wrapping the given handle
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

  private static native byte[] nativeAt(long handle, String key);

  public CoreArray getKeys() {
    // Each call fetches the keys from native code again rather than caching them.
    return CoreArray.fromHandle(CoreStringDictionary.nativeGetKeys(getHandle()));
  }

  private static native long nativeGetKeys(long handle);

  /**
   * Returns null when native code returns no bytes for the key; otherwise the bytes are decoded as
   * UTF-8.
   */
  public String getString(String key) {
    String result = null;
    byte[] dataArray = CoreStringDictionary.nativeAt(getHandle(), key);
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

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  @Override
  protected void finalize() throws Throwable {
    try {
      release();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreStringDictionary.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public void close() {
    release();
  }

  private void release() {
    // compareAndSet allows a single nativeDestroy even if close and finalization both run; the
    // handle is zeroed afterwards.
    if (mDisposed.compareAndSet(false, true)) {
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

}
