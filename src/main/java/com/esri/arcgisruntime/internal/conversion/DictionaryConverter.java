/*
 * Copies a native string dictionary into a new HashMap by walking its keys array and reading each
 * value by name, and closes every native wrapper it opens.
 */
package com.esri.arcgisruntime.internal.conversion;

import com.esri.arcgisruntime.internal.jni.CoreArray;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreStringDictionary;

import java.util.HashMap;
import java.util.Map;

public final class DictionaryConverter {

  private DictionaryConverter() {
  }

  /**
   * Maps each key of the dictionary to its value; empty for null.
   */
  public static Map<String, String> toMap(CoreStringDictionary dictionary) {
    Map<String, String> map = new HashMap<>();
    if (dictionary != null) {
      CoreArray keys = dictionary.getKeys();
      for (long i = 0; i < keys.getSize(); i++) {
        CoreElement key = keys.at(i);
        String name = key.getString();
        map.put(name, dictionary.getString(name));
        // Each key's native handle is freed inside the loop instead of waiting for the finalizer.
        key.close();
      }
      keys.close();
    }
    return map;
  }
}
