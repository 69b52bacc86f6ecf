package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.security.Token;

/**
 * A token that a portal issued through OAuth sign-in.
 */
public class OAuthTokenCredential extends TokenCredential {

	/**
	 * Inherits the token writer; its own type tag keeps this class when loaded.
	 */
	public OAuthTokenCredential(Token token) {
		super(token);
	}
}
