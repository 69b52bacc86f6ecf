/*
 * Answers authentication challenges by blocking the calling thread until the user responds.
 * Self-signed, client certificate and user credential challenges go to ChallengeDialogs with the
 * matching layout, and a non-null answer is wrapped in a response with the fitting action. OAuth
 * challenges look up the configuration for the host, start DefaultOAuthIntentReceiver and wait on
 * a static latch until deliverOAuthCredential supplies a token credential. The response is null
 * when the user cancels, a lookup fails or the type is none of the four handled.
 */
package com.esri.arcgisruntime.internal.security;

import android.app.Activity;
import android.content.Intent;

import com.esri.arcgisruntime.R;
import com.esri.arcgisruntime.internal.network.security.common.AuthenticationHelper;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.DefaultOAuthIntentReceiver;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.OAuthLoginManager;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.SelfSignedResponse;
import com.esri.arcgisruntime.security.UserCredential;

import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;

public final class DialogChallengeHandler implements AuthenticationChallengeHandler {
	
	private final ChallengeDialogs mViewController;
	/**
	 * Static, so only one OAuth flow can wait at a time; a second challenge replaces the latch the
	 * first is waiting on.
	 */
	private static OAuthLatch sOAuthCountDownLatch;
	/**
	 * Kept after the flow ends and exposed through getOAuthLoginManager.
	 */
	private static OAuthLoginManager sOAuthLoginManager;
	
	public DialogChallengeHandler(Activity context) {
		mViewController = new ChallengeDialogs(context);
	}
	
	@Override
	public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge authenticationChallenge) {
		AuthenticationChallengeResponse response = null;
		Object responseObject;
		switch (authenticationChallenge.getType()) {
			case SELF_SIGNED_CHALLENGE:
				// The cast holds because the self-signed dialog stores only a SelfSignedResponse
				// or nothing.
				SelfSignedResponse selfSignedResponse = (SelfSignedResponse) mViewController.showChallengeDialog(authenticationChallenge, R.layout.selfsigned_dialog);
				if (selfSignedResponse != null) {
				    response = new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_SELF_SIGNED_RESPONSE, selfSignedResponse);
				}
				break;
			case CERTIFICATE_CHALLENGE:
				responseObject = mViewController.showChallengeDialog(authenticationChallenge, R.layout.cert_dialog);
				if (responseObject != null) {
				    response = new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_AFTER_APPLYING_CLIENT_CERT, responseObject);
				}
				break;
			case USER_CREDENTIAL_CHALLENGE:
				UserCredential userCredential = (UserCredential) mViewController.showChallengeDialog(authenticationChallenge, R.layout.cred_dialog);
				if (userCredential != null) {
				    response = new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, userCredential);
				}
				break;
			case OAUTH_CREDENTIAL_CHALLENGE:
				sOAuthCountDownLatch = new OAuthLatch(1);
				String host = AuthenticationHelper.getHostUrl(authenticationChallenge.getRemoteResource().getUri());
				OAuthConfiguration oAuthConfig = null;
				try {
					// try to get config specified by host first, then check if we have one specified for federated server
					oAuthConfig = AuthenticationManager.getOAuthConfiguration(host);	
					// Federated resources fall back to the configuration of their owning system,
					// and host is updated so the login manager uses that host.
					if (oAuthConfig == null && authenticationChallenge.isRemoteResourceFederated()) {
						host = AuthenticationHelper.getHostUrl(authenticationChallenge.getRemoteResourceOwningSystemUrl());
						oAuthConfig = AuthenticationManager.getOAuthConfiguration(host);
					}
				} catch (MalformedURLException e) {
				}
				// A MalformedURLException swallowed above also ends here, leaving the
				// configuration null and raising IllegalStateException.
				if (oAuthConfig == null) {
					throw new IllegalStateException("Missing OAuthConfiguration for host name " + host 
							+ ". Unable to authenticate, make sure an OAuthConfiguration was added via AuthenticationManager for the specified host name.");
				} else {
					// use OAuthLoginManager to get the OAuth access token
					sOAuthLoginManager = new OAuthLoginManager(host, oAuthConfig.getClientId(), oAuthConfig.getRedirectUri(), 0);
					Intent toAuthActivity = new Intent(mViewController.getContext(), DefaultOAuthIntentReceiver.class);
					toAuthActivity.putExtra("redirectUri", oAuthConfig.getRedirectUri());
					// startActivity returns at once; the wait below lasts until
					// deliverOAuthCredential counts the latch down.
					mViewController.getContext().startActivity(toAuthActivity);
					try {
						// An interrupt ends the wait early, which yields a null credential and
						// therefore a null response; the interrupt status is kept for the caller.
						sOAuthCountDownLatch.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					OAuthTokenCredential credential = sOAuthCountDownLatch.getCredential();
					response = credential != null ? new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, credential) : null;
					// Cleared so a late deliverOAuthCredential call finds no latch and is ignored.
					sOAuthCountDownLatch = null;
				}
				break;
		}
		return response;
	}

	public static void deliverOAuthCredential(OAuthTokenCredential credential) {
		if (sOAuthCountDownLatch != null) {
			// The credential is set before countDown, so the thread returning from await reads it.
			sOAuthCountDownLatch.setCredential(credential);
			sOAuthCountDownLatch.countDown();
		}
	}
	
	public static OAuthLoginManager getOAuthLoginManager() {
		return sOAuthLoginManager;
	}

	/**
	 * A CountDownLatch that also carries the delivered credential from the delivering thread to
	 * the waiting one.
	 */
	private static final class OAuthLatch extends CountDownLatch {

		private OAuthTokenCredential mCredential;
		
		public OAuthLatch(int count) {
			super(count);
		}
		
		public void setCredential(OAuthTokenCredential credential) {			
			mCredential = credential;
		}
				
		public OAuthTokenCredential getCredential() {
			return mCredential;
		}
		
	}
		
}
