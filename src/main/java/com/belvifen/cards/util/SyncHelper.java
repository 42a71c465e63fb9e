/*
 * Static helpers around account-based sync. They remove or ensure the sync account, request an
 * immediate manual sync, and build the HTTP authorization header. They also queue card status
 * changes locally as SyncItems, generate ids for records created on the device, keep a one-time
 * initial-sync flag, and fetch yesterday's count and server messages on a background thread.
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
import android.util.Base64;

import com.android.volley.toolbox.RequestFuture;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.SyncItem;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.core.Logger;

public class SyncHelper {

    /**
     * Without a stored account nothing happens; the removal callbacks are null, so the result is
     * not observed.
     */
    public static void removeAccount(Activity activity) {

        Account account = AppPrefs.getSyncAccount(activity);

        if (account == null) {
            return;
        }

        // "account" is the value of Context.ACCOUNT_SERVICE.
        AccountManager accountManager = (AccountManager) activity.getSystemService("account");

        // The overload taking an Activity exists from LOLLIPOP_MR1; earlier releases use the
        // three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccount(account, activity, null, null);
        }
        else {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * Makes sure the sync account exists before the first sync is requested.
     */
    public static void prepareSync(Activity activity) {
        AppPrefs.getOrCreateAccount(activity);
    }

    /**
     * Requests a sync flagged as manual and expedited, so the framework runs it promptly; with no
     * account it only shows a toast.
     */
    public static void requestSync(Context context, String autority) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        Account account = AppPrefs.getSyncAccount(context);

        if (account==null) {
            Logger.debug("NO ACCOUNT");
            HtmlUtils.showToast("No account available for sync...", context);
        }
        else {
            // A pending request is cancelled first, so the new one with these extras takes its
            // place.
            if (ContentResolver.isSyncPending(account, autority)) {
                Logger.warn("SyncPending, canceling");
                ContentResolver.cancelSync(account, autority);
            }
            Logger.debug("Using account: " + account.name);
            Logger.debug("Account type: " + account.type);
            Logger.debug("Calling ContentResolver.requestSync...");
            ContentResolver.requestSync(account, autority, bundle);
        }
    }

    public static String getAuthHeader(Context context) {

        String siteAuthorization = AppPrefs.getAuthorization(context);

        if (siteAuthorization == null) {
            // With no stored authorization, Basic auth is built from login:password in Base64
            // without line wrapping, so no newline enters the header; for example "user:pw" gives
            // "Basic dXNlcjpwdw==".
            String authorizationString = "Basic " + Base64.encodeToString((AppPrefs.getLogin(context) + ":" + AppPrefs.getPassword(context)).getBytes(), Base64.NO_WRAP);
            return authorizationString;
        }
        else {
            return siteAuthorization;
        }
    }

    public static void reportSyncProgress(String status, int progress, int max, boolean sendToServer) {
    }


    /**
     * The insert runs on AsyncTask's shared executor, so this returns before the SyncItem with
     * card number, known value and query time is stored.
     */
    public static void syncCardStatus(final Context context, final Card card, final int known) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SyncItem si = new SyncItem();
                si.cardNbr = card.cardNbr;
                si.known = known;
                si.dateTimeOfQuery = HtmlUtils.unixTime();
                CardDatabase.getInstance(context).addSyncItem(si);
            }
        });
    }

    /**
     * Create a new card client id
     */
    public static String newCardClientId() {
        // For example "client_card_" followed by the next client number.
        return "client_card_" + nextClientNumber();
    }

    /**
     * a client_id for new categories
     */
    public static String newCategoryClientId() {
        return "client_cat_" + nextClientNumber();
    }

    /**
     * Shared by cards and categories, so two records created in the same millisecond still get
     * distinct numbers.
     */
    private static long lastClientNumber;

    /** the millisecond clock, or one more than the last number when the clock has not moved on since */
    private static synchronized long nextClientNumber() {
        // With the last number at 1000, a clock at 1000 gives 1001 and a clock at 1500 gives 1500;
        // the number never decreases, even if the clock moves back.
        lastClientNumber = Math.max(lastClientNumber + 1, System.currentTimeMillis());
        return lastClientNumber;
    }

    /**
     * Returns whether the initial sync was already done and marks it as done.
     */
    public static boolean isInitialSyncDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "reprefs", 0);
        boolean initialSyncDone = prefs.getBoolean("initialSyncDone", false);
        // The flag is set to true on every call, after the old value has been read, so only the
        // first call returns false; commit writes it synchronously.
        prefs.edit().putBoolean("initialSyncDone", true).commit();
        return initialSyncDone;
    }

    public static void refreshStatsAndMessages(final Activity activity) {

        // A separate thread is used because future.get blocks until the authenticated request
        // queued through ImageLoader completes.
        Thread historyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RequestFuture<String> future = RequestFuture.newFuture();
                AuthenticatedStringRequest historyRequest = new AuthenticatedStringRequest(activity, AppPrefs.historyUrl, future, future);
                ImageLoader.getInstance(activity).addAuthenticatedRequest(historyRequest);
                try {
                    JSONObject response = new JSONObject(future.get());
                    // Expects a JSON object with minusOne.numLearned, stored as cardsYesterday,
                    // and a messages array; any missing field ends the work through the
                    // JSONException handler.
                    JSONObject yesterday = response.getJSONObject("minusOne");
                    int cardsYesterday = yesterday.getInt("numLearned");
                    AppPrefs.putLongValue(activity, "cardsYesterday", cardsYesterday);

                    final JSONArray messages = response.getJSONArray("messages");
                    if (messages.length() > 0) {
                        // Dialogs are shown on the UI thread, one per message, in array order.
                        activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i=0; i < messages.length(); ++i) {
                                try {
                                    DialogUtils.showDialog(activity, messages.get(i).toString());
                                } catch (JSONException je) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(je);
                                    } catch (Exception e) {
                                        Logger.error("Fabric was not yet initialized!");
                                    }
                                }
                            }
                        }
                    });


                    }

                } catch (InterruptedException ie) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(ie);
                    } catch (Exception e) {
                        Logger.error("Fabric was not yet initialized!");
                    }
                } catch (ExecutionException ee) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(ee);
                    } catch (Exception e) {
                        Logger.error("Fabric was not yet initialized!");
                    }
                } catch (JSONException je) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(je);
                    } catch (Exception e) {
                        Logger.error("Fabric was not yet initialized!");
                    }
                }
            }
        });
        historyThread.start();
    }

}
