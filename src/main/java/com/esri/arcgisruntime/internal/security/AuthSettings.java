/*
 * A static facade for authentication settings: it holds the process-wide challenge handler and a
 * map of OAuth configurations keyed by portal URL, and forwards self-signed certificate and trust
 * store calls to SelfSignedSupport and CredentialStorage. Lookups and removals clean the URL and
 * pass it through AuthenticationHelper.normalizeHost before using it as a key. Additions store the
 * key exactly as getPortalUrl returns it, so a configuration is found only if its stored key
 * already has that form. A configuration stored under a null key takes precedence over every
 * per-portal entry.
 */
package com.esri.arcgisruntime.internal.security;

import com.esri.arcgisruntime.internal.network.security.CredentialStorage;
import com.esri.arcgisruntime.internal.network.security.SelfSignedSupport;
import com.esri.arcgisruntime.internal.network.security.common.AuthenticationHelper;
import com.esri.arcgisruntime.internal.util.StringUtils;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationType;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.SelfSignedCertificateListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings for credential/challenge handling.
 */
public final class AuthSettings {
	
	/**
	 * Wrapped with Collections.synchronizedMap so single put, get, remove and clear calls from
	 * different threads do not corrupt it; the backing HashMap also accepts a null key.
	 */
	private static final Map<String, OAuthConfiguration> sOAuthConfigs = Collections.synchronizedMap(new HashMap<String, OAuthConfiguration>());

	private static AuthenticationChallengeHandler sHandler;
	
	public static void setChallengeHandler(AuthenticationChallengeHandler handler) {
		// A null handler is ignored, so once a handler is set it can be replaced but not cleared.
		if (handler != null) {
			sHandler = handler;
		}
	}
	
	public static AuthenticationChallengeHandler getChallengeHandler() {
		return sHandler;
	}
	
	public static void addOAuthConfiguration(OAuthConfiguration oAuthConfiguration) {
		sOAuthConfigs.put(oAuthConfiguration.getPortalUrl(), oAuthConfiguration);		
	}
	
	public static boolean removeOAuthConfiguration(String portalUrl) throws MalformedURLException {
		if(portalUrl != null) {			
			// normalize the url hostname
			portalUrl = AuthenticationHelper.normalizeHost(new URL(StringUtils.cleanUrl(portalUrl)));
		}		
		// For a null portalUrl, normalization is skipped and the null-keyed configuration is
		// removed; the result is true only when an entry existed for the key.
		return sOAuthConfigs.remove(portalUrl) != null;
	}
	
	public static OAuthConfiguration getOAuthConfiguration(String portalUrl) throws MalformedURLException {
		// A configuration under the null key answers every lookup, whatever portalUrl is, and only
		// without one is the portal-specific entry consulted. Example: with entries for null and
		// for one portal, asking for that portal still returns the null-keyed one.
		OAuthConfiguration oAuthConfig = sOAuthConfigs.get(null);
		if (oAuthConfig == null && StringUtils.isNotEmpty(portalUrl)) {
			// An unparsable URL throws MalformedURLException here; a null or empty portalUrl skips
			// this step and the result is null.
			portalUrl = AuthenticationHelper.normalizeHost(new URL(StringUtils.cleanUrl(portalUrl)));
			oAuthConfig = sOAuthConfigs.get(portalUrl);
		}
		return oAuthConfig;
	}
	
	public static void clearOAuthConfigurations() {
		sOAuthConfigs.clear();
	}
	
	/**
	 * Synchronized on the class, so challenges passed through here are handled one at a time; with
	 * no handler set the result is null.
	 */
	public static synchronized AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge authenticationChallenge) {
    	if (getChallengeHandler() != null) {
    		return getChallengeHandler().handleChallenge(authenticationChallenge);
    	}
		return null;
	}
	
	public static SelfSignedCertificateListener getSelfSignedCertificateListener() {
		return SelfSignedSupport.getSelfSignedCertificateListener();
	}
	
	public static void setSelfSignedCertificateListener(SelfSignedCertificateListener l) {
		SelfSignedSupport.setSelfSignedCertificateListener(l);
	}
	
	public static boolean isSelfSignedAllowed() {
		return SelfSignedSupport.isSelfSignedAllowed();
	}
	
	public static void setSelfSignedAllowed(boolean allowSelfSigned) {
		SelfSignedSupport.setSelfSignedAllowed(allowSelfSigned);
	}
	
	public static void resetSelfSigned() {
		SelfSignedSupport.reset();
	}
	
	/**
	 * Imports the specified trust store.
	 * @throws IOException if an I/O error occurs importing the trust store
	 */
	public static void importTrustStore(KeyStore store, String type, KeyStore trustManagerKeyStore) throws IOException {
		CredentialStorage.importTrustStore(store, type, trustManagerKeyStore);
	}
	
	/**
	 * Clears all certificates from the application's trust store and client
	 * credentials for certificate-based authentication from private key storage.
	 * @throws IOException if an I/O error occurs clearing certificates
	 */
	public static void clearCertificates() throws IOException {
		// If clearing the stored certificates throws, the certificate credentials in
		// AuthenticationHelper are not cleared, because the exception leaves before the next call.
		CredentialStorage.clearCertificates();
		AuthenticationHelper.clearCredentials(AuthenticationType.CERTIFICATE);
	}
	
}
