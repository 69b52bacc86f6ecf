/*
 * Owns a native localized-resources object created in the constructor and relays its
 * supported-languages callback to a Java listener. setLanguagesCallback registers this object as
 * the native sender and keeps the listener only weakly. onGetSupportedLanguages wraps the incoming
 * handle and either hands the resource to the listener or closes it. dispose unregisters the
 * callback before destroying the native object, and runs at most once whether reached through
 * finalization or otherwise.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreLocalizedResources {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);
  /**
   * Weak, so this object does not keep the listener alive; once it is collected, incoming
   * resources are closed instead of delivered.
   */
  private WeakReference<CoreGetSupportedLanguagesCallbackListener> mGetSupportedLanguagesCallbackListener;
  /**
   * Zero means there is no native registration to undo.
   */
  private long              mGetSupportedLanguagesCallbackHandle;

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreLocalizedResources() {
    handle = nativeCreate();
  }

  public long getHandle() {
    return handle;
  }

  protected void onGetSupportedLanguages(long localizedResourceHandle) {
    // Wrapped before the listener lookup so that both branches deal with the same object: either
    // the listener takes ownership or the close below frees it.
    CoreLocalizedResource localizedResource = CoreLocalizedResource.fromHandle(localizedResourceHandle);

    CoreGetSupportedLanguagesCallbackListener listener = null;
    if (mGetSupportedLanguagesCallbackListener != null) {
      listener = mGetSupportedLanguagesCallbackListener.get();
      if (listener != null) {
        listener.getSupportedLanguages(localizedResource);
        return;
      }
    }
    // no listener takes the resource, so release it
    if (localizedResource != null)
      localizedResource.close();
  }

  public void setLanguagesCallback(CoreGetSupportedLanguagesCallbackListener listener) {
    // Drops any previous registration first, so at most one native callback is registered; passing
    // null therefore just unregisters.
    destroyLanguagesCallback();
    if (listener != null) {
      mGetSupportedLanguagesCallbackListener = new WeakReference<CoreGetSupportedLanguagesCallbackListener>(listener);
      // uses handle value and returns a handle to a callback - this will allow setting/destroying programmatically
      mGetSupportedLanguagesCallbackHandle = nativeSetGetSupportedLanguagesCallback(handle, this);
    }
  }

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  private static native long nativeSetGetSupportedLanguagesCallback(long handle, Object sender);

  private static native void nativeDestroyLocalizedResourcesGetSupportedLanguagesCallback(long handle, long callbackHandle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreLocalizedResources.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      // Callbacks are unregistered first because each unregister call passes the object handle,
      // which must still be live.
      releaseCallbacks();
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

  private void releaseCallbacks() {
    destroyLanguagesCallback();
  }

  private void destroyLanguagesCallback() {
    if (mGetSupportedLanguagesCallbackHandle != 0) {
      // Clearing both the callback handle and the listener afterwards makes a second call, from
      // the setter or from dispose, do nothing.
      nativeDestroyLocalizedResourcesGetSupportedLanguagesCallback(handle, mGetSupportedLanguagesCallbackHandle);
      mGetSupportedLanguagesCallbackHandle = 0;
      mGetSupportedLanguagesCallbackListener = null;
    }
  }

}
