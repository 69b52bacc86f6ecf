package com.esri.arcgisruntime.security;

/**
 * The answer to a challenge: what to do, with its parameter (a credential or a response).
 */
public final class AuthenticationChallengeResponse {

	public enum Action {
		CONTINUE_WITH_CREDENTIAL,
		CONTINUE_WITH_SELF_SIGNED_RESPONSE,
		CONTINUE_AFTER_APPLYING_CLIENT_CERT
	}

	private final Action mAction;
	/**
	 * Its type depends on the action, such as a Credential for CONTINUE_WITH_CREDENTIAL; readers
	 * cast it.
	 */
	private final Object mParameter;

	public AuthenticationChallengeResponse(Action action, Object parameter) {
		mAction = action;
		mParameter = parameter;
	}

	public Action getAction() {
		return mAction;
	}

	public Object getParameter() {
		return mParameter;
	}
}
