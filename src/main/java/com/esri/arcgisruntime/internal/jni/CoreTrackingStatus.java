package com.esri.arcgisruntime.internal.jni;

public enum CoreTrackingStatus {
  NOTTRACKING, ONROUTE, OFFROUTE;

  /**
   * The core's int is the constant's ordinal.
   */
  public static CoreTrackingStatus fromValue(int value) {
    // Any int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
    return values()[value];
  }
}
