package com.esri.arcgisruntime.internal.network.security.common;

import com.esri.arcgisruntime.internal.security.CredentialCache;
import com.esri.arcgisruntime.security.AuthenticationType;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.TokenCredential;
import com.esri.arcgisruntime.security.UserCredential;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public final class AuthenticationHelper {

	private AuthenticationHelper() {
	}

	/**
	 * Scheme and host in lower case, with the port only when it is not the scheme's default.
	 */
	public static String normalizeHost(URL url) {
		String host = url.getProtocol().toLowerCase(Locale.ROOT) + "://" + url.getHost().toLowerCase(Locale.ROOT);
		// getPort is -1 when the URL names no port.
		return url.getPort() != -1 && url.getPort() != url.getDefaultPort() ? host + ":" + url.getPort() : host;
	}

	/**
	 * The normalized host of a URL string; null when it is malformed.
	 */
	public static String getHostUrl(String url) {
		try {
			return normalizeHost(new URL(url));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Removes the cached credentials of the given type from the credential cache.
	 */
	public static void clearCredentials(AuthenticationType type) {
		CredentialCache cache = CredentialCache.getInstance();
		for (String hostname : cache.getHostnames()) {
			CredentialCache.ValidatedCredential entry = cache.getEntry(hostname);
			// An entry removed between listing and lookup gives null, and null fails every
			// instanceof test below.
			Credential credential = entry != null ? entry.getCredential() : null;
			if ((type == AuthenticationType.TOKEN && credential instanceof TokenCredential)
					|| (type == AuthenticationType.HTTP && credential instanceof UserCredential)
					|| (type == AuthenticationType.CERTIFICATE && credential instanceof CertificateCredential)) {
				cache.removeCredential(hostname, credential);
			}
		}
	}
}
