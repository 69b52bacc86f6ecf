package com.esri.arcgisruntime.security;

/**
 * Answers authentication challenges; null means no answer.
 */
public interface AuthenticationChallengeHandler {

	/**
	 * Returning null leaves the challenge unanswered.
	 */
	AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
