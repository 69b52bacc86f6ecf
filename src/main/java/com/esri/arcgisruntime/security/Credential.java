/*
 * Base for credentials that round-trip through JSON. toJson tags the object with its simple class
 * name and lets the subclass add its own fields through writeJson; fromJson switches on that tag
 * to rebuild the same class. writeJson is package-private, so only classes in this package can add
 * fields.
 */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.security.Token;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Something that proves who the user is to a server.
 */
public abstract class Credential {

	private static final String JSON_TYPE = "type";

	/**
	 * The credential as JSON, with its kind, so that fromJson gives back the same class.
	 */
	public String toJson() {
		JsonObject json = new JsonObject();
		// The simple class name is the tag, e.g. "OAuthTokenCredential", so a subclass comes back
		// as itself rather than as its parent.
		json.addProperty(JSON_TYPE, getClass().getSimpleName());
		writeJson(json);
		return json.toString();
	}

	abstract void writeJson(JsonObject json);

	/**
	 * An unknown tag throws IllegalArgumentException; a missing field makes get return null, which
	 * then fails on getAsString.
	 */
	public static Credential fromJson(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		String type = o.get(JSON_TYPE).getAsString();
		switch (type) {
			case "UserCredential":
				return new UserCredential(o.get("username").getAsString(), o.get("password").getAsString());
			case "TokenCredential":
				return new TokenCredential(new Token(o.get("accessToken").getAsString(), o.get("expiration").getAsLong()));
			case "OAuthTokenCredential":
				return new OAuthTokenCredential(new Token(o.get("accessToken").getAsString(), o.get("expiration").getAsLong()));
			// The key and chain were never written, so they come back null.
			case "CertificateCredential":
				return new CertificateCredential(o.get("alias").getAsString(), null, null);
			default:
				throw new IllegalArgumentException("Unknown credential type " + type);
		}
	}
}
