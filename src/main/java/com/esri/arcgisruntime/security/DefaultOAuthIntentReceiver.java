package com.esri.arcgisruntime.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.security.DialogChallengeHandler;

/**
 * Opens the portal's sign-in page, takes its redirect back (the app routes its redirect URI
 * here), and hands the credential, or null when sign-in fails, to the waiting challenge.
 */
public class DefaultOAuthIntentReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogChallengeHandler.getOAuthLoginManager().openAuthorizationPage(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The redirect comes back as a new intent to this activity; its data carries the code.
		final ListenableFuture<OAuthTokenCredential> credential =
				DialogChallengeHandler.getOAuthLoginManager().fetchCredential(intent.getData());
		credential.addDoneListener(() -> {
			OAuthTokenCredential result = null;
			try {
				result = credential.get();
			} catch (Exception e) {
				// sign-in failed: the challenge gets null
			}
			DialogChallengeHandler.deliverOAuthCredential(result);
		});
		// Finishes at once; the credential is delivered later from the done listener.
		finish();
	}
}
