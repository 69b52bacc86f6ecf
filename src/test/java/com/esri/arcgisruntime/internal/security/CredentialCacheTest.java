/*
 * Checks CredentialCache, a singleton whose entries pair a credential with a validity that starts
 * UNDETERMINED while validation is pending. Because the instance is shared, each test clears it
 * first. One test walks an entry through validity changes and the removals they cause; the other
 * round-trips the cache through JSON.
 */
package com.esri.arcgisruntime.internal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgisruntime.internal.security.CredentialCache.Validity;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.TokenCredential;
import com.esri.arcgisruntime.security.UserCredential;

import org.junit.Test;

public class CredentialCacheTest {

	private final CredentialCache cache = CredentialCache.getInstance();

	@Test
	public void entriesFollowTheirValidity() {
		cache.clear();
		TokenCredential token = new TokenCredential(new Token("abc", 1000L));
		cache.putCredential("h", token);
		CredentialCache.ValidatedCredential entry = cache.getEntry("h");
		assertSame(token, entry.getCredential());
		assertEquals(Validity.UNDETERMINED, entry.getValidity());
		assertTrue(entry.isValidating());
		assertSame(token.getToken(), cache.getToken("h", null));
		assertSame(token.getToken(), cache.getToken("h", token));
		// Credentials are matched by identity, so an equal-looking token credential gets no token.
		assertNull(cache.getToken("h", new TokenCredential(new Token("abc", 1000L))));

		cache.setValidity("h", token, Validity.VALID);
		assertEquals(Validity.VALID, entry.getValidity());
		// The entry is no longer validating once it is VALID, so nothing is invalidated.
		cache.invalidateIfValidating("h", token);
		assertSame(entry, cache.getEntry("h"));
		TokenCredential newer = new TokenCredential(new Token("def", 2000L));
		// Marking a different credential valid replaces the cached one.
		cache.setValidity("h", newer, Validity.VALID);
		assertSame(newer, cache.getEntry("h").getCredential());
		// Removal names the old credential, which is no longer cached, so the entry stays.
		cache.removeCredential("h", token);
		assertNotNull(cache.getEntry("h"));
		// Marking the cached credential INVALID removes its entry.
		cache.setValidity("h", newer, Validity.INVALID);
		assertNull(cache.getEntry("h"));

		cache.putCredential("h", token);
		// Still validating, so this call removes the entry.
		cache.invalidateIfValidating("h", token);
		assertNull(cache.getEntry("h"));
		cache.putCredential("h", token);
		cache.clear();
		assertNull(cache.getEntry("h"));
	}

	@Test
	public void exportedJsonLoadsBack() {
		cache.clear();
		UserCredential user = new UserCredential("ann", "secret");
		OAuthTokenCredential oauth = new OAuthTokenCredential(new Token("tok", 123L));
		cache.putCredential("https://a.example.com", user);
		cache.putCredential("https://b.example.com", oauth);
		cache.putCredential("https://c.example.com", new TokenCredential(new Token("old", 1L)));
		cache.getEntry("https://c.example.com").setValidity(Validity.INVALID);
		cache.putCredential("https://d.example.com", new CertificateCredential("client", null, null));

		// Loading replaces the cache: the invalid entry and the certificate credential were cached
		// before but are gone afterwards, while the user and OAuth credentials come back with
		// their own classes.
		cache.loadJson(cache.toJson());
		Credential loadedUser = cache.getEntry("https://a.example.com").getCredential();
		Credential loadedOAuth = cache.getEntry("https://b.example.com").getCredential();
		assertEquals(UserCredential.class, loadedUser.getClass());
		assertEquals(user.toJson(), loadedUser.toJson());
		assertEquals(OAuthTokenCredential.class, loadedOAuth.getClass());
		assertEquals(oauth.toJson(), loadedOAuth.toJson());
		// Loaded entries are not awaiting validation.
		assertFalse(cache.getEntry("https://b.example.com").isValidating());
		assertNull(cache.getEntry("https://c.example.com"));
		assertNull(cache.getEntry("https://d.example.com"));

		// Empty JSON is rejected and leaves the loaded entries in place.
		assertThrows(IllegalArgumentException.class, () -> cache.loadJson(""));
		assertNotNull(cache.getEntry("https://a.example.com"));
	}
}
