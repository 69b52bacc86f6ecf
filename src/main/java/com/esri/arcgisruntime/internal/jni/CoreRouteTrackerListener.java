/*
 * Owns a native route-tracker listener object and forwards six kinds of events (destination
 * status, new text guidance, reroute failed, reroute finished, reroute started and tracking
 * status) to separate Java listeners. Each event kind has its own weak listener reference and
 * native callback handle; its setter replaces that kind's existing registration with this object
 * as sender, and its destroy method unregisters it. Events carrying native objects are wrapped on
 * arrival and either handed to the listener or closed, integer statuses are mapped to enums, and
 * messages are decoded from UTF-8. dispose unregisters all six callbacks, then destroys the native
 * object once.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreRouteTrackerListener {

  protected long   handle;

  private final AtomicBoolean mDisposed = new AtomicBoolean(false);
  /**
   * Each listener and handle pair below is managed together: the setter fills both, and the
   * matching destroy method clears both after unregistering, so a zero handle means nothing to
   * undo for that event kind.
   */
  private WeakReference<CoreOnDestinationStatusChangedCallbackListener> mOnDestinationStatusChangedCallbackListener;
  private long              mOnDestinationStatusChangedCallbackHandle;
  private WeakReference<CoreOnNewTextGuidanceCallbackListener> mOnNewTextGuidanceCallbackListener;
  private long              mOnNewTextGuidanceCallbackHandle;
  private WeakReference<CoreOnRerouteFailedCallbackListener> mOnRerouteFailedCallbackListener;
  private long              mOnRerouteFailedCallbackHandle;
  private WeakReference<CoreOnRerouteFinishedCallbackListener> mOnRerouteFinishedCallbackListener;
  private long              mOnRerouteFinishedCallbackHandle;
  private WeakReference<CoreOnRerouteStartedCallbackListener> mOnRerouteStartedCallbackListener;
  private long              mOnRerouteStartedCallbackHandle;
  private WeakReference<CoreOnTrackingStatusChangedCallbackListener> mOnTrackingStatusChangedCallbackListener;
  private long              mOnTrackingStatusChangedCallbackHandle;

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreRouteTrackerListener() {
    handle = nativeCreate();
  }

  public long getHandle() {
    return handle;
  }

  /**
   * The raw int is converted with CoreDestinationStatus.fromValue; with no live listener the event
   * is simply dropped, since it carries no native object to release.
   */
  protected void onOnDestinationStatusChanged(int status) {
    CoreOnDestinationStatusChangedCallbackListener listener = null;
    if (mOnDestinationStatusChangedCallbackListener != null) {
      listener = mOnDestinationStatusChangedCallbackListener.get();
      if (listener != null) {
        listener.onDestinationStatusChanged(CoreDestinationStatus.fromValue(status));
        return;
      }
    }
  }

  protected void onOnNewTextGuidance(long guidanceNotificationHandle) {
    // Wrapped before the listener lookup so the notification is either passed on, transferring
    // ownership, or closed below.
    CoreTextGuidanceNotification guidanceNotification = CoreTextGuidanceNotification.fromHandle(guidanceNotificationHandle);

    CoreOnNewTextGuidanceCallbackListener listener = null;
    if (mOnNewTextGuidanceCallbackListener != null) {
      listener = mOnNewTextGuidanceCallbackListener.get();
      if (listener != null) {
        listener.onNewTextGuidance(guidanceNotification);
        return;
      }
    }
    // no listener takes the notification, so release it
    if (guidanceNotification != null)
      guidanceNotification.close();
  }

  /**
   * The message bytes are decoded only when a listener is alive; a null array would make the
   * String constructor throw NullPointerException.
   */
  protected void onOnRerouteFailed(byte[] message) {
    CoreOnRerouteFailedCallbackListener listener = null;
    if (mOnRerouteFailedCallbackListener != null) {
      listener = mOnRerouteFailedCallbackListener.get();
      if (listener != null) {
        String errorMessage = null;
        try {
          errorMessage = new String(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          // Should never get here, UTF-8 is always supported.
          throw new ArcGISRuntimeException(CoreErrorType.COMMONUSERDEFINEDFAILURE.getValue(),
              ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
        }
        // The listener receives the decoded text; nothing native is held here, so there is nothing
        // to release on the no-listener path.
        listener.onRerouteFailed(errorMessage);
        return;
      }
    }
  }

  protected void onOnRerouteFinished(long newRouteHandle) {
    // The new route is wrapped up front; the listener takes ownership of it, otherwise it is
    // closed below.
    CoreRouteResult newRoute = CoreRouteResult.fromHandle(newRouteHandle);

    CoreOnRerouteFinishedCallbackListener listener = null;
    if (mOnRerouteFinishedCallbackListener != null) {
      listener = mOnRerouteFinishedCallbackListener.get();
      if (listener != null) {
        listener.onRerouteFinished(newRoute);
        return;
      }
    }
    // no listener takes the route, so release it
    if (newRoute != null)
      newRoute.close();
  }

  /**
   * Carries no data, so a missing or collected listener just means the event is ignored.
   */
  protected void onOnRerouteStarted() {
    CoreOnRerouteStartedCallbackListener listener = null;
    if (mOnRerouteStartedCallbackListener != null) {
      listener = mOnRerouteStartedCallbackListener.get();
      if (listener != null) {
        listener.onRerouteStarted();
        return;
      }
    }
  }

  /**
   * Same pattern as destination status, using CoreTrackingStatus.fromValue to map the int.
   */
  protected void onOnTrackingStatusChanged(int status) {
    CoreOnTrackingStatusChangedCallbackListener listener = null;
    if (mOnTrackingStatusChangedCallbackListener != null) {
      listener = mOnTrackingStatusChangedCallbackListener.get();
      if (listener != null) {
        listener.onTrackingStatusChanged(CoreTrackingStatus.fromValue(status));
        return;
      }
    }
  }

  public void setDestinationCallback(CoreOnDestinationStatusChangedCallbackListener listener) {
    // Each setter unregisters only its own event kind first, so replacing one listener leaves the
    // other five registrations untouched; passing null just unregisters.
    destroyDestinationCallback();
    if (listener != null) {
      // Held weakly: the caller must keep its own reference to the listener, or events stop
      // reaching it once it is collected.
      mOnDestinationStatusChangedCallbackListener = new WeakReference<CoreOnDestinationStatusChangedCallbackListener>(listener);
      // Passes this object as the sender; the returned handle is what destroyDestinationCallback
      // later hands back to native code.
      mOnDestinationStatusChangedCallbackHandle = nativeSetOnDestinationStatusChangedCallback(handle, this);
    }
  }

  /**
   * Notifications delivered to this listener are owned by it and must be closed by it.
   */
  public void setTextGuidanceCallback(CoreOnNewTextGuidanceCallbackListener listener) {
    destroyTextGuidanceCallback();
    if (listener != null) {
      mOnNewTextGuidanceCallbackListener = new WeakReference<CoreOnNewTextGuidanceCallbackListener>(listener);
      mOnNewTextGuidanceCallbackHandle = nativeSetOnNewTextGuidanceCallback(handle, this);
    }
  }

  /**
   * The listener receives a String already decoded from UTF-8, never the raw bytes.
   */
  public void setRerouteFailedCallback(CoreOnRerouteFailedCallbackListener listener) {
    destroyRerouteFailedCallback();
    if (listener != null) {
      mOnRerouteFailedCallbackListener = new WeakReference<CoreOnRerouteFailedCallbackListener>(listener);
      mOnRerouteFailedCallbackHandle = nativeSetOnRerouteFailedCallback(handle, this);
    }
  }

  /**
   * Route results delivered to this listener become its responsibility to close.
   */
  public void setRerouteFinishedCallback(CoreOnRerouteFinishedCallbackListener listener) {
    destroyRerouteFinishedCallback();
    if (listener != null) {
      mOnRerouteFinishedCallbackListener = new WeakReference<CoreOnRerouteFinishedCallbackListener>(listener);
      mOnRerouteFinishedCallbackHandle = nativeSetOnRerouteFinishedCallback(handle, this);
    }
  }

  /**
   * Same replace-then-register sequence as the other setters, for the data-less reroute started
   * event.
   */
  public void setRerouteStartedCallback(CoreOnRerouteStartedCallbackListener listener) {
    destroyRerouteStartedCallback();
    if (listener != null) {
      mOnRerouteStartedCallbackListener = new WeakReference<CoreOnRerouteStartedCallbackListener>(listener);
      mOnRerouteStartedCallbackHandle = nativeSetOnRerouteStartedCallback(handle, this);
    }
  }

  /**
   * The listener receives CoreTrackingStatus values mapped from the native int.
   */
  public void setTrackingCallback(CoreOnTrackingStatusChangedCallbackListener listener) {
    destroyTrackingCallback();
    if (listener != null) {
      mOnTrackingStatusChangedCallbackListener = new WeakReference<CoreOnTrackingStatusChangedCallbackListener>(listener);
      mOnTrackingStatusChangedCallbackHandle = nativeSetOnTrackingStatusChangedCallback(handle, this);
    }
  }

  private static native long nativeCreate();

  protected static native void nativeDestroy(long handle);

  private static native long nativeSetOnDestinationStatusChangedCallback(long handle, Object sender);

  private static native long nativeSetOnNewTextGuidanceCallback(long handle, Object sender);

  private static native long nativeSetOnRerouteFailedCallback(long handle, Object sender);

  private static native long nativeSetOnRerouteFinishedCallback(long handle, Object sender);

  private static native long nativeSetOnRerouteStartedCallback(long handle, Object sender);

  private static native long nativeSetOnTrackingStatusChangedCallback(long handle, Object sender);

  private static native void nativeDestroyRouteTrackerListenerOnDestinationStatusChangedCallback(long handle,
      long callbackHandle);

  private static native void nativeDestroyRouteTrackerListenerOnNewTextGuidanceCallback(long handle, long callbackHandle);

  private static native void nativeDestroyRouteTrackerListenerOnRerouteFailedCallback(long handle, long callbackHandle);

  private static native void nativeDestroyRouteTrackerListenerOnRerouteFinishedCallback(long handle, long callbackHandle);

  private static native void nativeDestroyRouteTrackerListenerOnRerouteStartedCallback(long handle, long callbackHandle);

  private static native void nativeDestroyRouteTrackerListenerOnTrackingStatusChangedCallback(long handle,
      long callbackHandle);

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception x) {
      System.err.println("Error - exception thrown in finalizer of CoreRouteTrackerListener.\n" + x.getMessage());
      x.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      // All six callbacks are unregistered while the object handle is still valid, because each
      // unregister call passes it.
      releaseCallbacks();
      if (getHandle() != 0)
        nativeDestroy(getHandle());
      handle = 0;
    }
  }

  /**
   * Each destroy method checks its own handle, so any mix of registered and unregistered events
   * works here; unregistered kinds are skipped.
   */
  private void releaseCallbacks() {
    destroyDestinationCallback();
    destroyTextGuidanceCallback();
    destroyRerouteFailedCallback();
    destroyRerouteFinishedCallback();
    destroyRerouteStartedCallback();
    destroyTrackingCallback();
  }

  private void destroyDestinationCallback() {
    // Only a nonzero handle means a registration exists; both fields are cleared afterwards so a
    // second call does nothing.
    if (mOnDestinationStatusChangedCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnDestinationStatusChangedCallback(handle,
          mOnDestinationStatusChangedCallbackHandle);
      mOnDestinationStatusChangedCallbackHandle = 0;
      mOnDestinationStatusChangedCallbackListener = null;
    }
  }

  private void destroyTextGuidanceCallback() {
    if (mOnNewTextGuidanceCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnNewTextGuidanceCallback(handle, mOnNewTextGuidanceCallbackHandle);
      mOnNewTextGuidanceCallbackHandle = 0;
      mOnNewTextGuidanceCallbackListener = null;
    }
  }

  private void destroyRerouteFailedCallback() {
    if (mOnRerouteFailedCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnRerouteFailedCallback(handle, mOnRerouteFailedCallbackHandle);
      mOnRerouteFailedCallbackHandle = 0;
      mOnRerouteFailedCallbackListener = null;
    }
  }

  private void destroyRerouteFinishedCallback() {
    if (mOnRerouteFinishedCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnRerouteFinishedCallback(handle, mOnRerouteFinishedCallbackHandle);
      mOnRerouteFinishedCallbackHandle = 0;
      mOnRerouteFinishedCallbackListener = null;
    }
  }

  private void destroyRerouteStartedCallback() {
    if (mOnRerouteStartedCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnRerouteStartedCallback(handle, mOnRerouteStartedCallbackHandle);
      mOnRerouteStartedCallbackHandle = 0;
      mOnRerouteStartedCallbackListener = null;
    }
  }

  private void destroyTrackingCallback() {
    // Like the other destroy methods, this runs against the object handle, so it must come before
    // nativeDestroy in dispose.
    if (mOnTrackingStatusChangedCallbackHandle != 0) {
      nativeDestroyRouteTrackerListenerOnTrackingStatusChangedCallback(handle, mOnTrackingStatusChangedCallbackHandle);
      mOnTrackingStatusChangedCallbackHandle = 0;
      mOnTrackingStatusChangedCallbackListener = null;
    }
  }
}
