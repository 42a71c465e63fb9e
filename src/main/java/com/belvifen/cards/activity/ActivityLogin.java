/*
 * Drives the login screen. On create, a background thread shows the intro once per app version. If
 * a login and password, a Google ID token or an authorization is already stored, the activity goes
 * straight to the main screen; otherwise it shows the form. Each login path first saves
 * credentials into AppPrefs and then calls attemptLogin: the form button, Google sign-in
 * (interactive through onActivityResult, or silent), and the demo account request. attemptLogin
 * fetches the profile; a saved profile leads to the main screen, a failure returns to the form.
 * Google sign-in is wired up only when the server_client_id resource is non-empty.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.GsonBuilder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.DemoUser;
import com.belvifen.cards.util.AnimationUtil;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

/**
 * Activity that deals with the login process of the user.
 */
public class ActivityLogin extends BelvifenActivity {
    /**
     * Created first in onCreate, before any login callback can run.
     */
    private FirebaseAnalytics analytics;
    /**
     * Stays null when server_client_id is empty. In that case the sign-in button is hidden and
     * gets no listener, so startGoogleSignIn cannot be reached.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Set only by the demo button and dismissed by either demo callback, which is why both check
     * it for null.
     */
    private AlertDialog progressDialog;

    /**
     * Takes no credentials as arguments: every caller saves them into AppPrefs first. The spinner
     * replaces the form until a callback restores one or the other.
     */
    private void attemptLogin() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);

        String url = AppPrefs.getProfileUrl;

        Timber.d("***** Trying to login on: " + url);

        AuthenticatedStringRequest loginRequest = new AuthenticatedStringRequest(this, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                findViewById(R.id.progressBar1).setVisibility(View.GONE);

                Timber.d("***** Login response: " + result);

                // saveProfile reports whether the response was stored as a profile. Only then does
                // the flow move on to the main screen.
                if (AppPrefs.saveProfile(ActivityLogin.this.asContext(), result)) {

                    try {
                        Bundle params = new Bundle();

                        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
                        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

                    } catch (Exception ex) {
                        Timber.e("Fabric was not yet initialized!");

                    }

                    // This flag lives in the "reprefs" file, separate from the per-version intro
                    // flag in default preferences. It defaults to true, so only the first
                    // successful login sets up the reminder.
                    boolean firstRun = getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean("firstRun", true);
                    Timber.d("Value of first run: " + firstRun);

                    if (firstRun == true) {
                        Timber.d("This is the first run.");
                        AppPrefs.setReminderTime(ActivityLogin.this, "10:00");
                        // The flag and the "10:00" reminder string are written by two separate
                        // edits, in addition to setReminderTime.
                        ActivityLogin.this.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putBoolean("firstRun", false).apply();
                        ActivityLogin.this.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putString("reminderTime", "10:00").apply();
                    } else {
                        Timber.d("This is NOT the first run.");
                    }

                    replaceWith(ActivityMain.class);
                } else {
                    try {
                        Bundle params = new Bundle();
                        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

                    } catch (Exception ex) {
                        Timber.e("Fabric was not yet initialized!");

                    }
                    // The spinner was already hidden at the top of this listener, so showing the
                    // form again is all that is needed before the dialog.
                    findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                    DialogUtils.showDialog((Activity) ActivityLogin.this.asContext(),
                            R.string.dialog_login_failed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);

                try {
                    FirebaseCrashlytics.getInstance().recordException(error);
                } catch (Exception ex) {
                }

                Timber.e(error);

                // A 401 is treated as rejected credentials and clears the stored login. Any other
                // error, including one with no network response at all, offers a retry.
                if (error != null && (error.networkResponse == null || error.networkResponse.statusCode != 401)) {
                    // Yes repeats the whole request with the same stored credentials; no returns
                    // to the form.
                    DialogUtils.showYesNoDialog((Activity) ActivityLogin.this.asContext(),
                            getString(R.string.msg_connection_error_title),
                            getString(R.string.msg_connection_error_msg),
                            getString(R.string.yes),
                            getString(R.string.no),
                            new BooleanCallback() {
                                @Override
                                public void onResult(boolean yes) {
                                    if (yes) {
                                        attemptLogin();
                                    } else {
                                        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } else {
                    DialogUtils.showDialog(ActivityLogin.this, R.string.login_failed);
                    // Clears the saved login and password, so the next start does not skip the
                    // form on them. A stored Google token or authorization is not touched here.
                    AppPrefs.saveLogin(ActivityLogin.this, null, null);
                    findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                }
            }
        });
        ImageLoader.getInstance(this).addAuthenticatedRequest(loginRequest);
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The request code must match the value checked in onActivityResult.
        startActivityForResult(signInIntent, 9000);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            Timber.d("We handle the signIn result of Google: ...");

            // getResult throws ApiException for a failed sign-in. Both silent and interactive
            // results arrive here, so a failed silent attempt is only logged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Timber.d("We have an account: " + account.getGivenName());

            // The token is stored before attemptLogin runs. It also satisfies the
            // stored-credentials check in onCreate on later starts.
            AppPrefs.saveGoogleIdToken(this, account.getIdToken());

            attemptLogin();
        } catch (ApiException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");

            }

            Timber.e(e);
            Timber.e("signInResult:failed code=" + e.getStatusCode());
        }
    }

    protected void createDemoAccount() {
        AuthenticatedStringRequest demoRequest = new AuthenticatedStringRequest(this, AppPrefs.createDemoAccountUrl, new Response.Listener<String>() {
            public void onResponse(String response) {
                // The response is parsed as JSON into the generated user name and password, which
                // are then saved like a form login.
                DemoUser demoUser = new GsonBuilder().create().fromJson(response, DemoUser.class);
                AppPrefs.saveLogin(ActivityLogin.this, demoUser.userName, demoUser.password);

                // Marks the saved login as a demo account in preferences.
                AppPrefs.putBooleanPref(ActivityLogin.this, "is_demo_account", true);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                attemptLogin();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                HtmlUtils.showToast(getString(R.string.error), ActivityLogin.this);
            }
        });
        // Queued through the application context's ImageLoader, unlike the other requests here.
        ImageLoader.getInstance(getApplicationContext()).addAuthenticatedRequest(demoRequest);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9000) {
            // Any result code is passed on; a cancelled sign-in surfaces as an ApiException in
            // handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(this);

        Timber.d("Create Splash.");
        // The version name becomes part of the preference key, so each new version shows the intro
        // once. Example: version "2.1" checks "firstBelvifenStart_2.1". If the lookup fails, the
        // suffix is empty.
        Thread t = new Thread(new Runnable() {
            public void run() {
                SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityLogin.this.getBaseContext());
                String thisVersion = "";
                try {
                    thisVersion = ActivityLogin.this.getPackageManager().getPackageInfo(ActivityLogin.this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e5) {
                    Timber.d(e5.getStackTrace().toString());
                }
                boolean isAppFirstRun = appSharedPreferences.getBoolean("firstBelvifenStart_" + thisVersion, true);
                Timber.d("Is this the first Start? Asked from Splash.");
                if (isAppFirstRun) {
                    Timber.d("Yes.");
                    Intent intent = new Intent(ActivityLogin.this, ActivityIntro.class);
                    // This runs alongside the rest of onCreate, which may already have sent the
                    // user to the main screen.
                    ActivityLogin.this.startActivity(intent);
                    SharedPreferences.Editor editor = appSharedPreferences.edit();
                    // The flag is cleared only after the intro has been started.
                    editor.putBoolean("firstBelvifenStart_" + thisVersion, false);
                    editor.apply();
                } else {
                    Timber.d("No.");
                }
            }
        });
        Timber.d("We start the thread ...");
        t.start();
        Timber.d("Thread is started ...");

        // Set before super.onCreate and setContentView, because a theme must be in place before
        // views are inflated.
        ThemeHelper.applyNoActionBarTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        AnimationUtil.fadeInSlow(this, findViewById(R.id.imageView1), 0);

        TypefaceHelper.setHtml(findViewById(R.id.txtLogin), AppPrefs.getLogin(this));
        TypefaceHelper.setHtml(findViewById(R.id.txtPassword), AppPrefs.getPassword(this));

        // Overwrites the stored values set just above, so the form always opens with empty fields.
        TypefaceHelper.setHtml(findViewById(R.id.txtLogin), "");
        TypefaceHelper.setHtml(findViewById(R.id.txtPassword), "");
        TypefaceHelper.setRegularFont(findViewById(R.id.btnLogin));
        TypefaceHelper.setRegularFont(findViewById(R.id.btnReg));

        Timber.d("We use the server client id: " + getString(R.string.server_client_id));

        // With no client id, the Google button and the "or sign in by mail" text are hidden
        // instead.
        if (getString(R.string.server_client_id) != null && !getString(R.string.server_client_id).trim().equals("")) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build();

            googleSignInClient = GoogleSignIn.getClient(this, gso);
            if (findViewById(R.id.google_sign_in_button) != null) {
                findViewById(R.id.google_sign_in_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startGoogleSignIn();
                    }
                });
            }

            // Attempted on every create. A success follows the same path as the button: the token
            // is saved, then attemptLogin runs.
            googleSignInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            Timber.d("***** We have a silent sign in with Google.");
                            handleSignInResult(task);
                        }
                    });
        } else {
            if (findViewById(R.id.google_sign_in_button) != null) {
                findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
                findViewById(R.id.txtOrSignInByMail).setVisibility(View.GONE);
            }
        }

        Timber.d("Do we have already credentials stored? ...");
        // && binds tighter than ||, so this means both login and password are non-empty, or a
        // Google token exists, or an authorization exists. Example: login "x" with an empty
        // password and no token or authorization shows the form.
        if (AppPrefs.getPassword(this).length() > 0 && AppPrefs.getLogin(this).length() > 0
                || AppPrefs.getGoogleIdToken(this) != null || AppPrefs.getAuthorization(this) != null) {
            replaceWith(ActivityMain.class);
        } else {
            findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar1).setVisibility(View.GONE);

        }

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whatever is typed, even empty text, is saved before the attempt, replacing the
                // stored login.
                AppPrefs.saveLogin(ActivityLogin.this, ((TextView) ActivityLogin.this.findViewById(R.id.txtLogin)).getText().toString(),
                        ((TextView) ActivityLogin.this.findViewById(R.id.txtPassword)).getText().toString());
                ActivityLogin.this.attemptLogin();
            }
        });

        if (findViewById(R.id.btnRegDemo) != null) {
            findViewById(R.id.btnRegDemo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
                    builder.setMessage("Demo-Zugang wird erstellt...").setCancelable(false);
                    // Not cancellable, so it stays on screen until a demo callback dismisses it.
                    progressDialog = builder.create();
                    progressDialog.show();
                    ActivityLogin.this.createDemoAccount();
                }
            });
        }

        findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityLogin.this.startActivity(new Intent(ActivityLogin.this, ActivityRegister.class));
            }
        });

        if (findViewById(R.id.btnFaq) != null) {
            findViewById(R.id.btnFaq).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityLogin.this.startActivity(new Intent(ActivityLogin.this, ActivityFaq.class));
                }
            });
        }
        TypefaceHelper.setRegularFont(findViewById(R.id.txtForgot));

        TextView textView = (TextView) findViewById(R.id.txtForgot);
        SpannableString spanString = new SpannableString(getString(R.string.forgot_password_question));
        // The underline spans the whole text, making the label look like a link.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        textView.setText(spanString);

        findViewById(R.id.txtForgot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String helpUrl = ActivityLogin.this.getString(R.string.forgot_password_url);
                // This is the standard view action, so the URL from resources opens in whatever
                // app handles it.
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse(helpUrl));
                ActivityLogin.this.startActivity(i);
            }
        });
    }

    protected void onPostResume() {
        getWindow().setSoftInputMode(3);
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only logs the cached Google account; it plays no part in the login flow.
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);

        if (acct != null) {
            String personName = acct.getDisplayName();
            String personGivenName = acct.getGivenName();
            String personFamilyName = acct.getFamilyName();
            String personEmail = acct.getEmail();
            String personId = acct.getId();
            Uri personPhoto = acct.getPhotoUrl();

            Timber.d("We have the Google user " + personName + " who has the ID " + personId);
        }
    }
}
