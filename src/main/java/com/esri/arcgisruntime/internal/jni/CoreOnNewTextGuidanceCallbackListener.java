/*
 * Single-method callback that receives a CoreTextGuidanceNotification and can be written as a
 * lambda.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreOnNewTextGuidanceCallbackListener {
  void onNewTextGuidance(CoreTextGuidanceNotification guidanceNotification);
}
