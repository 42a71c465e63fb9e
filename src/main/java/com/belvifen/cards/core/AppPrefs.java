/*
 * Keeps the app's local state in the private SharedPreferences file "reprefs" and wraps the
 * platform services around it: the sync account and its periodic syncs, the server endpoint URLs,
 * login credentials and tokens, sync flags and the daily learning reminder. The user profile is
 * stored there as a JSON string. getSavedProfile parses it anew on each call, while the
 * setProfile* methods change one field by reflection, write the JSON back and then push that
 * single field to the putprofile endpoint. Every write uses commit(), so the value is on disk
 * before the call returns. logout takes this state apart in order, from the server token through
 * Firebase, the reminder, the account, the preferences, the image cache and the database, and then
 * opens the login screen.
 */
package com.belvifen.cards.core;

import timber.log.Timber;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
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

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ImageSync;
import com.belvifen.cards.util.SyncHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppPrefs {

	/**
	 * Builds the account from the login lower-cased, so logins differing only in case map to the
	 * same account name. With no login saved the name is the empty string.
	 */
	public static Account getOrCreateAccount(Context context){
		Account account = new Account(AppPrefs.getLogin(context).toLowerCase(), "com.belvifen.cards.sync");
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

		// addAccountExplicitly returns true only when the account did not exist yet, so the sync
		// setup below runs once per account rather than on every call.
		if(accountManager.addAccountExplicitly(account, null, null)){
			ContentResolver.setIsSyncable(account, "com.belvifen.cards.sync.cards", 1);
			ContentResolver.setSyncAutomatically(account, "com.belvifen.cards.sync.cards", true);
			// 3600 seconds gives an hourly periodic sync. The same setup is repeated for the
			// second authority below.
			ContentResolver.addPeriodicSync(account, "com.belvifen.cards.sync.cards", new Bundle(), 3600);

			ContentResolver.setIsSyncable(account, "com.belvifen.karteikarten.sync.favorites", 1);
			ContentResolver.setSyncAutomatically(account, "com.belvifen.karteikarten.sync.favorites", true);
			ContentResolver.addPeriodicSync(account, "com.belvifen.karteikarten.sync.favorites", new Bundle(), 3600);
		}

		return account;
	}

	/**
	 * The boxed default is unboxed by getBoolean, so passing null throws a NullPointerException.
	 * The same holds for the int and long getters below.
	 */
	public static Boolean getBooleanPrefWithDefault(Context context, String key, Boolean defaultValue){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void putBooleanPref(Context context, String key, Boolean value){
		// commit() writes synchronously and blocks the caller until the file is written. This
		// holds for every put in this class.
		context.getSharedPreferences("reprefs",Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static Integer getIntPref(Context context, String key, Integer defaultValue){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static void putIntPref(Context context, String key, Integer value){
		context.getSharedPreferences("reprefs",Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static Long getLongPref(Context context, String key, Long defaultValue){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	public static void putLongPref(Context context, String key, Long value){
		context.getSharedPreferences("reprefs",Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	public static String getStringPref(Context context, String key, String defaultValue){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void putStringPref(Context context, String key, String value){
		context.getSharedPreferences("reprefs",Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Returns an existing account of the app's sync type, or creates one from the saved login. Any
	 * exception on the way is logged and reported, and null is returned.
	 */
	public static Account getSyncAccount(Context context){
		Account resultAccount = null;

		try{

			AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			if(accountManager != null) {
				Account[] accounts = accountManager.getAccounts();
				Timber.d("***** Found " + accounts.length + " accounts in Android.");
				// The loop does not stop at the first match, so when several accounts share the
				// type the last one listed is returned.
				for (Account theAccount : accounts) {
					Timber.d("***** Account: " + theAccount.name + " of type: " + theAccount.type);
					if (theAccount.type.intern().equals("com.belvifen.cards.sync")) {
						resultAccount = theAccount;
					}
				}
			}

			// Only reached with no matching account on the device, so getOrCreateAccount actually
			// adds one here.
			if(resultAccount == null){
				resultAccount = AppPrefs.getOrCreateAccount(context);
			}

		}catch(Exception e){
			// Reporting to Crashlytics is wrapped in its own try because the SDK may throw if it
			// is not initialized yet. The message logged there says so.
			Timber.e(e);
			try{
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
			}catch(Exception e2){
				Timber.e("Fabric was not yet initialized!");
			}
            Timber.d("Account is empty for login: " + AppPrefs.getLogin(context));
		}

		return resultAccount;
	}

	/**
	 * One package name always hides the button. Every other build reads the flag from the saved
	 * profile, so a profile must have been saved first, because getSavedProfile returns null
	 * without one.
	 */
	public static boolean shouldHidePartiallyButton(Context context) {
		if(context.getPackageName().equals("com.beckpl.cards")){
			return true;
		}
		UserProfile profile = AppPrefs.getSavedProfile(context);
		return profile.hidePartiallyButton;
	}

	/**
	 * Same rule as above: the fixed package counts as configured, and all others rely on a saved
	 * profile.
	 */
	public static boolean isPartiallyButtonConfigured(Context context) {
		if(context.getPackageName().equals("com.beckpl.cards")){
			return true;
		}
		UserProfile profile = AppPrefs.getSavedProfile(context);
		return profile.hidePartiallyButtonConfigured;
	}

	public static long getApkLastModified(Context context) {
		long lastModified = 0;
		try {
			// Looks up the fixed package name rather than context.getPackageName(), so a build
			// under another package lands in the catch and returns 0.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.belvifen.cards", 0);
			final File appFile = new File(appInfo.sourceDir);
			long lastModifiedMillis = appFile.lastModified();
			// Converts to whole seconds by integer division, for example 12,345 ms becomes 12.
			lastModified = lastModifiedMillis / 1000; // milliseconds vs. seconds
		} catch (final PackageManager.NameNotFoundException e) {
			try{
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
			}catch(Exception e2){
				Timber.e("Fabric was not yet initialized!");
			}
		}
		return lastModified;
	}

	/**
	 * Static fields initialise in textual order, so baseUrl must stay above every URL built from
	 * it. Placed below them, each would start with "null". The value is fixed when the class
	 * loads.
	 */
	public static final String baseUrl = resolveBaseUrl();
	/**
	 * Endpoints ending in "/" expect an id or similar path segment appended by the caller.
	 */
	public static final String getProfileUrl = baseUrl+"getprofile";
	public static final String putProfileUrl = baseUrl+"putprofile";
	static {
		String saveSettingUrl = baseUrl+"savesetting";
	}
	public static final String registerUrl = baseUrl+"register";
	public static final String resetStatsUrl = baseUrl+"resetstats";
	public static final String deleteUserUrl = baseUrl+"deleteuser";
	public static final String newsFeedUrl = baseUrl+"newsfeed";
	static {
		String learningPlanUrl = baseUrl+"learningplan";
	}
	public static final String changesBothSidesUrl = baseUrl+"changesbothsides";
	public static final String statisticsUrl = baseUrl+"getstatistics";
	public static final String inactiveCardBoxesUrl = baseUrl+"inactivecardboxes";
	public static final String historyUrl = baseUrl+"history";
	static {
		String cardBoxUrl = baseUrl+"cardbox/";
	}
	public static final String inviteUrl = baseUrl+"invite";
	public static final String findUserUrl = baseUrl+"finduser";
	public static final String requestFriendshipUrl = baseUrl+"requestfriendship";
	public static final String cancelFriendshipUrl = baseUrl+"cancelfriendship";
	public static final String friendsUrl = baseUrl+"friends";
	public static final String coLearnersUrl = baseUrl+"colearners/";
	public static final String rankingUrl = baseUrl+"ranking";
	public static final String notificationsUrl = baseUrl+"getnotifications";
	public static final String dismissNotificationUrl = baseUrl+"dismissnotification/";
	public static final String uniListUrl = baseUrl+"unilist";
	public static final String setUniUrl = baseUrl+"setuni";
	public static final String createDemoAccountUrl = baseUrl+"createdemoaccount";
	public static final String acceptFriendshipUrl = baseUrl+"acceptfriendship/";
	public static final String denyFriendshipUrl = baseUrl+"denyfriendship/";
	public static final String allowCardBoxUseUrl = baseUrl+"allowuseofcardbox/";
	public static final String denyCardBoxUseUrl = baseUrl+"denyuseofcardbox/";
	public static final String acceptSharedCardBoxUrl = baseUrl+"acceptsharedcardbox/";
    public static final String denySharedCardBoxUrl = baseUrl+"denysharedcardbox/";
    public static final String joinCourseUrl = baseUrl+"joincourse/";
	public static final String grantCourseApplicationUrl = baseUrl+"grantcourseapplication/";
	public static final String shopContentUrl = baseUrl+"shopcontent";
	public static final String orderFromPlayStoreUrl = baseUrl+"orderFromPlayStore";
	public static final String copyBoxUrl = baseUrl+"copybox/";
	public static final String createCardUrl = baseUrl+"createcard/";
	public static final String createBoxUrl = baseUrl+"createbox";
	public static final String createBoxLimitUrl = baseUrl+"createboxlimit";
	public static final String createCategoryUrl = baseUrl+"createcategory/";
	public static final String createFolderUrl = baseUrl+"createfolder";
	public static final String updateFolderUrl = baseUrl+"updatefolder";
	public static final String deleteFolderUrl = baseUrl+"deletefolder";
	public static final String deleteCardUrl = baseUrl+"deletecard/";
	public static final String activateBoxUrl = baseUrl+"activatebox/";
	public static final String deactivateBoxUrl = baseUrl+"deactivatebox/";
	public static final String accessLinkUrl = baseUrl+"accesslink/";
	public static final String deleteTokenUrl = baseUrl+"deletetoken";
	public static final String uploadUrl = baseUrl+"upload";

	public static String resolveBaseUrl(){
		// A set system property cards.baseUrl (for example the replacement server on this machine) comes first.
		String configured = System.getProperty("cards.baseUrl");
		if(configured != null && !configured.isEmpty()){
			return configured;
		}else if(Build.VERSION.SDK_INT < 18){
			return "https://www.cardservice-intl.example/api/v5/";
		}else{
			return "https://www.cardservice.example/api/v5/";
		}
	}

	/**
	 * Calls resolveBaseUrl afresh instead of reading baseUrl, so it reflects the system property
	 * at call time. The api/v5/ segment is stripped, leaving the host root.
	 */
	public static String getWebBaseUrl(){
		return resolveBaseUrl().replace("api/v5/", "");
	}

	public static boolean isSyncWifiOnly(Context context){
        boolean isSyncWifiOnly = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("syncWiFiOnly", false);
        Timber.d(AppPrefs.class.getName(), "sync over wifi only: " + isSyncWifiOnly);
        return isSyncWifiOnly;
	}
	
	public static boolean isFontSizeEnforced(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("enforceFontSize", false);
	}
		
	public static void saveFirebaseToken(String token, Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("firebaseToken", token).commit();
	}
	
	public static String getFirebaseToken(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("firebaseToken", null);
	}
	
	public static void clearFirebaseToken(Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("firebaseToken").commit();
	}

	public static void saveFontSize(String fontSize, Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("fontSize", fontSize).commit();
	}
				
	/**
	 * The id is created once and then read back, so it stays stable until the preferences are
	 * cleared, which logout does.
	 */
	public static String getOrCreateClientId(Context context){
		String clientId = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("clientid", null);
		if(clientId == null){
			// Plain decimal concatenation with no separators: uid 10123, random -42 and millis
			// 1000 give "10123-421000". A negative random value puts a minus sign in the middle.
			clientId = ""+context.getApplicationInfo().uid+new Random().nextLong()+System.currentTimeMillis();
			context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("clientid", clientId).commit();
		}
		return clientId;
	}

	/**
	 * Returns "" rather than null when no login is stored. The Google token and the authorization
	 * getters return null instead.
	 */
	public static String getLogin(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("login", "");
	}
	
	public static String getPassword(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("password", "");
	}

	public static String getGoogleIdToken(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("googleIdToken", null);
	}

	public static int getGoogleIdTokenTimestamp(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getInt("googleIdTokenTimestamp", 0);
	}
		
	/**
	 * Requires a saved profile, because the profile is dereferenced without a null check.
	 */
	public static long getUserId(Context context){
		UserProfile profile = AppPrefs.getSavedProfile(context);
		return profile.userId;
	}
	
	/**
	 * Maps how often a card was known to its color resource.
	 */
	public static int getKnownColorRes(int knownTimes){
		// Counts of 5 and above share one color. Any negative count falls through to the
		// not-played color.
		if(knownTimes >= 5) return R.color.known5times;
		if(knownTimes == 4) return R.color.known4times;
		if(knownTimes == 3) return R.color.known3times;
		if(knownTimes == 2) return R.color.known2times;
		if(knownTimes == 1) return R.color.known1times;
		if(knownTimes == 0) return R.color.known0times;
		return R.color.notplayed;
	}

	public static boolean shouldShowAnswerInput(Context context){
		boolean default_show_answer = true;
		// Only the default differs for packages with this prefix. An explicitly stored
		// showAnswerInput value still wins.
		if(context.getPackageName().startsWith("com.schluetersche.tfa.cards")){
			default_show_answer = false;
		}
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("showAnswerInput", default_show_answer);
	}

	public static boolean isGroupingByCardsets(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean("groupCardsByCardsets", true);
	}
	
	public static void setGoogleIdTokenTimestamp(Context context, int googleIdTokenTimestamp){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putInt("googleIdTokenTimestamp", googleIdTokenTimestamp).commit();
	}
	
	/**
	 * Token and timestamp are written in two separate commits, so they are not stored atomically.
	 * Logging in by token then drops the stored password.
	 */
	public static void saveGoogleIdToken(Context context, String token){
		int unixtime = HtmlUtils.unixTime();
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("googleIdToken", token).commit();
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putInt("googleIdTokenTimestamp", unixtime).commit();
		AppPrefs.clearPassword(context);		
	}
	
	public static void clearPassword(Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("password").commit();
	}

	public static void saveLogin(Context context, String login, String password){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("login", login).commit();
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("password", password).commit();
	}

	public static String getAuthorization(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("authorization", null);
	}

	public static void clearAuthorization(Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("authorization").commit();
	}

	public static void saveAuthorization(Context context, String authorization){
		// Removing before putting leaves no old value behind if the put fails. Clearing the
		// password afterwards keeps only the token.
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("authorization").commit();
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("authorization", authorization).commit();
		AppPrefs.clearPassword(context);
	}

	public static String getFontSize(Context context){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("fontSize", "16");
	}

	/**
	 * Wipes every key in "reprefs", including login, tokens, profile, client id and all sync
	 * flags.
	 */
	public static void clearPreferences(Context context){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void putBooleanValue(Context context, String key, boolean value){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	public static boolean getBooleanValue(Context context, String key){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getBoolean(key, false);
	}
	
	public static void putLongValue(Context context, String key, long value){
		context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	
	public static long getLongValue(Context context, String key){
		return context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getLong(key, 0L);
	}

	public static void setChecksumsComparable(Context context, boolean makesSenseToCompareChecksums){
		putBooleanValue(context, "makesSenseToCompareChecksums", makesSenseToCompareChecksums);
	}
	
	public static boolean shouldCompareChecksums(Context context){
		return getBooleanValue(context, "makesSenseToCompareChecksums");
	}

	public static void setNeedsRefresh(Context context, boolean needsRefresh){
		// Setting a refresh also marks checksums as not comparable. Clearing it leaves that
		// checksum flag as it was.
		if(needsRefresh){
			setChecksumsComparable(context, false);
		}
		putBooleanValue(context, "needsRefresh", needsRefresh);
	}
	
	public static boolean needsRefresh(Context context){
		return getBooleanValue(context, "needsRefresh");
	}

	/**
	 * Marks a sync as pending after a local change; OverviewFragment starts one on its next
	 * resume while the flag is set.
	 */
	public static void setSyncNeeded(Context context, boolean syncNeeded){
		// Writes the same "needsRefresh" key that needsRefresh() reads, but unlike setNeedsRefresh
		// it never touches the checksum flag.
		putBooleanValue(context, "needsRefresh", syncNeeded);
	}

	/**
	 * A complete sync reloads everything, because lastSuccessfulSync 0 makes it an initial sync.
	 * Clearing it also clears the pending sync flag.
	 */
	public static void setCompleteSyncRequired(Context context, boolean completeSyncRequired){
		// Only true resets lastSuccessfulSync. Passing false clears the pending flag and keeps the
		// last sync time.
		if(completeSyncRequired){
			putLongValue(context, "lastSuccessfulSync", 0L);
		}
		setSyncNeeded(context, completeSyncRequired);
	}

	/**
	 * Stored under its own key. Nothing in this class reads it back.
	 */
	public static void setSyncInProgress(Context context, boolean syncInProgress){
		putBooleanValue(context, "syncInProgress", syncInProgress);
	}

	public static void setLoginState(Context context, int loginState){
		putIntPref(context, "loginState", loginState);
	}

	/**
	 * Removes every notification of this app from the status bar.
	 */
	public static void resetNotifications(Context context){
		// cancelAll only affects notifications posted by this app.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	/**
	 * Parses the server's profile JSON with dates as yyyy-MM-dd. It stores the raw string
	 * unchanged, updates the in-memory profile manager and shows any server messages. Returns
	 * false only on a JSON syntax error.
	 */
	public static boolean saveProfile(Context context, String savedUser){
		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setDateFormat("yyyy-MM-dd");

			Gson gson = gsonBuilder.create();

			UserProfile profile = gson.fromJson(savedUser, UserProfile.class);

			// A non-empty userName from the server replaces the stored login, which also renames
			// the account getOrCreateAccount would build.
			if(profile.userName != null && !profile.userName.equals("")){
				String login = profile.userName;
				context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("login", login).commit();
			}

			// The original string is stored rather than re-serialised, so fields unknown to
			// UserProfile are kept for the next parse.
			context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("profile", savedUser).commit();

			UserProfileManager.getInstance().updateProfile(profile);

			// Expects messages and ssoUniName to be present in the JSON, because both are
			// dereferenced without null checks. Each message opens its own dialog, in list order.
			if(profile.messages.size() > 0){
				for(int i = 0; i<profile.messages.size(); i++){
					DialogUtils.showDialog(context, profile.messages.get(i));
				}
			}

			if(!profile.ssoUniName.equals("")){
				putStringPref(context,"uni_name",profile.ssoUniName);
			}

			return true;
		}catch(JsonSyntaxException je){
			Timber.e("Could not parse the JSON profile String!");
		}

		return false;
	}
	
	/**
	 * Sends one field as a single-property JSON object to putprofile through the shared request
	 * queue. Success and failure are only logged, with no retry, and the local value is not rolled
	 * back. The two variants below differ only in the value type.
	 */
	private static void pushIntSetting(Context context, String fieldName, int value){
		JsonObject json = new JsonObject();
		json.addProperty(fieldName, value);

		AuthenticatedJsonRequest req = new AuthenticatedJsonRequest(context, json, AppPrefs.putProfileUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Timber.d("Setting successfully synced.");
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Timber.d("Error in answer from putprofile.");
				Timber.d(error.getMessage());
			}
			
		});
		ImageLoader.getInstance(context).addAuthenticatedRequest(req);
	}
	
	private static void pushStringSetting(Context context, String fieldName, String value){
		JsonObject json = new JsonObject();
		json.addProperty(fieldName, value);

		AuthenticatedJsonRequest req = new AuthenticatedJsonRequest(context, json, AppPrefs.putProfileUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Timber.d("Setting successfully synced.");
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Timber.d("Error in answer from putprofile.");
				Timber.d(error.getMessage());
			}
			
		});
		ImageLoader.getInstance(context).addAuthenticatedRequest(req);
	}
	
	private static void pushBooleanSetting(Context context, String fieldName, boolean value){
		JsonObject json = new JsonObject();
		json.addProperty(fieldName, value);

		AuthenticatedJsonRequest req = new AuthenticatedJsonRequest(context, json, AppPrefs.putProfileUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Timber.d("Setting successfully synced.");
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Timber.d("Error in answer from putprofile.");
				Timber.d(error.getMessage());
			}
			
		});
		ImageLoader.getInstance(context).addAuthenticatedRequest(req);
	}

	/**
	 * Parses the stored JSON on every call, so each caller gets a fresh object. Each parse also
	 * refreshes UserProfileManager as a side effect.
	 */
	public static UserProfile getSavedProfile(Context context){
		if(context != null){
			if(context.getSharedPreferences("reprefs", Context.MODE_PRIVATE) != null){
				String savedUser = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("profile", null);
				Timber.d("*** Saved user profile is: "+savedUser);
				// No stored profile returns null, as does a null context. Callers that dereference
				// the result need a profile saved first.
				if(savedUser != null){				
					GsonBuilder gsonBuilder = new GsonBuilder();
					gsonBuilder.setDateFormat("yyyy-MM-dd");
					
					Gson gson = gsonBuilder.create();
					
					UserProfile profile = gson.fromJson(savedUser, UserProfile.class);

					UserProfileManager.getInstance().updateProfile(profile);

					return profile;
				}
			}else{
				Timber.d(AppPrefs.class.getName(), "*** SharedPreferences was null!!!");
			}
		}else{
			Timber.d(AppPrefs.class.getName(), "*** Context was null!!!");
		}
		
		return null;
	}
	
	/**
	 * "0000-00-00" is the never-pro value and is returned unchanged, as it is for a date that
	 * does not parse. Only a default locale of exactly de_DE gets dd.MM.yyyy; every other
	 * locale, de_AT included, gets yyyy-MM-dd.
	 */
	public static String getProTillDate(Context context){
		UserProfile profile = getSavedProfile(context);		
		Timber.d(AppPrefs.class.getName(), "Default locale is: "+Locale.getDefault().toString());
		String datePattern = "yyyy-MM-dd";
		if(Locale.getDefault().toString().equals("de_DE")){
			datePattern = "dd.MM.yyyy";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
		Date proTill = null;
		String proTillString = "0000-00-00";
		// Expects a saved profile, since pro_till is read without a null check. A date that fails
		// to parse keeps "0000-00-00" as the result.
		if(!profile.pro_till.equals("0000-00-00")){
			SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
			try{
				proTill = dbFormat.parse(profile.pro_till);
				proTillString = formatter.format(proTill);
			}catch(ParseException e){
				
			}
		}
		return proTillString;
	}
	
	/**
	 * Applies an int to one profile field by name, saves the updated JSON and pushes the field to
	 * the server. Returns true in every case that does not throw.
	 */
	public static boolean setProfileInt(Context context, String attributeName, int value){
		String savedUser = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("profile", null);
		if (savedUser != null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setDateFormat("yyyy-MM-dd");

			Gson gson = gsonBuilder.create();

			UserProfile profile = gson.fromJson(savedUser, UserProfile.class);

			Class<? extends UserProfile> c = profile.getClass();
			if (c != null) {
				try {
					Timber.d(AppPrefs.class.getName(), "Gettings field "+attributeName+" of class "+ c.getName());
					Field field = null;

					// getDeclaredField only finds fields declared on UserProfile itself, not
					// inherited ones. A missing name lands in the NoSuchFieldException branch.
					field = c.getDeclaredField(attributeName);
					field.setAccessible(true);
					field.set(profile, value);
				} catch (NoSuchFieldException e) {
					c.getSuperclass();
				} catch (final Exception e) {
					try{
						com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
					}catch(Exception e2){
						Timber.e("Fabric was not yet initialized!");
					}
					// Any other reflection failure, such as a type that does not fit the field, is
					// reported and rethrown as IllegalStateException, so nothing is saved or
					// pushed.
					throw new IllegalStateException(e);
				}
			}

			// Re-serialised through Gson, so the stored JSON now holds only UserProfile's fields.
			// Fields the raw server string had beyond them are dropped.
			String json = gson.toJson(profile);
			context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("profile", json).commit();
		}
		
		// Runs even without a saved profile or with an unknown field name, so the server receives
		// the value either way.
		pushIntSetting(context, attributeName, value);
		return true;
	}

	/**
	 * Same flow as setProfileInt for a String value.
	 */
	public static boolean setProfileString(Context context, String attributeName, String value){
		Timber.d("### Saving value "+value+" for key " + attributeName);
		String savedUser = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("profile", null);
		if(savedUser != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setDateFormat("yyyy-MM-dd");

			Gson gson = gsonBuilder.create();

			UserProfile profile = gson.fromJson(savedUser, UserProfile.class);

			Class<? extends UserProfile> c = profile.getClass();
			if(c != null){
				try{
					Timber.d(AppPrefs.class.getName(), "Gettings field "+attributeName+" of class "+c.getName());
					Field field = null;

					field = c.getDeclaredField(attributeName);
					field.setAccessible(true);
					field.set(profile, value);
				}catch (NoSuchFieldException e) {
					c.getSuperclass();
				} catch (final Exception e) {
					try{
						com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
					}catch(Exception e2){
						Timber.e("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}
			}
			
			String json = gson.toJson(profile);			
			context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("profile", json).commit();
		}
		pushStringSetting(context, attributeName, value);		
		
		return true;
	}
	
	/**
	 * Same flow as setProfileInt for a boolean value.
	 */
	public static boolean setProfileBoolean(Context context, String attributeName, boolean value){
		String savedUser = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("profile", null);
		if(savedUser != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setDateFormat("yyyy-MM-dd");

			Gson gson = gsonBuilder.create();

			UserProfile profile = gson.fromJson(savedUser, UserProfile.class);

			Class<? extends UserProfile> c = profile.getClass();
			if(c != null){
				try{
					Timber.d(AppPrefs.class.getName(), "Gettings field "+attributeName+" of class "+c.getName());
					Field field = null;

					field = c.getDeclaredField(attributeName);
					field.setAccessible(true);
					field.set(profile, value);
				}catch (NoSuchFieldException e) {
					c.getSuperclass();
				} catch (final Exception e) {
					try{
						com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
					}catch(Exception e2){
						Timber.e("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}
			}
			
			String json = gson.toJson(profile);			
			context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("profile", json).commit();
		}
		pushBooleanSetting(context, attributeName, value);		
		
		return true;
	}

	public static boolean isOnWifi(Context context){
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Uses the active network only. No active network returns false, as does any non-WiFi
		// type.
		return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	public static boolean isProActive(Context context){
		UserProfile profile = AppPrefs.getSavedProfile(context);		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		if(profile != null){
			Date proTill;
			try{
				// A pro_till that does not parse counts as inactive, just like a missing profile.
				proTill = formatter.parse(profile.pro_till);
			}catch(ParseException e){
				return false;
			}
			Date today = new Date();
			// The parsed date is midnight at the start of that day, so on the pro_till day itself
			// it is already not after now and pro counts as expired.
			return proTill.after(today);
		}
		
		return false;
	}
	
	public static void logout(Activity context){
		final String token = getAuthorization(context);

		// The token is read before clearAuthorization runs further down, so the delete request
		// still carries it. Both outcomes of the request are ignored.
		if(token != null && !token.equals("")) {
			JsonObject json = new JsonObject();
			json.addProperty("token", getAuthorization(context));

			AuthenticatedJsonRequest req = new AuthenticatedJsonRequest(context, json, AppPrefs.deleteTokenUrl, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}

			});
			ImageLoader.getInstance(context).addAuthenticatedRequest(req);
		}

		try {			
			// Deleting the Firebase instance id invalidates the push token, and the stored copy is
			// then removed. On an IOException only a log line is written and logout continues.
			FirebaseInstanceId.getInstance().deleteInstanceId();
			AppPrefs.saveFirebaseToken("", context);
			AppPrefs.clearFirebaseToken(context);
		} catch (IOException e) {
			Timber.e("Could not delete Firebase ID.");
		}
		
		ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
		PackageManager pm = context.getPackageManager();
		// Disabling the receiver stops reminder broadcasts from reaching it, so no reminder fires
		// after logout. No alarm is cancelled here.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        
		SyncHelper.removeAccount(context);
		AppPrefs.clearAuthorization(context);
		AppPrefs.saveLogin(context,"","");
		AppPrefs.saveGoogleIdToken(context, "");
		// Clears the whole file after the specific clears above. This also drops the client id, so
		// the next getOrCreateClientId generates a new one.
		AppPrefs.clearPreferences(context);
		ImageSync.clearImageCache();
		// Local cards are deleted after the preferences, so no data of the previous user survives
		// to the next login.
		CardDatabase.getInstance(context).deleteAllData();

		// Google sign-out runs only when a server client id is configured. Its completion is
		// ignored.
		if(context.getString(R.string.server_client_id) != null && !context.getString(R.string.server_client_id).equals("")){
			// Do logging out:
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			builder.requestIdToken(context.getString(R.string.server_client_id));
			builder.requestEmail();
			com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, builder.build()).signOut().addOnCompleteListener(context, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {}
			});
		}
		
		// The combined flags start the login screen in a fresh task and clear the existing back
		// stack. The current activity is finished as well.
		Intent intent = new Intent(context, ActivityLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
        		Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		context.finish();
	}

	/**
	 * Reads the night-mode bits from the application's configuration, not from the calling
	 * activity's.
	 */
	public static boolean isDarkMode() {
		int nightModeFlags = BelvifenApplication.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
	}
	
	/**
	 * Expects "HH:mm" or "--". Other input throws while parsing, after the receiver has already
	 * been enabled.
	 */
	public static void setReminderTime(Context context, String time){
		Timber.d("Activating reminder for "+time);
		ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
	    PackageManager pm = context.getPackageManager();
	    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// "--" means no reminder: cancelReminder removes the alarm and disables the receiver
		// enabled just above.
		if(!time.equals("--")){
			String[] timeArray = time.split(":");
			Integer hour = Integer.parseInt(timeArray[0]);
			Integer minutes = Integer.parseInt(timeArray[1]);
			
			// The start is today at the given time, or tomorrow when that time has already
			// passed, so the first reminder is not delivered right away.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, 0);
			// Example: "07:30" set at 09:00 is moved to 07:30 the next day. Seconds are zeroed,
			// but milliseconds keep the current value.
			if (calendar.before(Calendar.getInstance())) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			
		    Intent intent = new Intent(context, LearningReminderReceiver.class);
		    // Request code 0 with the same intent and FLAG_UPDATE_CURRENT refers to one
		    // PendingIntent, so a new time replaces the previous alarm instead of adding one.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    // The inexact daily repeat lets the system batch the alarm, so delivery can drift from
		    // the set minute. RTC_WAKEUP wakes the device for it.
		    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
		            calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
		            pendingIntent);		
		}else{
			cancelReminder(context);
		}	
	}
	
	public static void cancelReminder(Context context){
		Timber.d(AppPrefs.class.toString(), "Deactivating reminder.");
		Intent intent = new Intent(context, LearningReminderReceiver.class);
	    // Building the same intent with request code 0 matches the PendingIntent used by
	    // setReminderTime, which is what AlarmManager.cancel compares against.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
	        intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);	
        
		ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
		PackageManager pm = context.getPackageManager();
		// Disabling the receiver as well keeps any broadcast that is still pending from reaching
		// it.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
