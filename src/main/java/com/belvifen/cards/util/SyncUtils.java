/*
 * Helpers around the Android sync framework and the app's sync state. The account comes from
 * Prefs: CreateSyncAccount records that setup finished once an account exists, TriggerRefresh asks
 * ContentResolver for an immediate manual sync of one content authority, and DeleteSyncAccount
 * removes the account through AccountManager. Card answers are written as SyncItem rows on a
 * background task. New local objects get client IDs from one shared, synchronized counter.
 * refreshHistory fetches history from the server on its own thread and posts any server messages
 * to the UI thread as dialogs, and sync progress is shared process-wide through public static
 * fields.
 */
package com.belvifen.cards.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.Crashlytics;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.database.SyncItem;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.Card;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SyncUtils {

    public static final long SYNC_FREQUENCY = 60 * 60;  // 1 hour (in seconds)
    /**
     * Authorities passed to TriggerRefresh; each one selects which kind of content the sync
     * request covers, so boxes, cards, statistics and favorites can be requested separately.
     */
    public static final String CONTENT_AUTHORITY_CARDS = "com.belvifen.karteikarten.sync.cards";
    public static final String CONTENT_AUTHORITY_BOXES = "com.belvifen.karteikarten.sync.boxes";
    public static final String CONTENT_AUTHORITY_STATS = "com.belvifen.karteikarten.sync.statistics";
    public static final String CONTENT_AUTHORITY_FAVS = "com.belvifen.karteikarten.sync.favorites";
    /**
     * Progress of the running sync, kept in public static fields so any screen can read it;
     * setCurrentSyncStatus writes all four together.
     */
    public static String currentSyncBoxName;
    public static int currentSyncLength;
    public static int currentSyncValue;
    public static boolean currentSyncIndeterminate;

	/**
	 * Prefs.createAccount is called on every invocation, but setup_complete is written only by the
	 * first call that gets a non-null account; commit() writes to disk synchronously before
	 * returning.
	 */
	public static void CreateSyncAccount(Context context) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean setupComplete = sp.getBoolean("setup_complete", false);

		Account account = Prefs.createAccount(context);

		if (!setupComplete && account != null) {
			sp.edit().putBoolean("setup_complete", true).commit();
		}
	}

	/**
	 * Does nothing when Prefs has no account. Neither call passes a callback, so the result of the
	 * removal is never observed here.
	 */
	public static void DeleteSyncAccount(Activity activity) {

		Account account = Prefs.getAccount(activity);

		if (account != null) {

			final AccountManager amgr = (AccountManager)activity.getSystemService(Activity.ACCOUNT_SERVICE);

			// Below API 22 the three-argument removeAccount is used; from API 22 the overload that
			// also takes the Activity is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				amgr.removeAccount(account, null, null);
			} else {
                amgr.removeAccount(account, activity, null, null);
			}
		}
	}

	public static void TriggerRefresh(Context context, String contentAuthority) {

		Bundle bundle = new Bundle();
		// The manual flag makes the framework ignore the auto-sync setting and backoff, and the
		// expedited flag asks it to start the sync right away instead of batching it.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		Account account = Prefs.getAccount(context);
		if (account != null) {
            Timber.d("Using account: " + account.name);
			Timber.d("Account type: " + account.type);
			Timber.d("Calling ContentResolver.requestSync...");
			ContentResolver.requestSync(account, contentAuthority, bundle);
		} else {
            Timber.d("NO ACCOUNT");
			TXTUtil.belvifenToast("No account available for sync...", context);
		}
	}

	/**
	 * Prefers a stored Authorization value. Otherwise it builds an HTTP Basic header from login
	 * and password; NO_WRAP keeps the Base64 on one line, because a line break would corrupt the
	 * header. Example: login "a", password "b" encodes "a:b" to "YTpi", giving "Basic YTpi".
	 */
	public static String auth(Context context) {
		String auth = Prefs.getAuthorization(context);

		if (auth == null)
			auth = "Basic "
					+ Base64.encodeToString((Prefs.getLogin(context) + ":" + Prefs.getPassword(context)).getBytes(), Base64.NO_WRAP);

		return auth;
	}

	// Stores the answer for a card as a sync item in the background.
	public static void createSyncItem(final Context context, final Card card, final boolean known) {

		// The timestamp is taken when the task runs, not when this method is called, so it can lag
		// the answer slightly if the executor is busy.
		AsyncTask.execute(new Runnable() {
            @Override
			public void run() {
				SyncItem item = new SyncItem();
				item.cardNbr = card.cardNbr;
				item.known = known;
				item.dateTimeOfQuery = TXTUtil.generateUnixTimeStamp();
				DBHelper.getInstance(context).addSyncItem(item);
			}
		});
	}

    /**
     * Last ID handed out, guarded by nextClientID's class lock.
     */
    private static long lastClientID;

    /**
     * Returns the current time in milliseconds, bumped so each result is strictly greater than the
     * last. Example: two calls within millisecond 1000 give 1000 then 1001, and if the clock goes
     * back to 990 the next call still gives 1002.
     */
    private static synchronized long nextClientID() {
        long now = System.currentTimeMillis();
        if (now <= lastClientID) {
            now = lastClientID + 1;
        }
        lastClientID = now;
        return now;
    }

    /**
     * The box, card and category generators share one counter, so objects of different kinds
     * created in the same millisecond still get distinct numbers, e.g. client_box_1000 then
     * client_card_1001.
     */
    public static String generateClientBoxID() {
        return "client_box_" + nextClientID();
    }

    public static String generateClientCardID() {
        return "client_card_" + nextClientID();
    }

    public static String generateClientCategoryID() {
        return "client_cat_" + nextClientID();
    }

    /**
     * Test-and-set: it returns the flag's previous value and marks it true, so the first call ever
     * returns false and every later call returns true. A call made only to check the flag uses up
     * the first-time result.
     */
    public static boolean initialSyncDone(Context context) {
		SharedPreferences sp = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE);

		boolean initialSyncDone = sp.getBoolean("initialSyncDone", false);
		sp.edit().putBoolean("initialSyncDone", true).commit();
		return initialSyncDone;
	}

	/**
	 * Same test-and-set pattern as initialSyncDone, on its own flag in the same preferences file.
	 */
	protected static boolean isInitialCardSyncDone(Context context) {
        SharedPreferences sp = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE);

        boolean initialCardSyncDone = sp.getBoolean("initialCardSyncDone", false);
        sp.edit().putBoolean("initialCardSyncDone", true).commit();
        return initialCardSyncDone;
    }

	public static void refreshHistory(final Activity activity) {

		Thread dataSynchronizingThread = new Thread(new Runnable() {
            @Override
			public void run() {

				// The future serves as both success and error listener. future.get() blocks until
				// Volley delivers the response, so this must run off the main thread, which is why
				// a new thread is started.
				RequestFuture<String> future = RequestFuture.newFuture();
				BelvifenGetRequest request = new BelvifenGetRequest(activity, Prefs.URL_HISTORY, future, future);

				RequestManager.getInstance(activity).makeRequest(request);
				try {
					// The response must contain minusOne.numLearned. A missing key throws
					// JSONException, which skips saving and all message dialogs.
					final JSONObject response = new JSONObject(future.get());

					JSONObject minusOne = response.getJSONObject("minusOne");

					int cardsLearnedUntilYesterday = minusOne.getInt("numLearned");

					Prefs.setValue(activity, "cardsYesterday", cardsLearnedUntilYesterday);
					final JSONArray jArray = response.getJSONArray("messages");

					if (jArray.length() > 0) {
						// Dialogs must be created on the UI thread. Each array entry is turned
						// into a string and passed to DialogUtils.showDialog, one dialog per
						// message.
						activity.runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                for (int i = 0; i < jArray.length(); i++) {
                                    try {
                                        String json = jArray.get(i).toString();
                                        DialogUtils.showDialog(activity, json);
                                    } catch (JSONException e) {
                                        try {
                                            Crashlytics.logException(e);
                                        } catch (Exception ex) {
                                            Timber.e("Fabric was not yet initialized!");
                                        }
                                    }
                                }
                            }
                        });
                    }

				} catch (InterruptedException e) {
					// Every failure is only logged: to Crashlytics, or to Timber if Crashlytics
					// throws because it is not initialized. There is no retry, and the stored
					// value is left unchanged.
					try {
						Crashlytics.logException(e);
					} catch (Exception ex) {
						Timber.e("Fabric was not yet initialized!");
					}
				} catch (ExecutionException e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ex) {
						Timber.e("Fabric was not yet initialized!");
					}
				} catch (JSONException e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ex) {
						Timber.e("Fabric was not yet initialized!");
					}
				}

            }
		});

		dataSynchronizingThread.start();
	}

	/**
	 * Overwrites all four status fields at once; callers pass the full state each time.
	 */
	public static void setCurrentSyncStatus(String currentSyncBoxName, int currentSyncLength, int currentSyncValue, boolean currentSyncIndeterminate) {
        SyncUtils.currentSyncBoxName = currentSyncBoxName;
        SyncUtils.currentSyncLength = currentSyncLength;
        SyncUtils.currentSyncValue = currentSyncValue;
        SyncUtils.currentSyncIndeterminate = currentSyncIndeterminate;
    }
}
