package com.esri.arcgisruntime.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.CallableTask;
import com.esri.arcgisruntime.internal.concurrent.ExecutorProvider;
import com.esri.arcgisruntime.internal.network.http.provider.HttpResponseProvider;
import com.esri.arcgisruntime.internal.security.Token;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Signs a user in to a portal with OAuth: the portal's authorize page in the browser, then the
 * code of its redirect swapped for a token.
 */
public final class OAuthLoginManager {

	private final String mPortalUrl;
	private final String mClientId;
	private final String mRedirectUri;
	private final int mExpiration;

	/**
	 * portalUrl is joined to the endpoint paths as is, so a trailing slash would double the slash
	 * in those URLs.
	 */
	public OAuthLoginManager(String portalUrl, String clientId, String redirectUri, int expiration) {
		mPortalUrl = portalUrl;
		mClientId = clientId;
		mRedirectUri = redirectUri;
		mExpiration = expiration;
	}

	/**
	 * Opens the portal's authorize page in the browser.
	 */
	public void openAuthorizationPage(Context context) {
		Uri page = Uri.parse(mPortalUrl + "/oauth2/authorize").buildUpon()
				.appendQueryParameter("client_id", mClientId)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("expiration", String.valueOf(mExpiration))
				.appendQueryParameter("redirect_uri", mRedirectUri)
				.build();
		// NEW_TASK lets a context that is not an activity start the browser.
		context.startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Swaps the code of the redirect for a token at the portal, in the background; fails when the
	 * portal refuses it.
	 */
	public ListenableFuture<OAuthTokenCredential> fetchCredential(final Uri redirect) {
		CallableTask<OAuthTokenCredential> task = new CallableTask<>(() -> {
			String url = Uri.parse(mPortalUrl + "/oauth2/token").buildUpon()
					.appendQueryParameter("grant_type", "authorization_code")
					.appendQueryParameter("client_id", mClientId)
					.appendQueryParameter("code", redirect.getQueryParameter("code"))
					.appendQueryParameter("redirect_uri", mRedirectUri)
					.build().toString();
			byte[] data = new HttpResponseProvider(null, url, Collections.<String, String>emptyMap(), true).call();
			JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
			// expires_in is in seconds: 7200 gives now + 7,200,000 ms.
			long expiration = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000;
			return new OAuthTokenCredential(new Token(json.get("access_token").getAsString(), expiration));
		});
		// Runs on the shared executor; the returned task is the future, and it fails when the
		// exchange fails.
		ExecutorProvider.getExecutor().execute(task);
		return task;
	}
}
