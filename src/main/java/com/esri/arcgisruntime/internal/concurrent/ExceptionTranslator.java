package com.esri.arcgisruntime.internal.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Unwraps failures from Future.get so that callers see the task's own exception.
 */
public final class ExceptionTranslator {

  private ExceptionTranslator() {
  }

  /**
   * Returns the cause of an ExecutionException, else the exception itself.
   */
  public static Throwable translate(Exception exception) {
    // An ExecutionException with no cause is returned unchanged.
    if (exception instanceof ExecutionException && exception.getCause() != null)
      return exception.getCause();
    return exception;
  }
}
