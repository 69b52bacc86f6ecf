/*
 * Exercises AuthSettings, whose state is static and shared by all tests. It covers OAuth
 * configuration lookup by normalized portal host, the installed challenge handler, the self-signed
 * settings and their reset, importing certificates of one type from a key store, and removing
 * certificate credentials from the credential cache.
 */
package com.esri.arcgisruntime.internal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgisruntime.internal.network.security.common.AuthenticationHelper;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.SelfSignedCertificateListener;
import com.esri.arcgisruntime.security.UserCredential;

import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Test;

public class AuthSettingsTest {

	/**
	 * A key store must be loaded before use; loading from null gives an empty one.
	 */
	private static KeyStore emptyStore() throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		return store;
	}

	@Test
	public void oAuthConfigurationsAreFoundByAnyFormOfThePortalUrl() throws Exception {
		OAuthConfiguration config = new OAuthConfiguration("https://portal.example.com", "app", "my-app://auth");
		AuthSettings.addOAuthConfiguration(config);
		// Lookups normalize the host, so a change of case and a trailing slash still find the
		// configuration.
		assertSame(config, AuthSettings.getOAuthConfiguration("https://PORTAL.example.com/"));
		// getHostUrl drops the path and query, and for https the explicit default port 443 counts
		// the same as no port.
		assertSame(config, AuthSettings.getOAuthConfiguration(AuthenticationHelper.getHostUrl("https://portal.example.com:443/sharing?f=json")));
		// A different port, 8443, counts as a different portal.
		assertNull(AuthSettings.getOAuthConfiguration("https://portal.example.com:8443"));
		// Removal normalizes the URL too, and returns true here because the configuration existed.
		assertTrue(AuthSettings.removeOAuthConfiguration("https://Portal.Example.com/"));
		assertNull(AuthSettings.getOAuthConfiguration("https://portal.example.com"));

		// A null portal URL makes a catch-all configuration, which is returned for an unrelated
		// host.
		OAuthConfiguration everyPortal = new OAuthConfiguration(null, "app", "my-app://auth");
		AuthSettings.addOAuthConfiguration(everyPortal);
		assertSame(everyPortal, AuthSettings.getOAuthConfiguration("https://other.example.com"));
		AuthSettings.clearOAuthConfigurations();
		assertNull(AuthSettings.getOAuthConfiguration("https://other.example.com"));
		// A URL without a scheme is rejected with MalformedURLException.
		assertThrows(MalformedURLException.class, () -> AuthSettings.getOAuthConfiguration("portal.example.com"));
	}

	@Test
	public void challengesGoToTheInstalledHandler() {
		AuthenticationChallenge challenge = new AuthenticationChallenge(AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE,
				() -> "https://portal.example.com", null, false, null);
		// With no handler answering, the challenge gets null.
		assertNull(AuthSettings.handleChallenge(challenge));
		AuthenticationChallengeResponse response = new AuthenticationChallengeResponse(
				AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, new UserCredential("ann", "secret"));
		AuthSettings.setChallengeHandler(c -> c == challenge ? response : null);
		// Passing null leaves the earlier handler in place, so the challenge is still answered.
		AuthSettings.setChallengeHandler(null);
		assertSame(response, AuthSettings.handleChallenge(challenge));
	}

	@Test
	public void selfSignedSettingsAreKeptAndReset() {
		SelfSignedCertificateListener listener = new SelfSignedCertificateListener() {
		};
		AuthSettings.setSelfSignedCertificateListener(listener);
		AuthSettings.setSelfSignedAllowed(true);
		assertSame(listener, AuthSettings.getSelfSignedCertificateListener());
		assertTrue(AuthSettings.isSelfSignedAllowed());
		// Reset clears the listener and turns self-signed trust back off.
		AuthSettings.resetSelfSigned();
		assertNull(AuthSettings.getSelfSignedCertificateListener());
		assertFalse(AuthSettings.isSelfSignedAllowed());
	}

	@Test
	public void trustStoreIsImportedAndCertificatesCleared() throws Exception {
		KeyStore store = emptyStore();
		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
				getClass().getResourceAsStream("/trusted.pem"));
		store.setCertificateEntry("trusted", certificate);
		KeyStore trustManagerStore = emptyStore();
		KeyStore otherTypeStore = emptyStore();
		// Only certificates of the given type are copied into the target store, each under its own
		// alias.
		AuthSettings.importTrustStore(store, "X.509", trustManagerStore);
		// No entry has the type PGP, so this store stays empty.
		AuthSettings.importTrustStore(store, "PGP", otherTypeStore);
		assertEquals(certificate, trustManagerStore.getCertificate("trusted"));
		assertEquals(0, otherTypeStore.size());

		CredentialCache cache = CredentialCache.getInstance();
		UserCredential user = new UserCredential("ann", "secret");
		cache.putCredential("https://a.example.com", new CertificateCredential("client", null, null));
		cache.putCredential("https://b.example.com", user);
		// Only entries holding a certificate credential are removed; the user credential stays.
		AuthSettings.clearCertificates();
		assertNull(cache.getEntry("https://a.example.com"));
		assertSame(user, cache.getEntry("https://b.example.com").getCredential());
	}
}
