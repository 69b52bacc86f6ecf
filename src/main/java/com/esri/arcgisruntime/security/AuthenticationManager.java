/*
 * Static-only entry point that forwards OAuth configuration lookups to AuthSettings; the private
 * constructor keeps it from being instantiated.
 */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.security.AuthSettings;

import java.net.MalformedURLException;

/**
 * The app's entry to authentication settings.
 */
public final class AuthenticationManager {

	private AuthenticationManager() {
	}

	/**
	 * A portal URL without a scheme throws MalformedURLException.
	 */
	public static OAuthConfiguration getOAuthConfiguration(String portalUrl) throws MalformedURLException {
		return AuthSettings.getOAuthConfiguration(portalUrl);
	}
}
