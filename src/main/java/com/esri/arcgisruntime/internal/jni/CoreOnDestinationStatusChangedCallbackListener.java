/*
 * Single-method callback that receives a CoreDestinationStatus of NOTREACHED, APPROACHING or
 * REACHED.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnDestinationStatusChangedCallbackListener {
  void onDestinationStatusChanged(CoreDestinationStatus status);
}
