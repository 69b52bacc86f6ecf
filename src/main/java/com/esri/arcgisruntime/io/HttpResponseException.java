package com.esri.arcgisruntime.io;

import java.io.IOException;

/**
 * An HTTP status of 400 and up, with the body that the service answered.
 */
public class HttpResponseException extends IOException {

  private final byte[] mResponseData;

  public HttpResponseException(String message, byte[] responseData) {
    super(message);
    // Never null when thrown by HttpResponseProvider, which substitutes an empty array for a
    // missing body.
    mResponseData = responseData;
  }

  public byte[] getResponseData() {
    return mResponseData;
  }
}
