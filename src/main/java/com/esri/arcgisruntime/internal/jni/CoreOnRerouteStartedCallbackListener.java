/*
 * Callback with one no-argument method, so a parameterless lambda fits it.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnRerouteStartedCallbackListener {
  void onRerouteStarted();
}
