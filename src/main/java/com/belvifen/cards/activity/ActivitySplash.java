/*
 * Entry screen that either goes straight to the main screen or shows a login form. onCreate first
 * checks a per-version first-start flag on a background thread. It then moves on to ActivityMain
 * if a login and password are stored, and reveals the form otherwise. The form's button and a
 * Google sign-in result both lead to loadProfile, which fetches the profile with the stored
 * credentials and then continues to ActivityMain or brings the form back. The progress bar and the
 * login container are switched together, so while a request is pending only the progress bar
 * shows.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.BuildConfig;
import com.belvifen.cards.R;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.Lernplan;
import com.belvifen.cards.util.AnimationUtil;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.SyncUtils;
import com.belvifen.cards.util.ThemeUtils;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class ActivitySplash extends BelvifenActivity 
{
	private GoogleSignInClient googleSignInClient;
	/**
	 * Request code that signIn passes to startActivityForResult; onActivityResult compares against
	 * it to pick out the Google sign-in result.
	 */
	private final int signInRequestCode = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Timber.d("Create Splash.");
		// Crashlytics is set up first so that the Answers login events logged later in loadProfile
		// can reach it. Those calls still catch any exception in case it is not ready.
		Fabric.with(this, new Crashlytics());

		//Start thread in parallel
		Thread thread=new Thread(new Runnable()
	    {
		    public void run()
		    {
				// Runs off the main thread and only reads and writes preferences and starts
				// ActivityIntro; it never touches views.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		        // Stays empty if the package lookup fails, so the preference key is then
		        // "firstBelvifenStart_" alone.
		        String appVersionName="";
		       
		        //get actual version name
		        try
		        {
					// The version name becomes part of the preference key, so each new version
					// counts as a first start again. For example, version 2.1 reads the key
					// firstBelvifenStart_2.1, which has never been written before.
					appVersionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				}
		        catch (PackageManager.NameNotFoundException e)
		        {
					Timber.d(e.getStackTrace().toString());
				}
		        
		        //get first-start flag stored in preferences for this version
		        boolean firstStart = prefs.getBoolean("firstBelvifenStart_"+appVersionName, true);
		      
		        //start the Intro Activity if it is the first start
		        Timber.d("Is this the first Start? Asked from Splash.");
		        // The default of true makes a version that was never seen before open the intro
		        // once. The flag is written as false right after, so the next start skips the
		        // intro.
		        if (firstStart) {
		            // app is now executed for the first time.
		        	Timber.d("Yes.");
		        	Intent intent = new Intent(ActivitySplash.this, ActivityIntro.class);
					startActivity(intent);

		            // mark first time has ran.
		            final SharedPreferences.Editor edit = prefs.edit();
		            edit.putBoolean("firstBelvifenStart_"+appVersionName, false);
		            // apply writes to disk asynchronously, but the in-memory value is already
		            // false for any later read in this process.
		            edit.apply();
		        }
		        else
		        {
		        	Timber.d("No.");
		        }
		    }
		});
		Timber.d("We start the thread ...");
		// The thread is not joined, so the intro check and the credential check below run
		// concurrently and neither waits for the other.
		thread.start();
		Timber.d("Thread is started ...");
		
		// The theme is applied before super.onCreate and setContentView so that it takes effect
		// for this activity's views.
		ThemeUtils.setThemeNoActionBarToActivity(this); 
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		AnimationUtil.fadeInSlow(getContext(), findViewById(R.id.imageView1), 0);
		
		FontUtil.setFontNormal(findViewById(R.id.txtLogin), Prefs.getLogin(this));
		FontUtil.setFontNormal(findViewById(R.id.txtPassword), Prefs.getPassword(this));
		
		// empty the fields again
		FontUtil.setFontNormal(findViewById(R.id.txtLogin), "");
		FontUtil.setFontNormal(findViewById(R.id.txtPassword), "");
		
		FontUtil.setFontNormal(findViewById(R.id.btnLogin));
		FontUtil.setFontNormal(findViewById(R.id.btnReg));
		
		// Both values must be non-empty. When they are stored, the form and the profile request
		// are skipped entirely.
		Timber.d("Do we have already credentials stored? ...");
		// go to next activity if there are credentials
		if(Prefs.getPassword(this).length()>0 && Prefs.getLogin(this).length()>0)
		{
			nextActivityAndFinish(ActivityMain.class);
		}
		else
		{
			// Without credentials, the form replaces the progress bar; loadProfile reverses this
			// while its request runs.
			findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
		}

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The typed values are saved before the request because loadProfile takes no
				// arguments and gets its credentials only through SyncUtils.auth, never from the
				// text fields.
				Prefs.saveLogin(ActivitySplash.this, ((TextView)findViewById(R.id.txtLogin)).getText().toString(), ((TextView)findViewById(R.id.txtPassword)).getText().toString());
				
				loadProfile();
			}
		});
		findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivitySplash.this, ActivityRegister.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.btnFaq).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivitySplash.this, ActivityFaq.class);
				startActivity(intent);
			}
		});
		
		FontUtil.setFontNormal(findViewById(R.id.txtForgot));
		
		TextView textView = (TextView) findViewById(R.id.txtForgot);
		SpannableString content = new SpannableString(getString(R.string.forgot_password_question));
		// The underline span covers the whole text, from 0 to its length, so the label reads like
		// a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textView.setText(content);

		findViewById(R.id.txtForgot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Opens the reset page in whichever app handles ACTION_VIEW for this URL, usually
				// a browser.
				String url = getString(R.string.forgot_password_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		Timber.d("We use the server client id: " + getString(R.string.server_client_id));
		// A blank server client id turns Google sign-in off. The button and its separator text are
		// hidden if present, and googleSignInClient stays null, so signIn must not be reachable in
		// that case.
		if (getString(R.string.server_client_id) == null || getString(R.string.server_client_id).trim().equals(""))
		{
			if (findViewById(R.id.google_sign_in_button) != null)
			{
				findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
				findViewById(R.id.txtOrSignInByMail).setVisibility(View.GONE);
			}
		}
		else
		{
			// Configure sign-in to request the user's ID, email address, and basic
			// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(getString(R.string.server_client_id))
					.requestEmail()
					.build();

			// Because of requestIdToken, the signed-in account carries an ID token for the server
			// client id, and handleSignInResult saves that token through Prefs.
			googleSignInClient = GoogleSignIn.getClient(this, gso);

			findViewById(R.id.google_sign_in_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					signIn();
				}
			});

			// Silent sign-in reuses an earlier Google session without showing any UI. Its result
			// goes through the same handleSignInResult, so a returning Google user reaches
			// loadProfile without tapping the button.
			Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
			// Passing the activity ties the listener to its lifecycle, so the listener is removed
			// when the activity stops.
			task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
					handleSignInResult(task);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only logs who is signed in; nothing here changes state or navigation.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null)
		{
			String personName = account.getDisplayName();
			String personGivenName = account.getGivenName();
			String personFamilyName = account.getFamilyName();
			String personEmail = account.getEmail();
			String personId = account.getId();
			Uri personPhoto = account.getPhotoUrl();
			Timber.d("We have the Google user " + personName + " who has the ID " + personId);
		}
	}

	private void signIn() {
		Intent signInIntent = googleSignInClient.getSignInIntent();
		// The result arrives in onActivityResult under signInRequestCode.
		startActivityForResult(signInIntent, signInRequestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
		if (requestCode == signInRequestCode) {
			// Any other request code is left to the superclass. This one is turned into an account
			// task and handled exactly like the silent sign-in result.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			Timber.d("We handle the signIn result of Google: ...");
			// getResult throws ApiException when sign-in failed, for example when the user
			// cancelled. The catch then only logs, and the form stays as it is.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Timber.d("We have an account: " + account.getGivenName());
			// Signed in successfully, store the token and load the profile.
			Prefs.saveGoogleIdToken(this, account.getIdToken());
			// loadProfile reads its credentials through SyncUtils.auth, so the token has to be
			// stored before this call.
			loadProfile();

		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			e.printStackTrace();
			Timber.w("signInResult:failed code=" + e.getStatusCode());
		}
	}

	private void loadProfile()
	{
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		// Hides the form while the request runs so it cannot be submitted twice. INVISIBLE, unlike
		// GONE, keeps the form's space in the layout.
		findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);
		BelvifenGetRequest r = new BelvifenGetRequest(this, 
				Prefs.URL_GET_PROFILE, 
				SyncUtils.auth(this), 
				new Response.Listener() 
				{
					@Override
					public void onResponse(Object obj)
					{
						// The raw Listener type hands over an Object, and the cast assumes the
						// request delivers the body as a String.
						String response = (String) obj;
						handleProfileResponse(response);
					}

					public void handleProfileResponse(String response) {
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
						// parseProfile decides success from the response text. True continues to
						// the main screen; false brings the form back with a failure dialog.
						if(Prefs.parseProfile(getContext(), response))
						{
							try{
								// Answers may throw if Fabric is not running; the catch only logs,
								// so the login flow continues either way.
								Answers.getInstance().logLogin(new LoginEvent()
										.putMethod("Digits")
										.putSuccess(true));
							}
							catch (Exception x)
							{
								Timber.d("Fabric was not yet initialized!");
							}
							
							// Only for this one application id, a daily learning reminder at 12:00
							// is saved under reprefs and then activated.
							if(BuildConfig.APPLICATION_ID.equals("com.beckpl.cards"))
							{
								SharedPreferences prefs = getSharedPreferences("reprefs", Activity.MODE_PRIVATE);
								SharedPreferences.Editor e = prefs.edit();
				            	e.putString("reminderTime", "12:00");
				            	// commit writes synchronously, so the stored time is already on
				            	// disk when the reminder is activated.
				            	e.commit();
								Prefs.activateLearningReminder(getContext(), "12:00");
							}

							// Go on ...
							nextActivityAndFinish(ActivityMain.class);
						}
						else
						{
							try{
								Answers.getInstance().logLogin(new LoginEvent()
										.putMethod("Digits")
										.putSuccess(false));
							}
							catch (Exception x)
							{
								Timber.d("Fabric was not yet initialized!");
							}
							
							// The progress bar was hidden above, so showing the form again leaves
							// the screen ready for another attempt.
							findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
							DialogUtils.showDialog(ActivitySplash.this.getContext(), R.string.dialog_login_failed);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error)
					{
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
						error.printStackTrace();
						// any server answer other than 401 (unauthorized) is treated as a connection problem
						if(error != null && error.networkResponse != null && error.networkResponse.statusCode != 401)
						{
							// A server answer other than 401 offers a retry. Answering yes calls
							// loadProfile again with the same stored credentials.
							DialogUtils.showYesNoDialog(ActivitySplash.this.getContext(),
									getString(R.string.msg_connection_error_title),
									getString(R.string.msg_connection_error_msg),
									getString(R.string.yes),
									getString(R.string.no),
										new PositiveNegativeListener() {
											
											@Override
											public void itsDone(boolean yes) {
												if(yes)
													loadProfile();
											}
										});
						}
						else
						{
							// Reached for a 401 and for errors with no network response, such as
							// no connection. Clearing the stored login makes the next start show
							// the form instead of skipping to the main screen.
							DialogUtils.showDialog(ActivitySplash.this, R.string.login_failed);
							Prefs.saveLogin(ActivitySplash.this, null, null);
							findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
						}
					}
				}
		);
		RequestManager.getInstance(this).makeRequest(r);
	}

	//LOAD LERNPLAN
	protected void loadLernplan()
	{
		// Unlike loadProfile, this leaves the form as it is, and only the progress bar marks the
		// pending request.
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

		BelvifenGetRequest r	= new BelvifenGetRequest(this,
					Prefs.URL_GET_LERNPLAN,
					SyncUtils.auth(getApplicationContext()),
					new Response.Listener()
						{
							@Override
							public void onResponse(Object obj)
							{
								String response = (String) obj;
								handleLernplanResponse(response);
							}

							public void handleLernplanResponse(String response)
							{
								Gson gson = new GsonBuilder().create();
								// Gson returns null for an empty body. In that case the plan
								// values are not stored and the main screen opens anyway.
								Lernplan lernplan = gson.fromJson(response, Lernplan.class);
								if(lernplan == null)
								{
									nextActivityAndFinish(ActivityMain.class);
									return;
								}
								// Stores each of the plan's four counters as its own preference,
								// keyed by the field name.
								Prefs.setValue(ActivitySplash.this, "daysToWait", lernplan.daysToWait);
								Prefs.setValue(ActivitySplash.this, "numOfAllCardsInPlan", lernplan.numOfAllCardsInPlan);
								Prefs.setValue(ActivitySplash.this, "numOfNextCards", lernplan.numOfNextCards);
								Prefs.setValue(ActivitySplash.this, "numOfNotPlayedCards", lernplan.numOfNotPlayedCards);

								findViewById(R.id.progressBar1).setVisibility(View.GONE);
								nextActivityAndFinish(ActivityMain.class);
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
								error.printStackTrace();
								if(error.networkResponse != null)
								{
									Timber.d(error.networkResponse.toString());
								}
								// 401: unauthorized, nothing more to do here
								if(error.networkResponse != null && error.networkResponse.statusCode == 401)
								{
									// On a 401 the method just returns, with no dialog, and the
									// progress bar stays visible.
									return;
								}
								// Any other failure, including one with no network response,
								// offers a retry; answering yes calls loadLernplan again.
								DialogUtils.showYesNoDialog(ActivitySplash.this.getApplicationContext(),
										getString(R.string.msg_connection_error_title),
										getString(R.string.msg_connection_error_msg),
										getString(R.string.yes),
										getString(R.string.no),
										new PositiveNegativeListener() {

											@Override
											public void itsDone(boolean yes) {
												if(yes)
													loadLernplan();
											}
										});

							}
						}
				);
		RequestManager.getInstance(getApplicationContext()).makeRequest(r);
	}

	@Override
    protected void onPostResume() {
    	// Keeps the soft keyboard hidden each time the activity resumes, even while the login
    	// fields are on screen.
    	getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPostResume();
	}
}
