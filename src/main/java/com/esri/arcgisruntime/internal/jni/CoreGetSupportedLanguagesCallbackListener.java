/*
 * Single-method callback that receives a CoreLocalizedResource and can be written as a lambda.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreGetSupportedLanguagesCallbackListener {
  void getSupportedLanguages(CoreLocalizedResource localizedResource);
}
