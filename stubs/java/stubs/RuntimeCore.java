package stubs;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native core's own side, for tests and the example: makes objects as the core
 * would and reads them back. Its natives are in stubs/runtimecore/runtimecore.c.
 */
public final class RuntimeCore {

  static {
    ArcGISRuntimeEnvironment.initialize();
  }

  private RuntimeCore() {
  }

  public static native long newObject();

  public static native long newDictionary(String... keysAndValues);

  /**
   * A request for the URL with the method's int; it takes over the headers dictionary (or 0).
   */
  public static native long newRequest(String url, int method, long headers);

  public static native long liveObjects();

  /**
   * The text an object holds, decoded as UTF-8; null when it holds none.
   */
  public static String valueOf(long handle) {
    byte[] data = bytesOf(handle);
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }

  private static native byte[] bytesOf(long handle);
}
