/*
 * Keeps one process-wide cache of credentials keyed by host name, each wrapped with a validity
 * state and a validating flag. A newly put credential starts UNDETERMINED and validating;
 * setValidity then records the outcome, dropping the entry when it becomes INVALID and adding or
 * replacing it when a different credential proves VALID. toJson and loadJson export and import the
 * cache, and clear also wipes stored HTTP and certificate credentials and those held by
 * AuthenticationHelper.
 */
package com.esri.arcgisruntime.internal.security;

import com.esri.arcgisruntime.internal.network.security.CredentialStorage;
import com.esri.arcgisruntime.internal.network.security.common.AuthenticationHelper;
import com.esri.arcgisruntime.internal.network.security.common.ConcurrentCache;
import com.esri.arcgisruntime.internal.util.JsonUtils;
import com.esri.arcgisruntime.internal.util.StringUtils;
import com.esri.arcgisruntime.security.AuthenticationType;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.TokenCredential;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All entries added to this cache will automatically be associated with a hostname.
 */
public final class CredentialCache {

	public enum Validity {
		INVALID,
		UNDETERMINED,
		VALID
	}
	
	private static final String JSON_SERVER_CONTEXT = "serverContext";
	private static final String JSON_CREDENTIAL = "credential";
	
	// lazy loading for a little bit of singleton safety
	private static CredentialCache sInstance;
	/**
	 * The lazy creation is synchronized, so threads racing on the first call share one instance.
	 */
	public static synchronized CredentialCache getInstance() {
		if (sInstance == null) {
			sInstance = new CredentialCache();
		}
		return sInstance;
	}
	
	private final ConcurrentCache<ValidatedCredential> mCredentialCache;
	
	private CredentialCache() {
		mCredentialCache =  new ConcurrentCache<ValidatedCredential>(4, 0.75f, 4);
	}
	
	/**
	 * This will <i>override any previous credential</i> stored.
	 */
	public void putCredential(String hostname, Credential credential) {
		// Marked validating so invalidateIfValidating can later drop the entry if its check fails.
		ValidatedCredential vc = new ValidatedCredential(credential, Validity.UNDETERMINED, true);
		mCredentialCache.put(hostname, vc);
	}
	
	/**
	 * The host names that hold an entry, read-only.
	 */
	public Set<String> getHostnames() {
		return Collections.unmodifiableSet(mCredentialCache.keySet());
	}
	
	public ValidatedCredential getEntry(String hostname) {
		return mCredentialCache.get(hostname);
	}
	
	public Token getToken(String hostname, Credential key) {
		ValidatedCredential vc = getEntry(hostname);
		if (vc != null) {
			Credential c = vc.getCredential();
			if (c instanceof TokenCredential) {
				// A null key matches any stored token credential; otherwise the stored credential
				// must equal key.
				if (key == null || key.equals(c)) {
					return ((TokenCredential)c).getToken();
				}
			}
		}
		return null;
	}
	
	public void removeCredential(String hostname, Credential key) {
		ValidatedCredential vc = mCredentialCache.get(hostname);
		// Removes only when the stored credential equals key, so a caller holding an older
		// credential cannot evict a newer one stored for the same host.
		if (vc != null && vc.getCredential() != null && vc.getCredential().equals(key)) {
			mCredentialCache.remove(hostname);
			// special handling for removal of certificate credentials, remove alias from keychain
			if (key instanceof CertificateCredential) {
				try {
					CertificateCredential ccred = (CertificateCredential)key;
					// If removing the alias throws IOException, setPersisted(false) is skipped
					// too, since it follows in the same try block.
					CredentialStorage.removeClientCertificate(ccred.getAlias());
					ccred.getInternal().setPersisted(false);
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	public void setValidity(String hostname, Credential key, Validity validity) {
		
		ValidatedCredential vc = getEntry(hostname);
		
		// Transitions for an entry holding credential A: setValidity(A, VALID) updates it in place
		// and ends validating; setValidity(A, INVALID) removes the entry; setValidity(B, VALID)
		// replaces it with B; setValidity(B, INVALID) changes nothing. A validity equal to the
		// current one is ignored.
		if (vc != null && vc.getCredential() != null && vc.getCredential().equals(key) && vc.getValidity() != validity) {
				
			if (validity == Validity.INVALID) {
				// The entry leaves the cache first, yet the removed wrapper still gets INVALID
				// below, which wakes any thread waiting on it.
				removeCredential(hostname, key);
			}
			
			vc.setValidity(validity);
			
		} else if (vc != null && vc.getCredential() != null && !vc.getCredential().equals(key) && validity == Validity.VALID) {
			
			vc = new ValidatedCredential(key, Validity.VALID, false);
			mCredentialCache.put(hostname, vc);
			
		} else if (vc == null && validity == Validity.VALID && key != null) {
			
			// With no entry, only VALID with a non-null key creates one; INVALID or UNDETERMINED
			// for an unknown host does nothing.
			vc = new ValidatedCredential(key, Validity.VALID, false);
			mCredentialCache.put(hostname, vc);
		}
	}
	
	public void invalidateIfValidating(String hostname, Credential key) {
		ValidatedCredential vc = getEntry(hostname);
		// Only entries still flagged validating are invalidated, and setValidity still requires
		// key to equal the stored credential.
		if (vc != null && vc.isValidating()) {
			setValidity(hostname, key, Validity.INVALID);
		}
	}
	
	public void clear() {
		mCredentialCache.clear();
		// The storage calls below swallow IOException, so the credentials in AuthenticationHelper
		// are cleared even when storage clearing fails.
		AuthenticationHelper.clearCredentials(AuthenticationType.TOKEN);
		clearHttpCredentials();
		clearCertificateCredentials();
	}
	
	private static void clearHttpCredentials() {
		try {
			CredentialStorage.clearHttpCredentials();
		} catch (IOException e) {
			// ignore
		}
		AuthenticationHelper.clearCredentials(AuthenticationType.HTTP);
	}
	
	private static void clearCertificateCredentials() {
		try {
			CredentialStorage.clearClientCertificates();
		} catch (IOException e) {
			// ignore
		}
		AuthenticationHelper.clearCredentials(AuthenticationType.CERTIFICATE);
	}
	
	/**
	 * The output looks like:
	 * <pre>
	 * [
	 * 	 {
	 * 	   "serverContext" : "&lt;hostname or url&gt;",
	 * 	   "credential" : <i>&lt;Credential object&gt;</i>
	 * 	 },
	 * 	 {
	 * 	   "serverContext" : "&lt;hostname or url&gt;",
	 * 	   "credential" : <i>&lt;Credential object&gt;</i>
	 * 	 },
	 * 	 ...
	 * ]
	 * </pre>
	 * 
	 * @return String - json output of credential cache for export.
	 */
	public String toJson() {
		
		// create list of all cached hosts and credentials for output in JSON
		StringWriter sw = new StringWriter();
		JsonWriter writer = JsonUtils.createJsonWriter(sw);	
		String result = null;
		
		try {
			
			writer.beginArray();
			
			Iterator<Map.Entry<String,ValidatedCredential>> iter = mCredentialCache.entrySet().iterator();
			Map.Entry<String, ValidatedCredential> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				
				// invalid and certificate credentials are not exported
				if (entry.getValue().getValidity() != Validity.INVALID
						&& !(entry.getValue().getCredential() instanceof CertificateCredential)) {
					writer.beginObject();
					writer.name(JSON_SERVER_CONTEXT).value(entry.getKey());
					// value(String) writes the credential's own JSON as an escaped string, which
					// is why loadJson reads it back with nextString.
					writer.name(JSON_CREDENTIAL).value(entry.getValue().getCredential().toJson());
					writer.endObject();
				}
			}
			writer.endArray();
			
			result = sw.toString();
			
		} catch (IOException e) {
			// result stays null
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				// nothing to do here b/c we still have the result
			}
		}
		// Null when writing failed with an IOException.
		return result;
	}

	/**
	 * @param json must be in the following format:
	 * [{
	 * 	 "serverContext" : <i>&lt;server hostname or url&gt;</i>,
	 * 	 "credential" : <i>&lt;Credential object&gt;</i>
	 * }, 
	 * ...]
	 */
	public void loadJson(String json) {
		
		if (StringUtils.isEmpty(json)) {
			throw new IllegalArgumentException("CredentialCache json cannot be null or empty string.");
		}
		
		// The cache is cleared before parsing, so malformed input leaves it empty or holding only
		// the entries read before the error.
		mCredentialCache.clear();
		
		JsonReader jr = new JsonReader(new StringReader(json));
		
		try {
			
			jr.beginArray();
			
			while (jr.hasNext()) {
				
				jr.beginObject();
				
				String server = null;
				Credential cred = null;
				
				while (jr.hasNext()) {
					String name = jr.nextName();
					if (JSON_SERVER_CONTEXT.equals(name)) {
						server = jr.nextString();
					} else if (JSON_CREDENTIAL.equals(name)) {
						cred = Credential.fromJson(jr.nextString());
					} else {
						jr.skipValue();
					}
				}
				
				jr.endObject();
				
				// Objects missing either field are dropped; unknown field names were skipped
				// above.
				if (server != null && cred != null) {
					// Imported entries start UNDETERMINED and not validating, so
					// invalidateIfValidating leaves them alone unless setValidating(true) is
					// called.
					ValidatedCredential vc = new ValidatedCredential(cred, Validity.UNDETERMINED, false);
					mCredentialCache.put(server, vc);
				}
			}
			
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		} finally {
			try {
				jr.close();
			} catch (IOException e) {
				// nothing to do here
			}
		}
	}
	
	/**
	 * Non-static inner class whose state fields are volatile, so threads reading the cache see the
	 * latest validity and flag.
	 */
	public final class ValidatedCredential {
		
		private final Credential mCredential;
		private volatile Validity mValidity;
		private volatile boolean mIsValidating;
		
		public ValidatedCredential(Credential credential, Validity validity, boolean isValidating) {
			mCredential = credential;
			mValidity = validity;
			mIsValidating = isValidating;
		}
		
		public Credential getCredential() {
			return mCredential;
		}
		
		public Validity getValidity() {
			return mValidity;
		}
		
		/**
		 * Synchronized so notifyAll can wake threads waiting on this entry's monitor; setting any
		 * validity also ends validating.
		 */
		public synchronized void setValidity(Validity validity) {
			mValidity = validity;
			mIsValidating = false;
			notifyAll();
		}
		
		public boolean isValidating() {
			return mIsValidating;
		}
		
		/**
		 * Unlike setValidity, this neither synchronizes nor notifies waiting threads.
		 */
		public void setValidating(boolean validating) {
			mIsValidating = validating;
		}
	}
	
}
