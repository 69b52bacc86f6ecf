package com.esri.arcgisruntime;

/**
 * Loads the native runtime core, once per class loader.
 */
public final class ArcGISRuntimeEnvironment {

  private static boolean sInitialized;

  private ArcGISRuntimeEnvironment() {
  }

  /**
   * Synchronized so that concurrent first calls load the library only once.
   */
  public static synchronized void initialize() {
    if (!sInitialized) {
      System.loadLibrary("runtimecore");
      sInitialized = true;
    }
  }
}
