package com.esri.arcgisruntime.internal.jni;

public enum CoreDestinationStatus {
  NOTREACHED, APPROACHING, REACHED;

  /**
   * The core's int is the constant's ordinal.
   */
  public static CoreDestinationStatus fromValue(int value) {
    // Any int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
    return values()[value];
  }
}
