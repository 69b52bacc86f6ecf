/*
 * Wraps a Token; its JSON holds the access token and expiration, which fromJson reads back for
 * this class and for OAuthTokenCredential.
 */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.security.Token;
import com.google.gson.JsonObject;

/**
 * An access token that a server issued.
 */
public class TokenCredential extends Credential {

	private final Token mToken;

	public TokenCredential(Token token) {
		mToken = token;
	}

	public Token getToken() {
		return mToken;
	}

	@Override
	void writeJson(JsonObject json) {
		json.addProperty("accessToken", mToken.getAccessToken());
		json.addProperty("expiration", mToken.getExpiration());
	}
}
