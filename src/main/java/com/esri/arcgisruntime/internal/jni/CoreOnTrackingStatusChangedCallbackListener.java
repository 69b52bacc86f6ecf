/*
 * Single-method callback that receives a CoreTrackingStatus of NOTTRACKING, ONROUTE or OFFROUTE.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnTrackingStatusChangedCallbackListener {
  void onTrackingStatusChanged(CoreTrackingStatus status);
}
