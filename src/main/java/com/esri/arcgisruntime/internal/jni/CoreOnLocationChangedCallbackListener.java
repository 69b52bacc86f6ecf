/*
 * Single-method callback that receives a CoreNMEALocation, which the receiver can close when it is
 * done.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnLocationChangedCallbackListener {
  void onLocationChanged(CoreNMEALocation location);
}
