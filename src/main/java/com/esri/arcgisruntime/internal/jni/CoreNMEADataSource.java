/*
 * Owns a native NMEA data source: raw bytes passed to parseData go to native code, and location
 * updates come back through onOnLocationChangedFn as CoreNMEALocation objects. A single location
 * listener is held weakly and registered with native code using this object as the sender. Each
 * delivered location is owned by the listener, or is closed here when no listener is alive.
 * dispose unregisters the callback and then destroys the native source, at most once.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreNMEADataSource {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);
  /**
   * Weak reference: the caller must keep its own reference to the listener, or locations stop
   * reaching it once it is collected.
   */
  private WeakReference<CoreOnLocationChangedCallbackListener> mOnLocationChangedCallbackListener;
  private long              mOnLocationChangedCallbackHandle;

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreNMEADataSource() {
    handle = nativeCreate();
  }

  public long getHandle() {
    return handle;
  }

  protected void onOnLocationChangedFn(long locationHandle) {
    // The location is wrapped up front so that whichever branch runs below either gives it to the
    // listener or releases it.
    CoreNMEALocation nmeaLocation = CoreNMEALocation.fromHandle(locationHandle);

    CoreOnLocationChangedCallbackListener listener = null;
    if (mOnLocationChangedCallbackListener != null) {
      listener = mOnLocationChangedCallbackListener.get();
      if (listener != null) {
        // From here the listener owns the location and is responsible for closing it.
        listener.onLocationChanged(nmeaLocation);
        return;
      }
    }
    // no listener takes the location, so release it
    if (nmeaLocation != null)
      nmeaLocation.close();
  }

  public void parseData(byte[] data) {
    // The whole array is passed to native code as is; this wrapper does no buffering or splitting
    // of its own.
    CoreNMEADataSource.nativeParseData(this.getHandle(), data);
  }

  public void setLocationListener(CoreOnLocationChangedCallbackListener listener) {
    // Clears the previous registration before adding a new one, so calling this twice never leaves
    // two native callbacks; null just unregisters.
    destroyLocationCallback();
    if (listener != null) {
      mOnLocationChangedCallbackListener = new WeakReference<CoreOnLocationChangedCallbackListener>(listener);
      // uses handle value and returns a handle to a callback - this will allow setting/destroying programmatically
      mOnLocationChangedCallbackHandle = nativeSetOnLocationChangedCallback(handle, this);
    }
  }

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  private static native void nativeParseData(long handle, byte[] data);

  private static native long nativeSetOnLocationChangedCallback(long handle, Object sender);

  private static native void nativeDestroyNMEADataSourceOnLocationChangedCallback(long handle, long callbackHandle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreNMEADataSource.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      // The callback goes first because its unregister call still needs the live object handle.
      releaseCallbacks();
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

  private void releaseCallbacks() {
    destroyLocationCallback();
  }

  private void destroyLocationCallback() {
    // Runs only when a registration exists, and resets both the callback handle and the weak
    // listener so a later set or dispose finds nothing left to free.
    if (mOnLocationChangedCallbackHandle != 0) {
      nativeDestroyNMEADataSourceOnLocationChangedCallback(handle, mOnLocationChangedCallbackHandle);
      mOnLocationChangedCallbackHandle = 0;
      mOnLocationChangedCallbackListener = null;
    }
  }

}
