package com.esri.arcgisruntime.security;

/**
 * Whether to trust a self-signed certificate, and whether to remember that choice.
 */
public final class SelfSignedResponse {

	private final boolean mTrust;
	private final boolean mRemember;

	/**
	 * remember asks that the choice be kept beyond this one challenge.
	 */
	public SelfSignedResponse(boolean trust, boolean remember) {
		mTrust = trust;
		mRemember = remember;
	}

	public boolean isTrusted() {
		return mTrust;
	}

	public boolean isRemember() {
		return mRemember;
	}
}
