package com.esri.arcgisruntime.internal.jni;

public enum CoreRequestMethod {
  GET, POST;

  /**
   * The core's int is the constant's ordinal.
   */
  public static CoreRequestMethod fromValue(int value) {
    // Any int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
    return values()[value];
  }
}
