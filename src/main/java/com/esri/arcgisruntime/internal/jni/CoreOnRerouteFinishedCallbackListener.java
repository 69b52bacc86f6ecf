/*
 * Single-method callback that receives a CoreRouteResult, which offers close for its native
 * handle.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnRerouteFinishedCallbackListener {
  void onRerouteFinished(CoreRouteResult newRoute);
}
