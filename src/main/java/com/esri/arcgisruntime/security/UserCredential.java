/*
 * Holds a user name and password and writes both, password included, into the JSON that fromJson
 * reads back.
 */
package com.esri.arcgisruntime.security;

import com.google.gson.JsonObject;

/**
 * A user name and password.
 */
public class UserCredential extends Credential {

	private final String mUsername;
	private final String mPassword;

	public UserCredential(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	@Override
	void writeJson(JsonObject json) {
		json.addProperty("username", mUsername);
		json.addProperty("password", mPassword);
	}
}
