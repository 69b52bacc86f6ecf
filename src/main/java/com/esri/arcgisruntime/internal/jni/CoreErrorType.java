/*
 * Error types sent to the core as int codes through getValue; COMMONUSERDEFINEDFAILURE is code 1.
 */
package com.esri.arcgisruntime.internal.jni;

public enum CoreErrorType {
  COMMONUSERDEFINEDFAILURE(1);

  private final int mValue;

  CoreErrorType(int value) {
    mValue = value;
  }

  public int getValue() {
    return mValue;
  }
}
