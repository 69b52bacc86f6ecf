/*
 * Shows authentication prompts on an Android activity and hands the user's answer back to a
 * blocked worker thread. showChallengeDialog posts dialog construction to the UI thread, then
 * waits on a one-count latch. The build method chosen by layout id wires buttons, cancel and the
 * key chain callback so that each stores its result in a shared one-element array and counts the
 * latch down. The caller receives a UserCredential, a SelfSignedResponse or a
 * CertificateCredential, or null when the user cancels or the lookup fails. Text colors come from
 * the dialog theme, read once in the constructor.
 */
package com.esri.arcgisruntime.internal.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.esri.arcgisruntime.R;
import com.esri.arcgisruntime.io.MismatchedHostnameException;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.SelfSignedResponse;
import com.esri.arcgisruntime.security.UserCredential;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

public final class ChallengeDialogs {
	
	private final Activity mContext;
	private final ContextThemeWrapper mCTW;
	/**
	 * Theme text colors, with white used when the theme does not define them.
	 */
	private final int mPrimaryColor;
	private final int mSecondaryColor;
	
	public ChallengeDialogs(Activity context) {
		mContext = context;
		mCTW = new ContextThemeWrapper(context, R.style.arcgisruntime_theme_auth_dialog);	
		// The attribute array order fixes the indexes read below: 0 is the primary and 1 the
		// secondary text color. recycle returns the TypedArray and must come after both reads.
		final TypedArray a = mCTW.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary } );
		mPrimaryColor = a.getColor(0, Color.WHITE);
		mSecondaryColor = a.getColor(1, Color.WHITE);
		a.recycle();
	}
	
	protected Context getContext() {
		return mContext;
	}

	/**
	 * Synchronously create a dialog with the given authentication challenge.
	 * @param authenticationChallenge The authentication challenge.
	 * @param layoutId The layout id corresponding to the type of dialog to show.
	 * @return Either a {@link SelfSignedResponse} (null for cancel), response object (null for cancel) or {@link UserCredential}.
	 */
	public Object showChallengeDialog(final AuthenticationChallenge authenticationChallenge, final int layoutId) {

		// The latch counts from one, so the first button press, cancel or key chain callback
		// releases the waiting thread; later countDown calls are no-ops.
		final CountDownLatch latch = new CountDownLatch(1);
		// One-element holder written on the UI thread and read here after await; the countDown
		// that precedes await returning makes that write visible to this thread.
		final Object[] credentials = new Object[1];
		
		// create/show dialog on UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mCTW);
				
	            // grab the layout that was passed in
				View view = mContext.getLayoutInflater().inflate(layoutId, null);	
				
				TextView tv = view.findViewById(R.id.auth_hostname);
				tv.setText(authenticationChallenge.getRemoteResource().getUri());
				tv.setTextColor(mPrimaryColor);
				
				View v = view.findViewById(R.id.auth_separator);
				v.setBackgroundColor(mSecondaryColor);
	            
				Dialog d = null;
				// Only these three layouts are handled, and each build method looks up the view
				// ids its layout provides.
				if (layoutId == R.layout.cred_dialog) {
					
					d = buildCredentialDialog(builder, view, authenticationChallenge, credentials, latch);
					
				} else if (layoutId == R.layout.selfsigned_dialog) {
					
					d = buildSelfSignedDialog(builder, view, authenticationChallenge, credentials, latch);
					
				} else if (layoutId == R.layout.cert_dialog) {
					
					d = buildCertificateDialog(builder, view, authenticationChallenge, credentials, latch);
				}
				
				// The certificate path returns null, so it keeps its own cancel listener, which
				// opens the chooser instead of releasing the latch.
				if (d != null) {
					d.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel leaves credentials[0] untouched, normally null, which the
							// caller reads as a cancelled prompt.
							latch.countDown();
						}
					});
				}
			}
		});
		
		try {
			// An interrupt returns whatever has been set so far, usually null, and keeps the
			// interrupt status for the caller.
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		return credentials[0];
	}
	
	private Dialog buildCredentialDialog(AlertDialog.Builder builder, View view, AuthenticationChallenge authenticationChallenge, final Object[] credentials, final CountDownLatch latch) {
		
		TextView tv = view.findViewById(R.id.auth_title);
		tv.setTextColor(mPrimaryColor);
		
		// create username callback
		final EditText username = view.findViewById(R.id.auth_username);
		username.setTextColor(mSecondaryColor);
		
		// create password callback
		final EditText password = view.findViewById(R.id.auth_password);
		password.setTextColor(mSecondaryColor);
		
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Only the positive button builds a credential; both fields are read at click
					// time, so the latest typed text is used.
					credentials[0] = new UserCredential(username.getText().toString(), password.getText().toString());
				} 
				// else the cancel button was pressed, response will be null
				latch.countDown();
			}
		};
		
		final AlertDialog dialog = builder
			.setPositiveButton(R.string.arcgisruntime_http_auth_request_dialog_button_positive, l)
			.setNegativeButton(R.string.arcgisruntime_http_auth_request_dialog_button_negative, l)
			.setView(view)
			.show();

		// Called after show because the buttons exist only once the dialog has been shown; the
		// watcher below re-enables the button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Enabled only when both fields are non-empty. Example: user "a" with an empty
				// password stays disabled; typing one password character enables it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
						username.getText().length() > 0 && password.getText().length() > 0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// no-op
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// no-op
			}
		};
		
		// The same watcher on both fields, so an edit to either one re-checks both lengths.
		username.addTextChangedListener(textWatcher);
		password.addTextChangedListener(textWatcher);
		
		return dialog;
	}
	
	private Dialog buildSelfSignedDialog(AlertDialog.Builder builder, View view, AuthenticationChallenge authenticationChallenge, final Object[] credentials, final CountDownLatch latch) {
		
		IOException ex = authenticationChallenge.getException();
		
		// Ask the user whether to continue; a MismatchedHostnameException gets its own
		// title and message because the host name does not match the certificate.
		TextView title = view.findViewById(R.id.auth_title);
		TextView message = view.findViewById(R.id.auth_message);
		
		// For any other exception the title and message set in the layout are kept.
		if (ex instanceof MismatchedHostnameException) {
			title.setText(R.string.arcgisruntime_self_signed_dialog_mismatched_title);
			message.setText(R.string.arcgisruntime_self_signed_dialog_mismatched_host);
		}
		
		title.setTextColor(mPrimaryColor);
		message.setTextColor(mSecondaryColor);
		
		final CheckedTextView remember = view.findViewById(R.id.auth_remember);
		remember.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CheckedTextView does not toggle itself on click, so the checkmark is flipped
				// here and read when a button is pressed.
				remember.toggle();
			}
		});
		
		remember.setTextColor(mSecondaryColor);
        
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons produce a response carrying the remember choice; only cancel leaves
				// the slot null.
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						credentials[0] = new SelfSignedResponse(true, remember.isChecked());
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						credentials[0] = new SelfSignedResponse(false, remember.isChecked());
						break;
				}
				latch.countDown();
			}
		};
		
		return builder
            .setPositiveButton(R.string.arcgisruntime_self_signed_dialog_button_positive, l)
            .setNegativeButton(R.string.arcgisruntime_self_signed_dialog_button_negative, l)
            .setView(view)
        	.show();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Dialog buildCertificateDialog(AlertDialog.Builder builder, View view, final AuthenticationChallenge authenticationChallenge, final Object[] credentials, final CountDownLatch latch) {
		// if the device has no secure screen lock, show an explaining dialog first,
        // otherwise go straight to the key chain alias chooser
		if (!((KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure()) {
			
			TextView tv = view.findViewById(R.id.auth_title);
			tv.setTextColor(mPrimaryColor);
			
			tv = view.findViewById(R.id.auth_message);
			tv.setTextColor(mSecondaryColor);
	        
	        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chooseClientCertificate(credentials, authenticationChallenge.getRemoteResource().getUri(), latch);
				}
			};
			
	        AlertDialog dialog = builder
	            .setPositiveButton(R.string.arcgisruntime_client_cert_dialog_button_positive, l)
	            .setView(view)
            	.show();
	        
	        // Cancel opens the chooser rather than releasing the latch, so on this path the latch
	        // is counted down only in the key chain callback.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					chooseClientCertificate(credentials, authenticationChallenge.getRemoteResource().getUri(), latch);
				}
			});
	        
		} else {
			chooseClientCertificate(credentials, authenticationChallenge.getRemoteResource().getUri(), latch);
		}
		
		// no dialog on this path
		return null;
	}
	
	private void chooseClientCertificate(final Object[] credentials, String host, final CountDownLatch latch) {
		// The chooser answers asynchronously through the callback; this method returns at once and
		// the waiting thread stays blocked until alias runs.
		KeyChain.choosePrivateKeyAlias(mContext, new KeyChainAliasCallback() {
			@Override
			public void alias(final String alias) {
				try {
					X509Certificate[] certs = KeyChain.getCertificateChain(mContext, alias);
					
					PrivateKey privateKey = KeyChain.getPrivateKey(mContext, alias);
					
					// The credential is stored only when both the certificate chain and the
					// private key were retrieved without an exception.
					credentials[0] = new CertificateCredential(alias, privateKey, certs);
				} catch (Exception e) {
					// alias not found or key not found, or other error
				} finally {
					// Counted down in finally so the waiting thread is released whether the lookup
					// succeeded or threw; a thrown exception leaves the slot null.
					latch.countDown();
				}
			}
		}, null, null, host, -1, null);
	}
}
