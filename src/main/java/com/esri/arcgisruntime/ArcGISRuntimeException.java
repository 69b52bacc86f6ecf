/*
 * Unchecked exception for runtime errors, built from an error code, an ErrorDomain constant,
 * messages and a cause.
 */
package com.esri.arcgisruntime;

/**
 * An error raised by the runtime.
 */
public class ArcGISRuntimeException extends RuntimeException {

  public enum ErrorDomain {
    ARCGIS_RUNTIME
  }

  public ArcGISRuntimeException(int errorCode, ErrorDomain domain, String message, String additionalMessage,
      Throwable cause) {
    super(message, cause);
  }
}
