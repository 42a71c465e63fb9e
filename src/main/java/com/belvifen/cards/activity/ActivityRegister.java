/*
 * Registration screen that also checks the login afterwards. Pressing the register button posts
 * the username, e-mail and password as JSON to registerUrl, and the response's "result" field
 * decides what follows. On "ok", a welcome dialog appears; dismissing it stores the typed
 * credentials and calls checkLogin. checkLogin fetches the profile with the stored login, then
 * either opens ActivityMain or shows the form again with an error, offering a retry on connection
 * errors. onCreate also builds a Google sign-in client, hides the agreement block and the DSGVO
 * text, and makes the agreement links clickable.
 */
package com.belvifen.cards.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;
import app.net.AuthenticatedStringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import logging.core.Logger;

public class ActivityRegister extends BelvifenActivity {
	/**
	 * Set in onCreate and used to log sign-up success or failure from the register response.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * During the request the progress bar is shown and the form is made INVISIBLE, which keeps its
	 * layout space while hiding it.
	 */
	private void checkLogin() {
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);
		AuthenticatedStringRequest profileRequest = new AuthenticatedStringRequest(this, AppPrefs.getProfileUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				findViewById(R.id.progressBar1).setVisibility(View.GONE);
				// saveProfile's boolean result picks the branch. false brings the form back with a
				// login-failed dialog; true replaces this activity with ActivityMain.
				if (!AppPrefs.saveProfile(asContext(), response)) {
					findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
					DialogUtils.showDialog(asContext(), R.string.dialog_login_failed);
				} else {
					replaceWith(ActivityMain.class);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				findViewById(R.id.progressBar1).setVisibility(View.GONE);
				try {
					// Crashlytics is wrapped in try/catch so that a failure there only logs and
					// the error handling below still runs.
					FirebaseCrashlytics.getInstance().recordException(error);
				} catch (Exception e) {
					Logger.error("Fabric was not yet initialized!");
				}
				// No error or status 401 count as bad credentials. The
				// stored login is cleared and the form is shown. Any other error offers a retry,
				// and each "yes" calls checkLogin again.
				if (error == null || (error.networkResponse != null && error.networkResponse.statusCode == 401)) {
					DialogUtils.showDialog(ActivityRegister.this, R.string.login_failed);
					AppPrefs.saveLogin(ActivityRegister.this, null, null);
					findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
				} else {
					// otherwise show dialog that informs about connection problem
					DialogUtils.showYesNoDialog(asContext(), getString(R.string.msg_connection_error_title), getString(R.string.msg_connection_error_msg), getString(R.string.yes), getString(R.string.no), new BooleanCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								checkLogin();
							}
						}
					});
				}
			}
		});

		ImageLoader.getInstance(this).addAuthenticatedRequest(profileRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("Create Register.");
		// Analytics is obtained first so it exists before any response can arrive.
		analytics = FirebaseAnalytics.getInstance(this);
		ThemeHelper.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The three input fields start with empty text.
		TypefaceHelper.setHtml(findViewById(R.id.txtLogin), "");
		TypefaceHelper.setHtml(findViewById(R.id.txtPassword), "");
		TypefaceHelper.setHtml(findViewById(R.id.txtEMail), "");
		TypefaceHelper.setRegularFont(findViewById(R.id.btnReg));
		
		findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
		findViewById(R.id.progressBar1).setVisibility(View.GONE);

		findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The body has the shape
				// {"userdata":[{"username":"u","email":"e","password":"p"}]}, with one object
				// inside the array.
				JsonObject jsonObject = new JsonObject();
				JsonArray ja = new JsonArray();
				jsonObject.add("userdata", ja);
				JsonObject data = new JsonObject();
				ja.add(data);

				data.addProperty("username", ((TextView) findViewById(R.id.txtLogin)).getText().toString());
				data.addProperty("email", ((TextView) findViewById(R.id.txtEMail)).getText().toString());
				data.addProperty("password", ((TextView) findViewById(R.id.txtPassword)).getText().toString());

				AuthenticatedJsonRequest profileRequest = new AuthenticatedJsonRequest(ActivityRegister.this, jsonObject, AppPrefs.registerUrl, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.info("Response to register call: " + response);
						String message;
						DialogInterface.OnClickListener onClickListener;
						// The response must carry "message" and "result" strings.
						JsonObject object = new Gson().fromJson(response, JsonObject.class);
						message = object.get("message").getAsString();
						String result = object.get("result").getAsString();
						// On "nok" the server's message is shown and dismissing does nothing. On
						// "ok" the server message is replaced by the welcome text.
						if (result.equals("nok")) {
							try {
								Bundle params = new Bundle();
								params.putBoolean("success", false);
								analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
							} catch (Exception e) {
								Logger.error("Fabric was not yet initialized!");
							}
							onClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							};
						} else if (result.equals("ok")) {
							try {
								Bundle params = new Bundle();
								params.putBoolean("success", true);
								analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
							} catch (Exception e) {
								Logger.error("Fabric was not yet initialized!");
							}
							message = getString(R.string.welcome_to_belvifen);
							onClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The credentials are read from the fields again at dismiss
									// time and saved before checkLogin, which depends on the
									// stored login.
									AppPrefs.saveLogin(ActivityRegister.this, ((TextView) findViewById(R.id.txtLogin)).getText().toString(), ((TextView) findViewById(R.id.txtPassword)).getText().toString());
									checkLogin();
								}
							};
						} else {
							// Any result other than "ok" or "nok" returns without showing a
							// dialog.
							return;
						}
						DialogUtils.showDialog(ActivityRegister.this, message, onClickListener);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A transport error shows only the generic register_fail message.
						DialogUtils.showDialog(ActivityRegister.this, getString(R.string.register_fail));
					}
				});

				ImageLoader.getInstance(ActivityRegister.this).addAuthenticatedRequest(profileRequest);
			}
		});

		// A client is built with DEFAULT_SIGN_IN and an e-mail request, but the client returned
		// below is not kept.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.build();

		// Build a GoogleSignInClient with the options specified by gso.
		GoogleSignIn.getClient(this, gso);

		findViewById(R.id.checkRegisterAgreementBlock).setVisibility(View.GONE);
		findViewById(R.id.txtRegisterDSGVO).setVisibility(View.GONE);
		((TextView)findViewById(R.id.txtRegisterAgreementLinks)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onPostResume() {
		// The soft keyboard is kept hidden each time the activity resumes.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPostResume();
	}
}
