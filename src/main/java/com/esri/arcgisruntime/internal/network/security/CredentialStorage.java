/*
 * Keeps one in-memory KeyStore of the platform default type, created on first use.
 * importTrustStore copies certificate entries of one type into it and into a trust manager's
 * store. The clear and remove methods share deleteEntries, which walks every alias and deletes
 * each one an EntryFilter accepts, and KeyStoreException is wrapped in IOException throughout.
 */
package com.esri.arcgisruntime.internal.network.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * The app's credential key store, held in memory: trusted certificates, client certificate keys
 * and HTTP secrets.
 */
public final class CredentialStorage {

	/**
	 * Stays null until getKeyStore first runs, and is only reached from the synchronized static
	 * methods.
	 */
	private static KeyStore sKeyStore;

	/**
	 * Lets each clear method pass a lambda that may throw KeyStoreException, which a Predicate
	 * could not do.
	 */
	private interface EntryFilter {
		boolean accept(KeyStore store, String alias) throws KeyStoreException;
	}

	private CredentialStorage() {
	}

	private static KeyStore getKeyStore() throws IOException {
		if (sKeyStore == null) {
			try {
				// load with nulls initializes an empty store, and sKeyStore is assigned only after
				// it succeeds, so a failure leaves it null for a retry.
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
				sKeyStore = store;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sKeyStore;
	}

	/**
	 * Copies the trusted certificates of the given type into this store and into the trust
	 * manager's key store.
	 */
	public static synchronized void importTrustStore(KeyStore store, String type, KeyStore trustManagerKeyStore) throws IOException {
		try {
			for (String alias : Collections.list(store.aliases())) {
				Certificate certificate = store.getCertificate(alias);
				// Key entries are skipped, and only certificates whose type equals the given one,
				// such as X.509, are copied. A certificate already under that alias is replaced.
				if (store.isCertificateEntry(alias) && certificate.getType().equals(type)) {
					getKeyStore().setCertificateEntry(alias, certificate);
					trustManagerKeyStore.setCertificateEntry(alias, certificate);
				}
			}
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	public static void clearCertificates() throws IOException {
		deleteEntries((store, alias) -> store.isCertificateEntry(alias));
	}

	public static void removeClientCertificate(String alias) throws IOException {
		// The alias matches regardless of case, and an entry of any type with that alias is
		// removed.
		deleteEntries((store, entry) -> entry.equalsIgnoreCase(alias));
	}

	public static void clearClientCertificates() throws IOException {
		deleteEntries((store, alias) -> store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class));
	}

	public static void clearHttpCredentials() throws IOException {
		deleteEntries((store, alias) -> store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class));
	}

	private static synchronized void deleteEntries(EntryFilter filter) throws IOException {
		try {
			KeyStore store = getKeyStore();
			// The aliases are copied into a list first, so deleting entries does not disturb the
			// walk.
			for (String alias : Collections.list(store.aliases())) {
				if (filter.accept(store, alias)) {
					store.deleteEntry(alias);
				}
			}
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}
}
