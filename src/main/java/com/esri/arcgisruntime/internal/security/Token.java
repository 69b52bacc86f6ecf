package com.esri.arcgisruntime.internal.security;

/**
 * An access token and the time, in milliseconds since the epoch, at which it expires.
 */
public final class Token {

	private final String mAccessToken;
	/**
	 * Compared against System.currentTimeMillis to tell whether the token has expired.
	 */
	private final long mExpiration;

	public Token(String accessToken, long expiration) {
		mAccessToken = accessToken;
		mExpiration = expiration;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpiration() {
		return mExpiration;
	}
}
