/*
 * Tests that DialogChallengeHandler turns each kind of authentication challenge into a response
 * from what the user does in its dialogs, the key chain chooser or an OAuth sign-in. Each test
 * submits a challenge to a background thread, where the handler blocks, then idles the main looper
 * until a dialog or started activity appears, acts on it and waits for the future. Dialogs are
 * found through ShadowAlertDialog's latest dialog, so a second challenge in one test must wait for
 * a new dialog object. Key chain answers come from ShadowKeyChain and OAuth codes and tokens from
 * a local Portal server.
 */
package com.esri.arcgisruntime.internal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.esri.arcgisruntime.R;
import com.esri.arcgisruntime.io.MismatchedHostnameException;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.DefaultOAuthIntentReceiver;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.SelfSignedResponse;
import com.esri.arcgisruntime.security.UserCredential;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Portal;
import stubs.ShadowKeyChain;

/**
 * The handler blocks until the user answers, so it runs on a background thread while this test
 * idles the main looper and clicks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyChain.class)
public class DialogChallengeHandlerTest {

	private static final String URI = "https://portal.example.com/sharing/rest/info";

	/**
	 * One thread runs every challenge in turn, so a second handle call queues behind the first
	 * until that one has been answered.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * setup() takes the activity through create, start and resume before the handler is given it.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final DialogChallengeHandler handler = new DialogChallengeHandler(activity);

	/**
	 * The challenge's URI supplier returns the given uri; the future completes only when
	 * handleChallenge returns on the background thread.
	 */
	private Future<AuthenticationChallengeResponse> handle(AuthenticationChallenge.Type type, String uri, IOException exception) {
		AuthenticationChallenge challenge = new AuthenticationChallenge(type, () -> uri, exception, false, null);
		return background.submit(() -> handler.handleChallenge(challenge));
	}

	/**
	 * Each round idles the main looper first, so posted dialog work and clicks run before the
	 * check. Null and Boolean.FALSE both count as not ready, which lets one helper wait for
	 * objects and for boolean checks such as isDone. For example, isDone gives FALSE until the
	 * handler returns, then TRUE is returned. It gives up after 1000 rounds of at least 10 ms
	 * each.
	 */
	private static <T> T await(Callable<T> check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = check.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * A dialog that is no longer showing counts as not found, so waiting goes on.
	 */
	private static AlertDialog awaitDialog() throws Exception {
		return await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		});
	}

	/**
	 * get does not block here because isDone was true; an exception from the handler comes out of
	 * get wrapped in an ExecutionException.
	 */
	private static <T> T answer(Future<T> response) throws Exception {
		await(response::isDone);
		return response.get();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void userCredentialDialogAnswersWithWhatWasTyped() throws Exception {
		Future<AuthenticationChallengeResponse> response = handle(AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE, URI, null);
		AlertDialog dialog = awaitDialog();
		assertEquals(URI, text(dialog, R.id.auth_hostname));
		// The positive button stays disabled until both username and password hold text.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((TextView) dialog.findViewById(R.id.auth_username)).setText("ann");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((TextView) dialog.findViewById(R.id.auth_password)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AuthenticationChallengeResponse answer = answer(response);
		assertEquals(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, answer.getAction());
		// The credentials are compared by their JSON form.
		assertEquals(new UserCredential("ann", "secret").toJson(), ((UserCredential) answer.getParameter()).toJson());

		response = handle(AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE, URI, null);
		// Until the handler shows a new dialog the latest one is still the first, so the identity
		// check keeps waiting rather than reusing it.
		AlertDialog second = await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog ? awaitDialog() : null);
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button makes the handler answer with null.
		assertNull(answer(response));
	}

	@Test
	public void selfSignedDialogAnswersAsClicked() throws Exception {
		// A MismatchedHostnameException as the challenge's exception selects the mismatched-host
		// title and message.
		Future<AuthenticationChallengeResponse> response = handle(AuthenticationChallenge.Type.SELF_SIGNED_CHALLENGE, URI,
				new MismatchedHostnameException("other host"));
		AlertDialog dialog = awaitDialog();
		assertEquals(activity.getString(R.string.arcgisruntime_self_signed_dialog_mismatched_title), text(dialog, R.id.auth_title));
		assertEquals(activity.getString(R.string.arcgisruntime_self_signed_dialog_mismatched_host), text(dialog, R.id.auth_message));
		// Clicking the remember view turns it on, which the response shows as isRemember.
		dialog.findViewById(R.id.auth_remember).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AuthenticationChallengeResponse answer = answer(response);
		assertEquals(AuthenticationChallengeResponse.Action.CONTINUE_WITH_SELF_SIGNED_RESPONSE, answer.getAction());
		SelfSignedResponse selfSigned = (SelfSignedResponse) answer.getParameter();
		assertTrue(selfSigned.isTrusted());
		assertTrue(selfSigned.isRemember());

		response = handle(AuthenticationChallenge.Type.SELF_SIGNED_CHALLENGE, URI, new IOException("untrusted"));
		AlertDialog second = await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog ? awaitDialog() : null);
		// Cancelling the dialog also ends in a null response.
		second.cancel();
		assertNull(answer(response));
	}

	@Test
	public void clientCertificateComesFromTheKeyChain() throws Exception {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				getClass().getResourceAsStream("/trusted.pem"));
		ShadowKeyChain.install("client", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(),
				new X509Certificate[] { certificate });
		// The shadow's chooser answers with this alias on its own thread.
		ShadowKeyChain.pick("client");
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		AuthenticationChallengeResponse answer = answer(handle(AuthenticationChallenge.Type.CERTIFICATE_CHALLENGE, URI, null));
		// With a secure lock screen and a picked alias, the certificate is answered without any
		// dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(AuthenticationChallengeResponse.Action.CONTINUE_AFTER_APPLYING_CLIENT_CERT, answer.getAction());
		assertEquals("client", ((CertificateCredential) answer.getParameter()).getAlias());

		// No secure lock screen and a cancelled chooser instead lead to a dialog, and confirming
		// it still gives null.
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
		ShadowKeyChain.pick(null);
		Future<AuthenticationChallengeResponse> response = handle(AuthenticationChallenge.Type.CERTIFICATE_CHALLENGE, URI, null);
		AlertDialog dialog = awaitDialog();
		assertEquals(activity.getString(R.string.arcgisruntime_client_cert_dialog_title), text(dialog, R.id.auth_title));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(answer(response));
	}

	@Test
	public void oAuthSignInGivesThePortalsToken() throws Exception {
		try (Portal portal = new Portal()) {
			// The configuration matches challenges whose URL is under the portal's URL.
			AuthSettings.addOAuthConfiguration(new OAuthConfiguration(portal.getUrl(), "app", "my-app://auth"));
			OAuthTokenCredential credential = (OAuthTokenCredential) signIn(portal, location -> location).getParameter();
			assertTrue(portal.issued(credential.getToken().getAccessToken()));
			// A code the portal never issued is refused at its token endpoint, and the handler
			// answers null.
			assertNull(signIn(portal, location -> "my-app://auth?code=forged"));
		}
		// A URL with no matching configuration throws straight from handleChallenge, here on the
		// test thread.
		assertThrows(IllegalStateException.class, () -> handler.handleChallenge(new AuthenticationChallenge(
				AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE, () -> "https://unknown.example.com/x", null, false, null)));
	}

	/**
	 * Stands for the browser between the authorize page and the app, so a test can pass the
	 * redirect on unchanged or tamper with it.
	 */
	private interface Browser {
		String redirect(String location);
	}

	private AuthenticationChallengeResponse signIn(Portal portal, Browser browser) throws Exception {
		Future<AuthenticationChallengeResponse> response = handle(AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE,
				portal.getUrl() + "/sharing/rest/info", null);
		// The handler starts DefaultOAuthIntentReceiver from the activity; the poll waits for that
		// intent.
		Intent toReceiver = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(DefaultOAuthIntentReceiver.class.getName(), toReceiver.getComponent().getClassName());
		// Set up with the handler's intent, the receiver opens the authorize page with an
		// ACTION_VIEW intent.
		ActivityController<DefaultOAuthIntentReceiver> receiver = Robolectric.buildActivity(DefaultOAuthIntentReceiver.class, toReceiver).setup();
		Intent page = shadowOf(receiver.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith(portal.getUrl() + "/oauth2/authorize?"));

		// The test plays the browser: it requests the authorize URL itself without following
		// redirects and reads the Location header with the new code.
		HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		assertTrue(location.startsWith("my-app://auth?code="));
		// Delivering the redirect as a new intent to the receiver is what lets the blocked handler
		// finish.
		receiver.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.redirect(location))));
		return answer(response);
	}
}
