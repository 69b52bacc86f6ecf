package com.esri.arcgisruntime.internal.jni;

/**
 * A native request that is served by downloading into a file.
 */
public class CoreFileRequest extends CoreRequest {

  protected CoreFileRequest() {
  }

  /**
   * Takes ownership of the given handle and returns null for 0.
   */
  public static CoreFileRequest fromHandle(long handle) {
    // Builds a CoreFileRequest rather than a CoreRequest, so instanceof can tell the two kinds
    // apart.
    if (handle != 0) {
      CoreFileRequest o = new CoreFileRequest();
      o.handle = handle;
      return o;
    }
    return null;
  }
}
