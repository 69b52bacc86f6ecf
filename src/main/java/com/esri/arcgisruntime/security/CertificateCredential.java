/*
 * Client-certificate credential that names a key-chain alias and holds its private key and chain,
 * together with a core-side object created fresh for each instance. Only the alias goes into the
 * credential JSON.
 */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.jni.CoreCertificateCredential;
import com.google.gson.JsonObject;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A client certificate from the key chain, by its alias, with the core's side of it.
 */
public class CertificateCredential extends Credential {

	private final String mAlias;
	private final PrivateKey mPrivateKey;
	private final X509Certificate[] mCertificateChain;
	private final CoreCertificateCredential mInternal = new CoreCertificateCredential();

	public CertificateCredential(String alias, PrivateKey privateKey, X509Certificate[] certificateChain) {
		mAlias = alias;
		mPrivateKey = privateKey;
		mCertificateChain = certificateChain;
	}

	public String getAlias() {
		return mAlias;
	}

	public CoreCertificateCredential getInternal() {
		return mInternal;
	}

	@Override
	void writeJson(JsonObject json) {
		// Key and chain are never written, so Credential.fromJson rebuilds this credential with
		// both null, and only the alias survives a round trip.
		json.addProperty("alias", mAlias);
	}
}
