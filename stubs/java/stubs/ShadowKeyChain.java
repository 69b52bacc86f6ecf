package stubs;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's key chain, as a Robolectric shadow of KeyChain: keys that a test
 * installs by alias, and the alias that the user picks in the chooser (null: cancelled), answered
 * on a background thread as the phone does.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

  private static final Map<String, PrivateKey> sKeys = new HashMap<>();
  private static final Map<String, X509Certificate[]> sChains = new HashMap<>();
  private static volatile String sPickedAlias;

  public static void install(String alias, PrivateKey key, X509Certificate[] chain) {
    sKeys.put(alias, key);
    sChains.put(alias, chain);
  }

  public static void pick(String alias) {
    sPickedAlias = alias;
  }

  @Implementation
  protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
      Principal[] issuers, String host, int port, String alias) {
    // Shows no chooser and ignores every argument but the callback, unlike Android, which asks the
    // user in a system dialog.
    new Thread(() -> response.alias(sPickedAlias)).start();
  }

  @Implementation
  protected static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException {
    if (!sKeys.containsKey(alias))
      throw new KeyChainException("no key for " + alias);
    return sKeys.get(alias);
  }

  @Implementation
  protected static X509Certificate[] getCertificateChain(Context context, String alias) throws KeyChainException {
    if (!sChains.containsKey(alias))
      throw new KeyChainException("no key for " + alias);
    return sChains.get(alias);
  }
}
