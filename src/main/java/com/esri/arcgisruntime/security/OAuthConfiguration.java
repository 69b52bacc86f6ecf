package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.network.security.common.AuthenticationHelper;
import com.esri.arcgisruntime.internal.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app's OAuth registration with a portal; a null portal URL serves every portal.
 */
public class OAuthConfiguration {

	private final String mPortalUrl;
	private final String mClientId;
	private final String mRedirectUri;

	/**
	 * clientId and redirectUri are kept as given; a portal URL that java.net.URL cannot parse
	 * throws MalformedURLException.
	 */
	public OAuthConfiguration(String portalUrl, String clientId, String redirectUri) throws MalformedURLException {
		// kept in the normalized host form that lookups use
		mPortalUrl = portalUrl != null ? AuthenticationHelper.normalizeHost(new URL(StringUtils.cleanUrl(portalUrl))) : null;
		mClientId = clientId;
		mRedirectUri = redirectUri;
	}

	public String getPortalUrl() {
		return mPortalUrl;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getRedirectUri() {
		return mRedirectUri;
	}
}
