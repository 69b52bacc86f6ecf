package com.esri.arcgisruntime.io;

import java.io.IOException;

/**
 * A service answer that is a JSON error object, with that body.
 */
public class JsonEmbeddedException extends IOException {

  /**
   * The body array is kept and returned as given, not copied.
   */
  private final byte[] mResponseData;

  public JsonEmbeddedException(String message, byte[] responseData) {
    super(message);
    mResponseData = responseData;
  }

  public byte[] getResponseData() {
    return mResponseData;
  }
}
