/*
 * Three kinds of authentication: token, HTTP and client certificate.
 */
package com.esri.arcgisruntime.security;

public enum AuthenticationType {
	TOKEN,
	HTTP,
	CERTIFICATE
}
