/*
 * Exercises the library from main in three steps: a native data source parses NMEA text and its
 * listener prints and closes each location; a request with a custom header is served against a
 * local portal through RequestHelper, and an OAuth configuration is registered and then looked up
 * by that portal's URL; finally a user credential is cached and the whole cache is printed as
 * JSON.
 */
import com.esri.arcgisruntime.internal.jni.CoreNMEADataSource;
import com.esri.arcgisruntime.internal.jni.CoreOnLocationChangedCallbackListener;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.request.RequestHelper;
import com.esri.arcgisruntime.internal.security.AuthSettings;
import com.esri.arcgisruntime.internal.security.CredentialCache;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.UserCredential;

import java.nio.charset.StandardCharsets;

import stubs.Portal;
import stubs.RuntimeCore;

/**
 * Uses the library as a caller does, against the stand-in core and a stand-in portal that it
 * starts itself, and prints each result.
 */
public final class Example {

  public static void main(String[] args) throws Exception {
    CoreNMEADataSource source = new CoreNMEADataSource();
    CoreOnLocationChangedCallbackListener listener = location -> {
      System.out.println("location: " + RuntimeCore.valueOf(location.getHandle()));
      // Closing releases the location's native handle now instead of leaving it to the finalizer.
      location.close();
    };
    // The listener is set before parseData, so locations parsed from this input reach it.
    source.setLocationListener(listener);
    // Each sentence ends in CR LF, and the text is encoded as US-ASCII bytes before the core sees
    // it.
    source.parseData(("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
        + "$GPRMC,123519,A,3351.300,S,15112.600,W,022.4,084.4,230394,003.1,W*60\r\n").getBytes(StandardCharsets.US_ASCII));

    // The portal is closed when this block ends, so its URL is only used inside it.
    try (Portal portal = new Portal()) {
      long headers = RuntimeCore.newDictionary("X-Client", "example");
      CoreRequest request = CoreRequest.fromHandle(RuntimeCore.newRequest(portal.getUrl() + "/echo", 0, headers));
      // get blocks until the request completes, and the answer is the raw response body.
      byte[] answer = (byte[]) RequestHelper.sendRequest(request, portal::getUrl).get();
      System.out.println("portal answer: " + new String(answer, StandardCharsets.UTF_8));

      AuthSettings.addOAuthConfiguration(new OAuthConfiguration(portal.getUrl(), "example-app", "example://auth"));
      // The lookup key differs from the registered URL only by upper case and a trailing slash.
      OAuthConfiguration found = AuthSettings.getOAuthConfiguration(portal.getUrl().toUpperCase() + "/");
      System.out.println("OAuth configuration for " + portal.getUrl().toUpperCase() + "/: client " + found.getClientId());
    }

    CredentialCache.getInstance().putCredential("https://portal.example.com", new UserCredential("ann", "secret"));
    System.out.println("credential cache: " + CredentialCache.getInstance().toJson());
  }
}
