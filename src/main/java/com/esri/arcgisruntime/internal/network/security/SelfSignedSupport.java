/*
 * Holds two process-wide settings in volatile fields, so a value set on one thread is seen by the
 * others. The listener and the allowed flag are read and written independently, and reset returns
 * both to their defaults of null and false.
 */
package com.esri.arcgisruntime.internal.network.security;

import com.esri.arcgisruntime.security.SelfSignedCertificateListener;

/**
 * Whether self-signed certificates are allowed, and who is told about them.
 */
public final class SelfSignedSupport {

	private static volatile SelfSignedCertificateListener sListener;
	private static volatile boolean sAllowed;

	private SelfSignedSupport() {
	}

	public static SelfSignedCertificateListener getSelfSignedCertificateListener() {
		return sListener;
	}

	public static void setSelfSignedCertificateListener(SelfSignedCertificateListener listener) {
		sListener = listener;
	}

	public static boolean isSelfSignedAllowed() {
		return sAllowed;
	}

	public static void setSelfSignedAllowed(boolean allowed) {
		sAllowed = allowed;
	}

	public static void reset() {
		sListener = null;
		sAllowed = false;
	}
}
