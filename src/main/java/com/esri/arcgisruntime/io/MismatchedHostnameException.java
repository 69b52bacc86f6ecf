package com.esri.arcgisruntime.io;

import java.io.IOException;

/**
 * A server's certificate was issued for another host name.
 */
public class MismatchedHostnameException extends IOException {

  /**
   * Only a message is carried; neither the certificate nor the host is kept.
   */
  public MismatchedHostnameException(String message) {
    super(message);
  }
}
