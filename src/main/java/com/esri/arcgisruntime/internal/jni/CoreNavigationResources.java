/*
 * Owns a native navigation-resources object and relays its abbreviation-dictionary load request to
 * a Java listener. When onLoadAbbreviationDictionary is called with UTF-8 abbreviation text and a
 * localized-resource table handle, the text is decoded and both are handed to the weakly held
 * listener, which then owns the table; with no live listener the table is closed. Setting a
 * listener replaces any previous registration, and dispose unregisters the callback before
 * destroying the native object.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreNavigationResources {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);
  /**
   * Weak, so a listener with no other references is eventually dropped and tables are then closed
   * here instead of delivered.
   */
  private WeakReference<CoreLoadAbbreviationDictionaryCallbackListener> mLoadAbbreviationDictionaryCallbackListener;
  private long              mLoadAbbreviationDictionaryCallbackHandle;

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreNavigationResources() {
    handle = nativeCreate();
  }

  public long getHandle() {
    return handle;
  }

  protected void onLoadAbbreviationDictionary(byte[] abbreviationTextData, long tableHandle) {
    // The table is wrapped first so it is still freed below when no listener is set.
    CoreLocalizedResource table = CoreLocalizedResource.fromHandle(tableHandle);

    CoreLoadAbbreviationDictionaryCallbackListener listener = null;
    if (mLoadAbbreviationDictionaryCallbackListener != null) {
      listener = mLoadAbbreviationDictionaryCallbackListener.get();
      if (listener != null) {
        // Decoding happens only when a listener is alive; the array must be non-null, since the
        // String constructor throws NullPointerException on null.
        String abbreviations = null;
        try {
          abbreviations = new String(abbreviationTextData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          // Should never get here, UTF-8 is always supported.
          throw new ArcGISRuntimeException(CoreErrorType.COMMONUSERDEFINEDFAILURE.getValue(),
              ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
        }
        // The listener now owns the table and is responsible for closing it.
        listener.loadAbbreviationDictionary(abbreviations, table);
        return;
      }
    }
    // no listener takes the table, so release it
    if (table != null)
      table.close();
  }

  public void setDictionaryCallback(CoreLoadAbbreviationDictionaryCallbackListener listener) {
    // Unregisters any earlier listener first, leaving at most one native registration; passing
    // null only unregisters.
    destroyDictionaryCallback();
    if (listener != null) {
      mLoadAbbreviationDictionaryCallbackListener = new WeakReference<CoreLoadAbbreviationDictionaryCallbackListener>(listener);
      // This object is passed as the sender, and the returned handle is kept for
      // destroyDictionaryCallback to give back to native code.
      mLoadAbbreviationDictionaryCallbackHandle = nativeSetLoadAbbreviationDictionaryCallback(handle, this);
    }
  }

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  private static native long nativeSetLoadAbbreviationDictionaryCallback(long handle, Object sender);

  private static native void nativeDestroyNavigationResourcesLoadAbbreviationDictionaryCallback(long handle,
      long callbackHandle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreNavigationResources.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      // Unregistering first keeps the object handle valid for the native unregister call.
      releaseCallbacks();
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

  private void releaseCallbacks() {
    destroyDictionaryCallback();
  }

  private void destroyDictionaryCallback() {
    // Skips the native call when nothing is registered and clears both fields so repeated calls do
    // nothing more.
    if (mLoadAbbreviationDictionaryCallbackHandle != 0) {
      nativeDestroyNavigationResourcesLoadAbbreviationDictionaryCallback(handle,
          mLoadAbbreviationDictionaryCallbackHandle);
      mLoadAbbreviationDictionaryCallbackHandle = 0;
      mLoadAbbreviationDictionaryCallbackListener = null;
    }
  }

}
