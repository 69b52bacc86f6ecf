/*
 * Immutable record of one authentication demand: its kind, the remote resource that raised it, the
 * IOException behind it, and whether the resource is federated, with the owning system's URL. A
 * handler receives it and answers with an AuthenticationChallengeResponse, or with null for no
 * answer.
 */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.io.RemoteResource;

import java.io.IOException;

/**
 * Raised when a remote resource needs authentication.
 */
public final class AuthenticationChallenge {

	public enum Type {
		USER_CREDENTIAL_CHALLENGE,
		OAUTH_CREDENTIAL_CHALLENGE,
		CERTIFICATE_CHALLENGE,
		SELF_SIGNED_CHALLENGE
	}

	private final Type mType;
	private final RemoteResource mRemoteResource;
	/**
	 * May be null; the settings test builds a challenge without one.
	 */
	private final IOException mException;
	private final boolean mRemoteResourceFederated;
	private final String mRemoteResourceOwningSystemUrl;

	public AuthenticationChallenge(Type type, RemoteResource remoteResource, IOException exception,
			boolean remoteResourceFederated, String remoteResourceOwningSystemUrl) {
		mType = type;
		mRemoteResource = remoteResource;
		mException = exception;
		mRemoteResourceFederated = remoteResourceFederated;
		mRemoteResourceOwningSystemUrl = remoteResourceOwningSystemUrl;
	}

	public Type getType() {
		return mType;
	}

	public RemoteResource getRemoteResource() {
		return mRemoteResource;
	}

	public IOException getException() {
		return mException;
	}

	public boolean isRemoteResourceFederated() {
		return mRemoteResourceFederated;
	}

	public String getRemoteResourceOwningSystemUrl() {
		return mRemoteResourceOwningSystemUrl;
	}
}
