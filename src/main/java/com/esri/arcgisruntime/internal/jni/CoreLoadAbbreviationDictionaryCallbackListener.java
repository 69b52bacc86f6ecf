/*
 * Single-method callback that receives an abbreviations string and a CoreLocalizedResource table,
 * usable as a lambda.
 */
package com.esri.arcgisruntime.internal.jni;

public interface CoreLoadAbbreviationDictionaryCallbackListener {
  void loadAbbreviationDictionary(String abbreviations, CoreLocalizedResource table);
}
