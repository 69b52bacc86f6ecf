/*
 * Single-method callback that receives an error message string and can be written as a lambda.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnRerouteFailedCallbackListener {
  void onRerouteFailed(String errorMessage);
}
