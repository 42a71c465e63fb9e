/*
 * Keeps the app's local account state in one private SharedPreferences file and wraps the server
 * calls that go with it. Login data, tokens, the user profile as raw JSON and assorted flags all
 * live under the keys below, and every profile read re-parses that JSON and pushes the result into
 * Session. A settings change goes to the stored profile and to the server together. Logout tears
 * everything down in a fixed order before returning to the login screen. It also registers the
 * sync account, schedules the daily learning reminder and builds every endpoint URL from one base
 * chosen by SDK level.
 */
package com.belvifen.cards.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.http.requests.BelvifenPutRequest;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FileHelper;
import com.belvifen.cards.util.SyncUtils;
import com.belvifen.cards.util.TXTUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

/**
 * Only static members, so the class holds no instance state; all state lives in the preferences
 * file named by PREFS, the Session singleton and system services.
 */
public class Prefs {
	
	/**
	 * Name of the single preferences file every accessor uses. The helpers further down that spell
	 * out the literal "reprefs" open the same file. clearSharedPrefs wipes it wholesale, so any
	 * key stored here is lost on logout.
	 */
	public final static String PREFS = "reprefs";
	public final static String PREF_KEY_CLIENT_ID = "clientid";
	/**
	 * The password is kept only until an authorization or a Google ID token is saved, because
	 * saveAuthorization and saveGoogleIdToken both remove it.
	 */
	public final static String PREF_KEY_PASSWORD = "password";
	public final static String PREF_KEY_AUTHORIZATION = "authorization";
	public final static String PREF_KEY_LOGIN = "login";
	public final static String PREF_KEY_PROFILE = "profile";
	public final static String PREF_KEY_LAST_ASKED_FOR_RATING = "lastAskedForRating";
	public final static String PREF_NUM_OF_INACTIVE_CARDBOXES = "numOfInactiveCardboxes";
	public final static String PREF_KEY_SHOW_ANSWER_INPUT = "showAnswerInput";
	public final static String PREF_KEY_GROUP_CARDS_BY_CARDSETS = "groupCardsByCardsets";
	public final static String PREF_KEY_ENFORCE_FONT_SIZE = "enforceFontSize";
	public final static String PREF_KEY_SHOW_STUDY_POINTS_EXPLANATION = "showStudyPointsExplanation";
	public final static String PREF_KEY_DOWNGRADE_ONE_LEVEL = "downgradeOneLevel";
	public final static String PREF_KEY_DEACTIVATE_CARD_FROM_LEVEL = "deactivateCardFromLevel";
	public static final String PREF_KEY_INCREASE_STUDY_LEVEL_ALWAYS = "increaseStudyLevelAlways";
	public static final String PREF_KEY_FIREBASE_TOKEN = "firebaseToken";
	public static final String PREF_KEY_GOOGLE_ID_TOKEN = "googleIdToken";
	public static final String PREF_KEY_GOOGLE_ID_TOKEN_TIMESTAMP = "googleIdTokenTimestamp";

	/**
	 * Computed once while the class initializes, so the base chosen by SDK level, and every URL
	 * built from it, stays fixed for the life of the process. Constants ending in a slash expect
	 * the caller to append an id or path segment.
	 */
	public static final String API_PREFIX = getApiPrefix();
	public static final String URL_GET_PROFILE = API_PREFIX + "getprofile";
	public static final String URL_PUT_PROFILE = API_PREFIX + "putprofile";
	public static final String URL_REGISTER = API_PREFIX + "register";
	public static final String URL_SAVE_SETTING = API_PREFIX + "savesetting";
	public static final String URL_RESET_STATS = API_PREFIX + "resetstats";
	public static final String URL_DELETE_USER = API_PREFIX + "deleteuser";
	public static final String URL_NEWSFEED = API_PREFIX + "newsfeed";
	public static final String URL_GET_LERNPLAN = API_PREFIX + "learningplan";
	public static final String URL_SYNC = API_PREFIX + "changesbothsides";
	public static final String URL_GET_STATISTICS = API_PREFIX + "getstatistics";
	public static final String URL_GET_INACTIVE_CARDBOXES = API_PREFIX + "inactivecardboxes";
	public static final String URL_HISTORY = API_PREFIX + "history";
	public static final String URL_CARDBOX = API_PREFIX + "cardbox/";
	public static final String URL_INVITE = API_PREFIX + "invite";
	public static final String URL_FIND_FRIENDS = API_PREFIX + "finduser";
	public static final String URL_FRIENDSHIP_REQUEST = API_PREFIX + "requestfriendship";
	public static final String URL_FRIENDSHIP_CANCEL = API_PREFIX + "cancelfriendship";
	public static final String URL_FRIENDS = API_PREFIX + "friends";
	public static final String URL_COLEARNERS = API_PREFIX + "colearners/";
    public static final String URL_RANKING = API_PREFIX + "ranking";
	public static final String URL_NOTIFICATIONS = API_PREFIX + "getnotifications";
	public static final String URL_DISMISS_NOTIFICATION = API_PREFIX + "dismissnotification/";
	public static final String URL_ACCEPT_FRIENDSHIP = API_PREFIX + "acceptfriendship/";
	public static final String URL_DENY_FRIENDSHIP = API_PREFIX + "denyfriendship/";
	public static final String URL_GRANT_USE_OF_CARDBOX = API_PREFIX + "allowuseofcardbox/";
	public static final String URL_DENY_USE_OF_CARDBOX = API_PREFIX + "denyuseofcardbox/";
	public static final String URL_ACCEPT_SHARED_CARDBOX = API_PREFIX + "acceptsharedcardbox/";
	public static final String URL_DENY_SHARED_CARDBOX = API_PREFIX + "denysharedcardbox/";
	public static final String URL_ACCEPT_COURSE_INVITATION = API_PREFIX + "joincourse/";
	public static final String URL_GRANT_COURSE_APPLICATION = API_PREFIX + "grantcourseapplication/";
	public static final String URL_SHOP_CONTENT = API_PREFIX + "shopcontent";
	public static final String URL_BUY_CARDBOX = API_PREFIX + "orderFromPlayStore";
	public static final String URL_COPY_CARDBOX = API_PREFIX + "copybox/";
	public static final String URL_CREATE_CARD = API_PREFIX + "createcard/";
	public static final String URL_CREATE_BOX = API_PREFIX + "createbox";
	public static final String URL_CREATE_BOX_LIMIT = API_PREFIX + "createboxlimit";
    public static final String URL_CREATE_CATEGORY = API_PREFIX + "createcategory/";
    public static final String URL_CREATE_FOLDER = API_PREFIX + "createfolder";
    public static final String URL_UPDATE_FOLDER = API_PREFIX + "updatefolder";
    public static final String URL_DELETE_FOLDER = API_PREFIX + "deletefolder";
    public static final String URL_DELETE_CARD = API_PREFIX + "deletecard/";
	public static final String URL_ACTIVATE_CARDBOX = API_PREFIX + "activatebox/";
	public static final String URL_DEACTIVATE_CARDBOX = API_PREFIX + "deactivatebox/";
	public static final String URL_GET_ACCESS_LINK = API_PREFIX + "accesslink/";
	public static final String URL_DELETE_TOKEN = API_PREFIX + "deletetoken";
	public static final String URL_UPLOAD = API_PREFIX + "upload";


	public static final String URL_LEGALIS = "https://www.quiz-partner.example/legalis";

	/**
	 * Pattern used both by the Gson instances below for Date fields and for parsing the profile's
	 * pro_till string.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Pro status needs a stored profile whose pro_till parses as yyyy-MM-dd and lies after the
	 * current instant. A missing profile or an unparsable value gives false.
	 */
	public static boolean isProUser(Context context) {
		UserProfile profile = Prefs.getProfile(context);
		SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (profile == null) {
			return false;
		}
		Date proTill;
		try {
			// The parsed date is midnight at the start of that day, so the check already fails on
			// the pro_till day itself: pro_till equal to today's date gives 00:00 today, which is
			// not after now.
			proTill = sqlDateFormat.parse(profile.pro_till);
		} catch (ParseException e) {
			return false;
		}
		Date today = new Date();
		
		return proTill.after(today);
	}

	/**
	 * Only an explicit night setting counts; undefined or any other masked value falls through to
	 * false.
	 */
	public static boolean nightModeIsOn () {
		// uiMode packs several fields into one int, and masking with UI_MODE_NIGHT_MASK keeps only
		// the night bits for the switch.
		int nightModeFlags =
				BelvifenApplication.getContext().getResources().getConfiguration().uiMode &
						Configuration.UI_MODE_NIGHT_MASK;
		switch (nightModeFlags) {
			case Configuration.UI_MODE_NIGHT_YES:
				return true;

			case Configuration.UI_MODE_NIGHT_NO:
				return false;
			default:
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				return false;
		}
	}

	/**
	 * Teardown runs from the server side inward. It deletes the server token and the Firebase ID,
	 * then handles the reminder, the account and the credentials, then the whole prefs file, the
	 * files and the database, then signs out of Google and restarts at login. The activity is
	 * finished at the end, so callers should not use it afterwards.
	 */
	public static void logout(final Activity activity) {

		//delete authorization
		if (getAuthorization(activity) != null && !getAuthorization(activity).equals("")) {
			// The token value is copied into the request body here, before removeAuthorization and
			// clearSharedPrefs wipe it further down. Both listeners ignore the outcome, so a
			// failed server call doesn't stop logout.
			JsonObject data = new JsonObject();
			data.addProperty("token", getAuthorization(activity));
			BelvifenPutRequest request = new BelvifenPutRequest(activity, data, Prefs.URL_DELETE_TOKEN, new Response.Listener<String>(){

				@Override
				public void onResponse(String response) {
				}
			},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});
			RequestManager.getInstance(activity).makeRequest(request);
		}
		//delete firebase token
		try {
			// deleteInstanceId does blocking network I/O. If it throws, the two local token calls
			// are skipped, but clearSharedPrefs below removes that key anyway.
			FirebaseInstanceId.getInstance().deleteInstanceId();
			setFirebaseToken("", activity);
			deleteFirebaseToken(activity);
		} catch (IOException e) {
			Timber.e("Could not delete Firebase ID.");
		}



		//disable learning reminder
		ComponentName receiver = new ComponentName(activity, LearningReminderReceiver.class);
		PackageManager pm = activity.getPackageManager();
		// Turns the reminder receiver component off so its broadcasts aren't delivered;
		// DONT_KILL_APP keeps the running process alive while the change applies.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		//delete accounts
		SyncUtils.DeleteSyncAccount(activity);
		// Credential keys are blanked one by one first. saveGoogleIdToken also writes a fresh
		// timestamp, which clearSharedPrefs removes again shortly after.
		Prefs.removeAuthorization(activity);
		Prefs.saveLogin(activity, "", "");
		Prefs.saveGoogleIdToken(activity, "");

		//delete SharedPrefs
		Prefs.clearSharedPrefs(activity);
		//clear files
		FileHelper.clearFiles();
		//clear database
		DBHelper.getInstance(activity).deleteAllData();
		//sign out from Google
		if ((activity.getString(R.string.server_client_id) != null) && !activity.getString(R.string.server_client_id).equals("")) {
			// The client is built with the server client id from resources, and sign-out runs only
			// when that resource is non-empty. The completion listener is bound to the activity
			// and ignores the result.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(activity.getString(R.string.server_client_id))
					.requestEmail()
					.build();
			GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
			mGoogleSignInClient.signOut()
					.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {

						}
					});
		}
		//go back to activity login
		Intent intent2 = new Intent(activity, ActivityLogin.class);
		// CLEAR_TASK together with NEW_TASK drops every activity in the current task, so back
		// navigation cannot return to screens of the logged-out user.
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent2);
		activity.finish();
	}

	/**
	 * Returns false only for malformed JSON. The raw string, not a re-serialized copy, is what
	 * gets stored, so later getProfile calls see the server's exact text.
	 */
	public static boolean parseProfile(Context context, String profileString) {
		UserProfile profile;
		
		try {
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();	
			profile = gson.fromJson(profileString , UserProfile.class);
			
			
			//save username
			if ((profile.userName != null) && !profile.userName.equals("")) {
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_LOGIN, profile.userName).commit();
			}
			
			//save profile
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_PROFILE, profileString).commit();
			
			// Session gets the parsed object right away, so in-memory readers match storage
			// without another parse.
			Session.getInstance().setUserProfile(profile);
			
			//show messages
			if (profile.messages.size() > 0) {
				for (int i=0; i < profile.messages.size(); i++) {
					DialogUtils.showDialog(context, profile.messages.get(i));
				}
			}
		} catch (JsonSyntaxException e) {
			Timber.e("Could not parse the JSON profile String!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * The account name is the stored login in lower case. addAccountExplicitly returns false when
	 * the account already exists, so sync settings are applied only on first creation. Both
	 * authorities get automatic sync plus a periodic sync every 3600 seconds, that is hourly.
	 */
	public static Account createAccount(Context context) {
		// Create account, if needed
		Account account = new Account(getLogin(context).toLowerCase(), "com.belvifen.cards.sync");
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		if (accountManager.addAccountExplicitly(account, null, null)) {
			ContentResolver.setIsSyncable(account, "com.belvifen.karteikarten.sync.cards", 1);
			ContentResolver.setSyncAutomatically(account, "com.belvifen.karteikarten.sync.cards", true);
			ContentResolver.addPeriodicSync(account, "com.belvifen.karteikarten.sync.cards", new Bundle(), 3600);


			ContentResolver.setIsSyncable(account, "com.belvifen.karteikarten.sync.favorites", 1);
			ContentResolver.setSyncAutomatically(account, "com.belvifen.karteikarten.sync.favorites", true);
			ContentResolver.addPeriodicSync(account, "com.belvifen.karteikarten.sync.favorites", new Bundle(), 3600);
		}
		return account;
	}
	
	/**
	 * Two separate commits; each is written synchronously before the next line runs.
	 */
	public static void saveLogin(Context context, String login, String password) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_LOGIN, login).commit();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_PASSWORD, password).commit();
	}
	
	/**
	 * The old key is removed before the new value is written, and then the password is dropped, so
	 * once a token is held the plain password no longer stays in storage.
	 */
	public static void saveAuthorization(Context context, String authString) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY_AUTHORIZATION).commit();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_AUTHORIZATION, authString).commit();
		removePassword(context);
	}

	/**
	 * Stores the token together with a timestamp from TXTUtil and removes the password, as
	 * saveAuthorization does. Passing an empty string, as logout does, still writes a new
	 * timestamp.
	 */
	public static void saveGoogleIdToken(Context context, String idToken) {
		int timestamp = TXTUtil.generateUnixTimeStamp();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_GOOGLE_ID_TOKEN, idToken).commit();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_GOOGLE_ID_TOKEN_TIMESTAMP, timestamp).commit();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY_PASSWORD).commit();
	}

	public static void saveGoogleIdTokenTimestamp(Context context, int timestamp) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_GOOGLE_ID_TOKEN_TIMESTAMP, timestamp).commit();
	}
	
	public static void removePassword(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY_PASSWORD).commit();
	}
	
	public static void removeAuthorization(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY_AUTHORIZATION).commit();
	}
	
	public static void deleteFirebaseToken(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_KEY_FIREBASE_TOKEN).commit();
	}
	/**
	 * Takes the value first and the context second, unlike most setters here.
	 */
	public static void setFirebaseToken(String s, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_FIREBASE_TOKEN, s).commit();
	}

	/**
	 * Missing values fall back differently: login and password give "", authorization and both
	 * tokens give null, and the token timestamp gives 0, so callers must check for the matching
	 * sentinel.
	 */
	public static String getLogin(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_LOGIN, "");
	}
	
	public static String getPassword(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_PASSWORD, "");
	}
	
	public static String getAuthorization(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_AUTHORIZATION, null);
	}

	public static String getGoogleIdToken(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_GOOGLE_ID_TOKEN, null);
	}

	public static int getGoogleIdTokenTimestamp(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_KEY_GOOGLE_ID_TOKEN_TIMESTAMP, 0);
	}

	public static String getFirebaseToken(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_FIREBASE_TOKEN, null);
	}

	/**
	 * Strips the "api/v5/" segment, so the result is the server root with its trailing slash, for
	 * pages outside the API.
	 */
	public static String getApplicationPrefix() {
		return Prefs.getApiPrefix().replace("api/v5/", "");
	}
	/**
	 * Returns the API base URL, depending on the SDK version.
	 */
	public static String getApiPrefix() {
		// Devices below API level 18 get the first base and all others the second. Both bases end
		// in the same api/v5 path, so getApplicationPrefix works on either.
		if (Build.VERSION.SDK_INT < 18) {
			return "https://www.learning-one.example/api/v5/";
		}
		return "https://www.learning-two.example/api/v5/";
	}

	/**
	 * Depends on a stored profile, and getProfile returns null until one has been saved.
	 */
	public static long getUserId(Context context) {
		return getProfile(context).userId;
	}
	/**
	 * Parses the stored JSON on every call and, as a side effect, replaces Session's profile with
	 * that fresh copy, so every caller pays for a Gson parse. A null context or no stored profile
	 * gives null.
	 */
	public static UserProfile getProfile(Context context) {
		if (context == null) {
			Timber.d(Prefs.class.getName(), "*** Context was null!!!");
			return null;
		} else {
			if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) == null) {
				Timber.d(Prefs.class.getName(), "*** SharedPreferences was null!!!");
				return null;
			} else {
				String profileString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_PROFILE, null);
				Timber.d("*** Saved user profile is: " + profileString);
				if (profileString != null) {
					UserProfile profile;
					Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();	
					profile = gson.fromJson(profileString , UserProfile.class);
					Session.getInstance().setUserProfile(profile);
					return profile;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Returns the pro end date reformatted for display. For locale de_DE the yyyy-MM-dd value is
	 * rewritten as dd.MM.yyyy; elsewhere it keeps yyyy-MM-dd. The literal "0000-00-00" marks no
	 * pro period and is returned unchanged, and it is also returned when parsing fails.
	 */
	public static String getProLimit(Context context) {
		UserProfile profile = getProfile(context);
		Timber.d(Prefs.class.getName(), "Default locale is: " + Locale.getDefault().toString());
		String format;
		String sqlTill = "0000-00-00";
		// Matches the exact locale string, so de_AT or plain de keep the ISO form.
		if (Locale.getDefault().toString().equals("de_DE")) {
			format = "dd.MM.yyyy";
		} else {
			format = DATE_FORMAT;
		}
		if (!profile.pro_till.equals("0000-00-00")) {
			SimpleDateFormat parseSDF = new SimpleDateFormat(DATE_FORMAT);
			Date date = null;
			try {
				date = parseSDF.parse(profile.pro_till);
				SimpleDateFormat sqlSDF = new SimpleDateFormat(format);
				sqlTill = sqlSDF.format(date);
			} catch (ParseException e) {
				date = null;
			}
		}
		return sqlTill; 
	}
	
	/**
	 * The id is created once and then persisted: the app's uid, a random long and the current
	 * milliseconds are joined as decimal text. For example, uid 10123, random -42 and time 1000
	 * give "10123-421000". clearSharedPrefs removes the id, so a new one is made after logout.
	 */
	public static String getClientID(Context context){
		String id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_CLIENT_ID, null);
		if (id == null) {
			id = context.getApplicationInfo().uid + Long.toString(new Random().nextLong()) + System.currentTimeMillis();
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_CLIENT_ID, id).commit();
		}
		return id;
	}
	
	/**
	 * Checks only the active network. With no active network both this and isConnected3G return
	 * false, and at most one of them can be true at a time.
	 */
	public static boolean isConnectedWiFi(Context c) {
		ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();

		if (mWifi == null) {
			return false;
		}

		return mWifi.getType() == ConnectivityManager.TYPE_WIFI;

	}

	public static boolean isConnected3G(Context c) {
		ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();

		if (mWifi == null) {
			return false;
		}

		return mWifi.getType() == ConnectivityManager.TYPE_MOBILE;

	}
	/**
	 * The same file as PREFS, spelled as a literal.
	 */
	public static String getPreference (Context c, String key, String defaultValue) {
		String value = c.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString(key, defaultValue);
		return value;
	}

	public static void setPreference (Context c, String key, String value) {
		c.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	public static void setShowAnswerInput(boolean showAnswerInput, Context context) {
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean("showAnswerInput", showAnswerInput).commit();
	}

	public static boolean getShowAnswerInput(Context context) {
		// Answer input defaults to off for packages whose name starts with this prefix and to on
		// otherwise; a value stored by setShowAnswerInput wins in both cases.
		if (context.getPackageName().startsWith("com.schluetersche")) {
			return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("showAnswerInput", false);
		} else {
			return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("showAnswerInput", true);
		}
	}

	/**
	 * Stored as a string with default "16"; callers parse it themselves.
	 */
	public static String getViewFontSize(Context context) {
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("fontSize", "16");
	}
	public static void setViewFontSize(String size, Context context) {
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("fontSize", size).commit();
	}

	public static boolean getGroupCardsByCardsets(Context context) {
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("groupCardsByCardsets", true);
	}

	public static boolean getEnforceFontSize(Context context) {
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("enforceFontSize", false);
	}
	
	/**
	 * Defaults to false, so sync may use any network until true has been stored.
	 */
	public static boolean syncWiFiOnly(Context c) {
		boolean syncWiFiOnly =  c.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("syncWiFiOnly", false);
		Timber.d(Prefs.class.getName(), "sync over wifi only: " + syncWiFiOnly);
		return syncWiFiOnly;
	}

	/**
	 * Reads the last-modified time of the installed APK for the fixed package name and converts
	 * milliseconds to seconds by integer division; for example, 12345678 ms gives 12345. If that
	 * package isn't found, it returns 0.
	 */
	public static long getInstallTime (Context context) {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.belvifen.cards", 0);
			String appFile = applicationInfo.sourceDir;
			return new File(appFile).lastModified()/1000 ;
		} catch (PackageManager.NameNotFoundException e) {
			try{
				// Crashlytics may throw before it is set up, so that failure is swallowed and only
				// logged.
				Crashlytics.logException(e);
			} catch (Exception ce) {
				Timber.e("Fabric was not yet initialized!");
			}
			return 0;
		}
	}

	/**
	 * Every click issues a fresh GET. The caller is responsible for showing progressView, which
	 * the callbacks hide again.
	 */
	public static void addSimpleOnclickRequest (View btn, final View progressView, final Context context, final String url) {
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSimpleGetRequest (context, url, progressView);
			}
		});
	}

	/**
	 * The response body is treated as HTML and shown as a toast of its plain text; on error the
	 * localized message is shown instead. progressView may be null and is hidden on both paths.
	 */
	public static void doSimpleGetRequest(final Context context, String url, final View progressView) {
		BelvifenGetRequest request = new BelvifenGetRequest(context, url, new Response.Listener<String>(){
  		  
			@Override
			public void onResponse(String response) {
				TXTUtil.belvifenToast(TXTUtil.fromHtml(response).toString(), context);
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
			}
		},
		new Response.ErrorListener() {
			  @Override
			  public void onErrorResponse(VolleyError error) {
				  TXTUtil.belvifenToast(error.getLocalizedMessage(), context);
				  if (progressView != null) {
					  progressView.setVisibility(View.GONE);
				  }
			  }
		  });
		RequestManager.getInstance(context).makeRequest(request);
	}

	/**
	 * Asking for a refresh first clears the checksum flag, so checksum comparison stays off until
	 * something sets it again. Passing false leaves that flag alone.
	 */
	public static void setNeedsRefresh (Context c, boolean refresh) {
		if (refresh) {
			setMakesSenseToCompareChecksums(c, false);
		}
		setValue(c, "needsRefresh", refresh);
	}

	/**
	 * Both flags read false when they have never been written.
	 */
	public static boolean getNeedsRefresh (Context c) {
		return getBooleanValue(c, "needsRefresh");
	}

	public static boolean getMakesSenseToCompareChecksums (Context c) {
		return getBooleanValue(c, "makesSenseToCompareChecksums");
	}

	public static void setMakesSenseToCompareChecksums (Context c, boolean makesSense) {
		setValue(c, "makesSenseToCompareChecksums", makesSense);
	}

	/**
	 * The Boolean, Integer and Long overloads unbox the default. SharedPreferences throws
	 * ClassCastException when a key was stored under another type, so each key must keep one type.
	 */
	public static Boolean getPreference (Context c, String key, Boolean defaultValue) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void setPreference (Context c, String key, Boolean value) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	/**
	 * The same write as setPreference(Context, String, Boolean), but taking a primitive.
	 */
	public static void setValue (Context c, String key, boolean value) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static Integer getPreference (Context c, String key, Integer defaultValue) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static void setPreference (Context c, String key, Integer value) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}


	public static Long getPreference (Context c, String key, Long defaultValue) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	public static void setPreference (Context c, String key, Long value) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	public static boolean getBooleanValue (Context c, String key) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
	}
	
	/**
	 * Pairs with getLongValue, which reads 0 when the key has never been written.
	 */
	public static void setValue (Context c, String key, long value) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	
	public static long getLongValue (Context c, String key) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L);
	}
	
	/**
	 * Removes every key in the file, including the client id, credentials, profile and all flags.
	 */
	public static void clearSharedPrefs (Context c) {
		c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Expects time as "HH:mm" or the literal "--". The receiver is enabled first, so for "--" it
	 * is turned on and then off again by disableLearningReminder.
	 */
	public static void activateLearningReminder (Context context, String time) {
		
		Timber.d("Activating reminder for " + time);

		ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);

		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		
		if (!time.equals("--")) {
			// A value without a colon or with non-digits throws from the array index or parseInt,
			// and nothing in this method catches it.
			String[] split = time.split(":");
			Integer hourOfDay = Integer.parseInt(split[0]);
			Integer minute = Integer.parseInt(split[1]);
			// The calendar starts on today's date and moves to the next day when that time has
			// already passed, so the first trigger time is never in the past.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			// For example, "07:30" set at 09:00 gives 07:30 today, which is before now, so the
			// alarm moves to 07:30 tomorrow; set at 06:00, it fires today.
			if (calendar.before(Calendar.getInstance())) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			Intent intent = new Intent(context, LearningReminderReceiver.class);
    		// Request code 0 with FLAG_UPDATE_CURRENT maps every call to the same PendingIntent,
    		// so a new time replaces the previous alarm instead of adding a second one.
    		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The interval is 1000*60*60*24 = 86,400,000 ms, one day. setInexactRepeating lets the
			// system shift delivery to batch alarms.
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000 * 60 * 60 * 24,
					pending);			
		} else {
			disableLearningReminder(context);
		}
	}

	/**
	 * Builds a PendingIntent with the same receiver class and request code 0, which matches the
	 * one activateLearningReminder registered, so cancel removes that alarm; the receiver is then
	 * disabled too.
	 */
	public static void disableLearningReminder (Context context) {
		Timber.d(Prefs.class.toString(), "Deactivating reminder.");
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, LearningReminderReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
        
        ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Picks an account of type "com.belvifen.cards.sync", the type createAccount uses. With
	 * several matches the last one listed wins, and with none a new account is created. Any
	 * exception is logged and the method returns whatever it had, which may be null, so callers
	 * must check.
	 */
	public static Account getAccount (Context context) {
		Account account = null;
		try {
			AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

			Account[] accounts = null;
			if (accountManager != null) {
				accounts = accountManager.getAccounts();
				Timber.d("***** Found " + accounts.length + " accounts in Android.");
				for (Account belvifenAccount : accounts) {
					Timber.d("***** Account: " + belvifenAccount.name + " of type: " + belvifenAccount.type );
					if (belvifenAccount.type.intern().equals("com.belvifen.cards.sync")) {
						account = belvifenAccount;
					}
				}
			}

			if (account == null) {
				account = createAccount(context);
			}
		} catch (Exception e) {
			Timber.e(e);
			try {
				Crashlytics.logException(e);
			} catch (Exception ce) {
				Timber.e("Fabric was not yet initialized!");
			}

			Timber.d("Account is empty for login: " + getLogin(context));
		}
		return account;
	}


	/**
	 * The three putProfile helpers each send a one-key JSON object to putprofile and only log the
	 * result. Nothing is retried, and the local profile is not touched on failure.
	 */
	private static void putProfileBoolean (Context context, String key, boolean value) {
		JsonObject data = new JsonObject();
		data.addProperty(key, value);
		BelvifenPutRequest request = new BelvifenPutRequest(context, data, Prefs.URL_PUT_PROFILE, new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				Timber.d("Setting successfully synced.");
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Timber.d("Error in answer from putprofile.");
				Timber.d(error.getMessage());
			}
		});
		RequestManager.getInstance(context).makeRequest(request);
	}
	private static void putProfileInt (Context context, String key, int value) {
		JsonObject data = new JsonObject();
		data.addProperty(key, value);
		BelvifenPutRequest request = new BelvifenPutRequest(context, data, Prefs.URL_PUT_PROFILE, new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Timber.d("Setting successfully synced.");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Timber.d("Error in answer from putprofile.");
						Timber.d(error.getMessage());
					}
				});
		RequestManager.getInstance(context).makeRequest(request);
	}
	private static void putProfileString (Context context, String key, String value) {
		JsonObject data = new JsonObject();
		data.addProperty(key, value);
		BelvifenPutRequest request = new BelvifenPutRequest(context, data, Prefs.URL_PUT_PROFILE, new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Timber.d("Setting successfully synced.");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Timber.d("Error in answer from putprofile.");
						Timber.d(error.getMessage());
					}
				});
		RequestManager.getInstance(context).makeRequest(request);
	}

	/**
	 * Updates the stored profile by reflection: the field named key on UserProfile is set to
	 * value, the profile is written back as JSON, and the change is sent to the server. The key
	 * must name a field declared on UserProfile itself. If no such field exists, the local profile
	 * is rewritten unchanged but the server call still happens. Returns true whenever it returns.
	 */
	public static boolean saveSetting (Context context, String key, String value) {
		Timber.d("*** Saving value " + value + " for key " + key);
		String profileString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_PROFILE, null);
		if (profileString != null) {
			UserProfile profile;
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
			profile = gson.fromJson(profileString, UserProfile.class);
			Class clazz = profile.getClass();
			if (clazz == null) {
			} else {
				try {
					Timber.d(Prefs.class.getName(), "Gettings field " + key + " of class " + clazz.getName());
					// getDeclaredField finds only fields declared directly on the class, and
					// setAccessible lets private fields be written.
					Field field = clazz.getDeclaredField(key);
					field.setAccessible(true);
					// A type mismatch, such as a String for an int field, throws
					// IllegalArgumentException, which lands in the generic catch and is rethrown
					// as IllegalStateException.
					field.set(profile, value);
				} catch (NoSuchFieldException nsfe) {
					clazz = clazz.getSuperclass();
				} catch (Exception e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ce) {
						Timber.e("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}
			}
			// Re-serializing with Gson, rather than patching the string, can make the stored text
			// differ from what the server sent, for example in field order or in omitted null
			// fields.
			String updatedProfileString = gson.toJson(profile);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_PROFILE, updatedProfileString).commit();
		}
		// Runs even when no profile is stored, so the server still gets the setting before the
		// first profile is saved.
		putProfileString(context, key, value);
		return true;
	}

	/**
	 * Same flow as the String overload. The boolean is boxed, and Field.set unboxes it into a
	 * boolean field; a Boolean field also accepts it.
	 */
	public static boolean saveSetting (Context context, String key, boolean value) {
		String profileString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_PROFILE, null);
		if (profileString != null) {
			UserProfile profile;
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
			profile = gson.fromJson(profileString, UserProfile.class);
			Class clazz = profile.getClass();
			if (clazz == null) {
			} else {
				try {
					Timber.d(Prefs.class.getName(), "Gettings field " + key + " of class " + clazz.getName());
					Field field = clazz.getDeclaredField(key);
					field.setAccessible(true);
					field.set(profile, value);
				} catch (NoSuchFieldException nsfe) {
					clazz = clazz.getSuperclass();
				} catch (Exception e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ce) {
						Timber.e("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}
			}
			String updatedProfileString = gson.toJson(profile);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_PROFILE, updatedProfileString).commit();
		}
		putProfileBoolean(context, key, value);
		return true;
	}

	/**
	 * Same flow again for int. A long field also accepts the value through widening, while a
	 * String field throws and ends as IllegalStateException.
	 */
	public static boolean saveSetting (Context context, String key, int value) {
		String profileString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_PROFILE, null);
		if (profileString != null) {
			UserProfile profile;
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
			profile = gson.fromJson(profileString, UserProfile.class);
			Class clazz = profile.getClass();
			if (clazz == null) {
			} else {
				try {
					Timber.d(Prefs.class.getName(), "Gettings field " + key + " of class " + clazz.getName());
					Field field = clazz.getDeclaredField(key);
					field.setAccessible(true);
					field.set(profile, value);
				} catch (NoSuchFieldException nsfe) {
					clazz = clazz.getSuperclass();
				} catch (Exception e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ce) {
						Timber.e("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}
			}
			String updatedProfileString = gson.toJson(profile);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_KEY_PROFILE, updatedProfileString).commit();
		}
		putProfileInt(context, key, value);
		return true;
	}

	/**
	 * Unlike saveSetting, this sends an option/value pair to the savesetting endpoint and touches
	 * no local storage.
	 */
	public static void savePreferenceOnline (final Context context, String key, String value) {
		JsonObject data = new JsonObject();
		data.addProperty("option", key);
		data.addProperty("value", value);
		BelvifenPutRequest request = new BelvifenPutRequest(context, data, Prefs.URL_SAVE_SETTING, new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				Timber.d("Setting successfully synced.");
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Timber.d("Error in answer from putprofile.");
				Timber.d(error.getMessage());
			}
		});
		RequestManager.getInstance(context).makeRequest(request);
	}

	/**
	 * Maps how often a card was known to a color resource. Counts of 5 or more share one color, 0
	 * to 4 each have their own, and any negative count, such as -1, gets the not-played color.
	 */
	public static int getColorForKnownCount (int countOfTimesKnown) {
		int returnId;
		if (countOfTimesKnown >= 5) {
			returnId = R.color.known5times;
		} else if (countOfTimesKnown == 4) {
			returnId = R.color.known4times;
		} else if (countOfTimesKnown == 3) {
			returnId = R.color.known3times;
		} else if (countOfTimesKnown == 2) {
			returnId = R.color.known2times;
		} else if (countOfTimesKnown == 1) {
			returnId = R.color.known1times;
		} else if (countOfTimesKnown == 0) {
			returnId = R.color.known0times;
		} else {
			returnId = R.color.notplayed;
		}
		return returnId;
	}
}
