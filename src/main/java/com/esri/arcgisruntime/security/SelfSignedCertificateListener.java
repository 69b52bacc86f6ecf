package com.esri.arcgisruntime.security;

/**
 * Told about self-signed certificates; the app hands it in.
 */
public interface SelfSignedCertificateListener {
}
