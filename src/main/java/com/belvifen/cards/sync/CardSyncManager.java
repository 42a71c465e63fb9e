/*
 * Runs a two-way sync of card boxes, cards, categories and folders between the local CardDatabase
 * and a server, and reports progress in a notification and on an attached ActivityMain.
 * performSync gathers local adds, updates, deletes, statistics and orders into one JSON post, then
 * blocks on a Volley future for the reply and parses it into a SyncContent with Gson. It applies
 * the reply in a fixed order: category id mappings, card number mappings, folders, boxes, then
 * cards, followed by cleanup and a new lastSuccessfulSync timestamp. refreshSync asks the platform
 * for a sync only when none is active for the account. The shared instance keeps the activity set
 * by attachActivity and the wake lock between these calls, so screen progress appears only after
 * attachActivity has run.
 */
package com.belvifen.cards.sync;

import timber.log.Timber;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardMapping;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CategoryMapping;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.SyncContent;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ImageSync;
import com.belvifen.cards.util.SyncHelper;

import java.util.concurrent.ExecutionException;

/**
 * Used as one shared object through getInstance. The activity stored by attachActivity lives on
 * that object, and every UI update in the sync methods below reads it from there.
 */
public class CardSyncManager {

    /**
     * Created by the first getInstance call. Because it is static, it then lasts as long as the
     * class stays loaded.
     */
    private static CardSyncManager instance;
    /**
     * performSync replaces this with a new lock on every run. Its success and failure paths
     * release it inside a try that ignores RuntimeException, so a release that fails is not
     * reported.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Null until attachActivity sets it. Each use checks for null first, and view changes are
     * posted with runOnUiThread because the sync methods run on a caller thread.
     */
    private ActivityMain activity;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static CardSyncManager getInstance() {

        if (instance == null) {
            instance = new CardSyncManager();
        }
        return instance;
    }

    /**
     * Mirrors the server's active box list into the database in two phases. First it calls
     * deleteCardBox for local boxes the reply no longer lists. Then, inside one transaction, it
     * inserts or updates every remote box and rewrites its categories. Progress goes to the
     * notification builder, to SyncHelper and to the activity's progress bar. Finally it empties
     * sc.activecardboxes.
     */
    private void saveCardBoxes(final Context context, SyncContent sc, NotificationManager notifyManager, NotificationCompat.Builder builder) {

        CardDatabase db = CardDatabase.getInstance(context);

        // first iterate through local cardBoxes, flag deleted for those we do not have in remote.
        for(CardBox localbox : db.getAllBoxes(true)) {

            // Numbers that start with "client" are skipped, so a local box such as "client12" is
            // kept even when the server does not list it.
            if (localbox.cardBoxNbr.startsWith("client")) {
                continue;
            }

            // Linear search over the remote list. found stays true after the first match, so n
            // local boxes against m remote ones cost n×m string comparisons.
            boolean found=false;
            for(CardBox remotebox : sc.activecardboxes) {
                if (remotebox.cardBoxNbr.equals(localbox.cardBoxNbr)) {
                    // okay, found a remote-box with corresponding cardboxnbr.
                    found=true;
                }
            }

            // This delete runs before the transaction below begins, so it is not part of it.
            if (!found) {
                db.deleteCardBox(localbox.cardBoxNbr);
            }

        }

        // The transaction wraps only the insert/update loop. The commit comes after the last box
        // and the finally block ends the transaction, so an exception in the loop ends it without
        // the commit call.
        CardDatabase.getInstance(context).beginTransaction();
        // Incremented before it is used, so progress is 1-based: the third of five boxes shows 3
        // of 5.
        int counterCardBoxes = 0;
        try {

        for(CardBox cardBox : sc.activecardboxes) {

            counterCardBoxes++;

            // Only the builder's state changes here; this method never posts it. saveCards posts
            // the notification later with the same builder.
            builder.setContentText(HtmlUtils.toSpanned(cardBox.cardBoxName));
            builder.setProgress(sc.activecardboxes.size(), counterCardBoxes, false);
            // Passes the box name as plain text, converted from the spanned HTML form.
            SyncHelper.reportSyncProgress(HtmlUtils.toSpanned(cardBox.cardBoxName).toString(), 0, 0, true);



            // Column names follow the CardBox fields except for two: lastUpdated is stored as
            // "updated" and vendorKey as "vendorId".
            ContentValues cboxCV = new ContentValues();
            cboxCV.put("cardBoxNbr", cardBox.cardBoxNbr);
            cboxCV.put("cardBoxDescriptionMobile", cardBox.cardBoxDescriptionMobile);
            cboxCV.put("cardBoxName", cardBox.cardBoxName);
            cboxCV.put("folderKey", cardBox.folderKey);
            cboxCV.put("numOfCards", cardBox.numOfCards);
            cboxCV.put("numOfLearned", cardBox.numOfLearned);
            cboxCV.put("inviteOption", cardBox.inviteOption);
            cboxCV.put("editOption", cardBox.editOption);
            cboxCV.put("addOption", cardBox.addOption);
            cboxCV.put("applyOption", cardBox.applyOption);
            cboxCV.put("viewOption", cardBox.viewOption);
            cboxCV.put("editAllowed", cardBox.editAllowed);
            cboxCV.put("addAllowed", cardBox.addAllowed);
            cboxCV.put("inviteAllowed", cardBox.inviteAllowed);
            cboxCV.put("creatorId", cardBox.creatorId);
            cboxCV.put("creatorName", cardBox.creatorName);
            cboxCV.put("bought", cardBox.bought);
            cboxCV.put("created", cardBox.created);
            cboxCV.put("updated", cardBox.lastUpdated);
            cboxCV.put("vendorId", cardBox.vendorKey);
            cboxCV.put("questionLanguage", cardBox.questionLanguage);
            cboxCV.put("answerLanguage", cardBox.answerLanguage);
            cboxCV.put("numOfLearners", cardBox.numOfLearners);
            cboxCV.put("stepNotLearned", cardBox.stepNotLearned);
            cboxCV.put("stepZero", cardBox.stepZero);
            cboxCV.put("stepOne", cardBox.stepOne);
            cboxCV.put("stepTwo", cardBox.stepTwo);
            cboxCV.put("stepThree", cardBox.stepThree);
            cboxCV.put("stepFour", cardBox.stepFour);
            cboxCV.put("stepFive", cardBox.stepFive);
            cboxCV.put("forceSingleChoice", cardBox.forceSingleChoice);
            cboxCV.put("secondsPerCard", cardBox.secondsPerCard);
            cboxCV.put("targetDate", cardBox.targetDate);
            cboxCV.put("customScheduleActive", cardBox.customScheduleActive);
            cboxCV.put("firstAddition", cardBox.firstAddition);
            cboxCV.put("secondAddition", cardBox.secondAddition);
            cboxCV.put("thirdAddition", cardBox.thirdAddition);
            cboxCV.put("fourthAddition", cardBox.fourthAddition);
            cboxCV.put("fifthAddition", cardBox.fifthAddition);
            cboxCV.put("sixthAddition", cardBox.sixthAddition);
            cboxCV.put("seventhAddition", cardBox.seventhAddition);
            cboxCV.put("eighthAddition", cardBox.eighthAddition);
            cboxCV.put("ninthAddition", cardBox.ninthAddition);
            cboxCV.put("tenthAddition", cardBox.tenthAddition);

            // sqlEscapeString quotes the box number and doubles any inner quote, so ab'c becomes
            // 'ab''c' in the where clause. An existing box is updated, then gets
            // reloadBoxCategories and deleteDeletableCategories before its categories are inserted
            // again.
            if (db.cardBoxExists(cardBox.cardBoxNbr)) {
                db.updateCardBoxes(cboxCV, "cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBox.cardBoxNbr), null);
                db.reloadBoxCategories(cardBox.cardBoxNbr, cardBox.categories);
                db.deleteDeletableCategories(cardBox.cardBoxNbr);
                for (Category cat : cardBox.categories) {
                    boolean preselected = cat.preselected;
                    // Every category from the reply is inserted under this box with the fixed
                    // extra arguments null, 0 and 0L, and with its own preselected and undeletable
                    // flags.
                    db.insertCategory(cat.categoryId, cat.categoryName, preselected, cardBox.cardBoxNbr, null, 0, 0L, cat.undeletable);
                }

            } else {
                // A new box takes the same category steps but skips reloadBoxCategories, since
                // addCardBox has just created it.
                db.addCardBox(cboxCV);
                db.deleteDeletableCategories(cardBox.cardBoxNbr);
                for (Category cat : cardBox.categories) {
                    boolean preselected = cat.preselected;
                    db.insertCategory(cat.categoryId, cat.categoryName, preselected, cardBox.cardBoxNbr, null, 0, 0L, cat.undeletable);
                }
            }
            // A separate try keeps a UI failure from aborting the database loop or the open
            // transaction.
            try {

                // The view check runs on the sync thread. Inside the runnable the views are looked
                // up again, because the runnable may run after this iteration has finished.
                if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                    // Snapshots of the counter and the box count for the UI runnable, which may run
                    // after the loop has moved on or the list is cleared; the anonymous class also
                    // needs effectively final values.
                    final int progress = counterCardBoxes;
                    final int max = sc.activecardboxes.size();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any cast or lookup failure inside the runnable is caught and
                                // logged, so it cannot reach the sync thread.
                                activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.updatingCardsets));
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(max);
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(progress);
                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }
                    });
                } else {
                    Timber.d("***** CANNOT update progress on main view.");
                }

            } catch (Exception ex) {
                Timber.e(ex);
            }

        }
        // The commit is reached only when every box in the list has been written without an
        // exception.
        CardDatabase.getInstance(context).commitTransaction();
        } finally {
            // This runs on both the success and the failure path, so no transaction is left open
            // for later steps such as saveCards.
            CardDatabase.getInstance(context).endTransaction();
        }

        // Hides the box progress views once the loop is done. If an exception left the loop, this
        // line is not reached.
        if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                        activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                    } catch (Exception ex) {
                        Timber.e(ex);
                    }
                }
            });
        } else {
            Timber.d("***** CANNOT update progress on main view.");
        }

        Timber.i("Merge solution ready. Applying batch update");
        // From here on the list is empty for the rest of performSync. The UI runnables above took
        // their max value before this clear.
        sc.activecardboxes.clear();
        // Only a request to collect the released box objects; the JVM may ignore it.
        System.gc();

        SyncHelper.isInitialSyncDone(context);
    }

    /**
     * For each mapping from a temporary card number to the server's number, updates cardNbr in
     * cards, categories and multiple choices where it equals the temporary value. For example,
     * rows with cardNbr 'tmp-7' become 'C123'. performSync runs this before saveCards, so
     * cardExists there finds the renamed rows. Each mapping is three separate updates with no
     * transaction around them.
     */
    private void replaceCardMappings(final Context context, SyncContent sc, NotificationManager notifyManager, NotificationCompat.Builder builder) {
        for (CardMapping cm : sc.mapTmpCardNbr) {
            Timber.d("replacing cardNbr: " + cm.cardNbr_tmp + " -> " + cm.cardNbr);
            ContentValues cv = new ContentValues();
            cv.put("cardNbr", cm.cardNbr);
            // The temporary number is escaped and quoted with sqlEscapeString before it goes into
            // the where clause.
            String whereCardNbr = "cardNbr=" + DatabaseUtils.sqlEscapeString(cm.cardNbr_tmp);
            CardDatabase.getInstance(context).updateCards(cv, whereCardNbr);
            CardDatabase.getInstance(context).updateCategories(cv, whereCardNbr, null);
            CardDatabase.getInstance(context).updateMultipleChoices(cv, whereCardNbr, null);
        }
    }

    /**
     * Rewrites categoryId from each temporary id to the server id in the categories table.
     * performSync calls this first, before the card mappings and before any box or card is saved.
     */
    private void replaceCategoryMappings(final Context context, SyncContent sc, NotificationManager notifyManager, NotificationCompat.Builder builder) {
        for (CategoryMapping cm : sc.mapTmpCategoryId) {
            ContentValues cv = new ContentValues();
            cv.put("categoryId", cm.categoryId);
            CardDatabase.getInstance(context).updateCategories(cv, "categoryId=" + DatabaseUtils.sqlEscapeString(cm.categoryId_tmp), null);
        }
    }

    /**
     * Full replace: every folder row is deleted, then every folder in the reply is inserted. An
     * empty list leaves no folders, and no transaction wraps the two steps.
     */
    private void saveFolders(final Context context, SyncContent sc, NotificationManager notifyManager, NotificationCompat.Builder builder) {
        CardDatabase db = CardDatabase.getInstance(context);
        db.deleteAllFolders();
        for (Folder fi : sc.folders) {
            db.insertFolder(fi);
        }
    }

    /**
     * Requests a sync only when none is running for the account and authority. Otherwise it shows
     * a toast and an indeterminate progress bar on the attached activity. Any exception is logged,
     * shown as a toast with its message and sent to Crashlytics.
     */
    public void refreshSync(final Context context) {
        try {

            // Without an account the method shows a toast and returns before it queries or
            // requests any sync.
            Account account = AppPrefs.getSyncAccount(context);
            if (account == null) {
                Timber.d("no account found");
                final String message = context.getString(R.string.no_account_found);
                HtmlUtils.showToastWithDuration(message, activity, 0);
                return;
            }

            // The authority string here must match the one passed to requestSync below, or the
            // check would look at a different sync.
            if (!ContentResolver.isSyncActive(account, "com.belvifen.cards.sync.cards")) {
                Timber.d("TRIGGERING SYNC REFRESH");
                // With no activity only the view update is skipped; the sync request still goes
                // out.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The current layout may lack these views, so each lookup is
                                // checked for null before use.
                                if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                                    activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                if (activity.findViewById(R.id.txtSyncText) != null)
                                    activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }
                    });
                Timber.d("Calling SyncUtils.TriggerRefresh...");
                SyncHelper.requestSync(context, "com.belvifen.cards.sync.cards");
            } else {
                // A sync is already running, so nothing new is requested. The user only gets the
                // toast and the indeterminate progress display.
                final String message = context.getString(R.string.synchronizing_running);
                HtmlUtils.showToastWithDuration(message, activity, 0);
                Timber.d("NOT TRIGGERING SYNC REFRESH - ALREADY ACTIVE");
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Timber.d("The sync seems still to be running...");
                            try {
                                Timber.d("***** Updating mainActivity content! - WHILE sync is already running");

                                if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                                    activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                    ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
                                }
                                if (activity.findViewById(R.id.txtSyncText) != null) {
                                    ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
                                    activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }
                    });

            }


        } catch (Exception ex) {

            Timber.e(ex);
            // The toast is given the context, not the activity, so it can show even when no
            // activity is attached.
            HtmlUtils.showToast("Could not start sync: " + ex.getMessage(), context);

            // The Crashlytics call has its own try, so a failure while reporting is only logged
            // and does not escape this handler.
            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception ex2) {
                Timber.e("Fabric was not yet initialized!");
            }


        }
    }

    /**
     * Stores the activity before calling refreshSync, so the refresh and later sync runs can
     * update its views.
     */
    public void attachActivity(Context context, ActivityMain mainActivity, String identifier) {
        this.activity = mainActivity;
        refreshSync(context);
    }

    /**
     * Writes sc.syncCards to the database in one long transaction that is committed and restarted
     * every 500 cards. It updates the notification and the activity's progress as it goes.
     * Exceptions are reported, the notification is cancelled and the error is rethrown as a
     * RuntimeException for performSync's inner catch to handle.
     */
    protected void saveCards(final Context context, final SyncContent sc, NotificationManager notifyManager, final NotificationCompat.Builder builder, boolean isInitialSync) {

        CardDatabase.getInstance(context).beginTransaction();
        try {

            // Starts empty, so the first card with a non-empty box number triggers a box name
            // lookup.
            String curCardBoxNbr = "";
            String cardBoxName = "";
            int cardCounter = 0;

            Timber.d("***** UPDATING Cards.");

            for (Card c : sc.syncCards) {

                // The counter rises before the null check. Null entries therefore count toward
                // progress and the batch positions: a null at position 500 skips that commit, and
                // the next commit comes at 1000.
                cardCounter++;

                if (c == null) {
                    continue;
                }

                // The box name is looked up only when the box number changes. Cards from one box
                // that arrive in a row share a single lookup.
                if (!c.cardBoxNbr.equals(curCardBoxNbr)) {
                    cardBoxName = CardDatabase.getInstance(context).getCardBoxName(c.cardBoxNbr);
                    builder.setContentText(cardBoxName);

                    curCardBoxNbr = c.cardBoxNbr;
                }

                // A snapshot for the UI runnable and the notification text, which need an
                // effectively final value.
                final String myCardBoxName = cardBoxName;
                // Every 500th card the notification progress is posted under id 993993, the
                // current batch is committed and ended, and a new transaction begins after a
                // pause. With 1,234 cards, commits happen at 500 and 1000, and the final commit
                // covers 1001–1234. A later failure leaves the earlier batches committed.
                if ((cardCounter % 500) == 0) {
                    cardBoxName = CardDatabase.getInstance(context).getCardBoxName(c.cardBoxNbr);
                    builder.setProgress(sc.syncCards.size(), cardCounter, false);
                    builder.setContentText(myCardBoxName);
                    notifyManager.notify(993993, builder.build());
                    CardDatabase.getInstance(context).commitTransaction();
                    CardDatabase.getInstance(context).endTransaction();
                    try {
                        // A 200 ms pause between batches. An interrupt is only logged and the loop
                        // goes on.
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        Timber.e(ex);
                    }
                    CardDatabase.getInstance(context).beginTransaction();
                } else {
                    cardBoxName = myCardBoxName;
                }
                // Every 10th card the on-screen bar is updated. Its max is the full list size,
                // null entries included.
                if ((cardCounter % 10) == 0) {

                    try {
                        if (activity != null) {
                            // A snapshot of the counter, because the runnable may run after the
                            // loop has moved on.
                            final int progress = cardCounter;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                                            activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                            ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
                                            ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(sc.syncCards.size());
                                            ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(progress);
                                        }
                                        if (activity.findViewById(R.id.txtSyncText) != null) {
                                            activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                            ((TextView) activity.findViewById(R.id.txtSyncText)).setText(myCardBoxName);
                                        }
                                    } catch (Exception ex) {
                                        Timber.e(ex);
                                    }
                                }
                            });
                        } else {
                            Timber.d("***** UPDATING progress on main view 2 FAILED, because mainActivity was null.");
                        }
                    } catch (Exception ex) {
                        // A failure while posting the update goes to Crashlytics without being
                        // logged here.
                        try {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        } catch (Exception ex2) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }

                }

                // On an initial sync performSync has already called deleteAllData, so every card
                // goes to insertCard(c, 0) without an existence check. Otherwise a card flagged
                // deleted is removed, a known card is deleted and saved again with 1, and an
                // unknown card is saved with 0.
                if (!isInitialSync && (c.deleted == true || CardDatabase.getInstance(context).cardExists(c.cardNbr))) {
                    // A card flagged deleted is only removed; no insert follows.
                    if (c.deleted == true)
                        CardDatabase.getInstance(context).deleteCardsWhere("cardNbr=" + DatabaseUtils.sqlEscapeString(c.cardNbr), null);
                    else {
                        CardDatabase.getInstance(context).deleteCardsWhere("cardNbr=" + DatabaseUtils.sqlEscapeString(c.cardNbr), null);
                        // A known card is removed and inserted again with 1, while the else branch
                        // inserts with 0.
                        CardDatabase.getInstance(context).insertCard(c, 1);
                    }
                } else {
                    CardDatabase.getInstance(context).insertCard(c, 0);
                }
            }

            Timber.d("***** UPDATING card finished.");

            // Commits the last batch, the cards after the final multiple of 500.
            CardDatabase.getInstance(context).commitTransaction();
        } catch (Exception ex2) {
            // A failure in this handling is reported too. The already committed 500-card batches
            // stay in place, and the open batch is ended without a commit by the finally block.
            try {
                FirebaseCrashlytics.getInstance().recordException(ex2);
            } catch (Exception ex3) {
                Timber.e("Fabric was not yet initialized!");
            }
            notifyManager.cancel(993993);
            // Wrapping keeps the method free of checked exceptions. performSync's inner catch
            // receives it and shows its result-code toast.
            throw new RuntimeException(ex2);
        } finally {
            // Runs on both paths, so the batch transaction is always ended before the method
            // leaves.
            CardDatabase.getInstance(context).endTransaction();
        }

        // Runs after the transaction has ended, so it sees every card written above.
        CardDatabase.getInstance(context).removeUnusedKeywords();

        // On success the progress notification is removed once all cards are saved.
        notifyManager.cancel(993993);
    }

    /**
     * Runs one full sync on the calling thread. It marks sync flags, takes a wake lock, builds and
     * sends the request, and waits for the reply. It then applies the reply through the save
     * methods and runs cleanup. Finally it advances or resets lastSuccessfulSync and shows any
     * server messages. Separate catch blocks cover an interrupt, a failed request and any other
     * error; each releases the lock and updates the screen.
     */
    public void performSync(final Context context) {
        AppPrefs.setSyncInProgress(context, true);
        AppPrefs.setChecksumsComparable(context, true);

        // The nextSyncNoFetch flag is read, then reset to false, so it affects only this run. Its
        // value is sent in the post, and when it is true lastSuccessfulSync keeps its old value.
        boolean noFetch = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nextSyncNoFetch", false);
        if (noFetch) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("nextSyncNoFetch", false);
            editor.apply();
        }

        // keep the CPU running while syncing so the user can lay
        // the device screen down, and still have us running.
        PowerManager mgr = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. No timeout is given, so the
        // lock stays held until a release call.
        this.wakeLock = mgr.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE
                , "flashcards:flashcardsSyncWakeLock"
        );

        wakeLock.acquire();

        // update progressbar on overviewpage, so users know that we're synchronizing
        if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {

            // This runs on the sync thread and reads the fragment's folder key directly, before
            // anything is posted to the UI thread.
            Timber.d("### folderKey is " + activity.boxesFragment.getFolderKey() + " when starting sync.");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.boxesFragment.updateLernplan();
                        // immediately update content!
                        Timber.d("***** Updating mainActivity content! - WHEN starting sync");
                        activity.boxesFragment.checkIfCardboxesAvailable(true, context, false);
                        activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                        ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
                        ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
                        activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        Timber.e(ex);
                    }

                }
            });
        } else {
            Timber.d("***** mainActivity seems to be null: " + (activity == null));
        }

        // The same builder is shared with saveCardBoxes and saveCards. Its progress is later set
        // to the box count and then to the card count.
        NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.synchronizing_boxes));
        builder.setContentText(context.getString(R.string.initializing));
        builder.setSmallIcon(R.drawable.notification_icon);
        // Sets the progress indicator to a max value, the
        // current completion percentage, and "determinate"
        // state
        builder.setProgress(100, 0, false);


        Timber.d("STARTING CARDS SYNC");

        // Decides whether saveCards skips its existence checks, and whether local data is wiped
        // before the reply is applied.
        boolean isInitialSync = false;

        try {
            try {

                // isInitialSync is TRUE if lastSuccessfulSync is 0
                long lastSuccessfulSync = AppPrefs.getLongValue(context, "lastSuccessfulSync");
                if (lastSuccessfulSync == 0) {
                    isInitialSync = true;
                    Timber.d("***** This is an initial Sync. *****");
                }

                // The post holds noFetch, add, update and delete objects, each with cardboxes,
                // cards and categories, plus statistics and orders.
                JsonObject post = new JsonObject();
                post.addProperty("noFetch", noFetch);
                JsonObject addPart = new JsonObject();
                JsonObject updatePart = new JsonObject();
                JsonObject deletePart = new JsonObject();
                post.add("add", addPart);
                post.add("update", updatePart);
                post.add("delete", deletePart);

                Timber.d("SYNC: adding statistics");
                // Taken before the request is built, so deleteOldSyncData later receives the time
                // from the start of this sync rather than from after the reply.
                String lastSyncTime = CardDatabase.getInstance(context).getLastSyncTime();
                post.add("statistics", CardDatabase.getInstance(context).getSyncItems());

                Timber.d("SYNC: adding add/upd/del cardboxes");
                addPart.add("cardboxes", CardDatabase.getInstance(context).getNewBoxesForServer());
                updatePart.add("cardboxes", CardDatabase.getInstance(context).getUpdatedBoxesForServer());
                deletePart.add("cardboxes", CardDatabase.getInstance(context).getDeletedBoxesForServer());

                Timber.d("SYNC: adding add/upd/del cards");
                addPart.add("cards", CardDatabase.getInstance(context).getNewCardsForServer());
                updatePart.add("cards", CardDatabase.getInstance(context).getUpdatedCardsForServer());
                deletePart.add("cards", CardDatabase.getInstance(context).getDeletedCardsForServer());

                Timber.d("SYNC: adding add/upd/del categories");
                addPart.add("categories", CardDatabase.getInstance(context).getNewCategoriesForServer());
                updatePart.add("categories", CardDatabase.getInstance(context).getUpdatedCategoriesForServer());
                deletePart.add("categories", CardDatabase.getInstance(context).getDeletedCategoriesForServer());

                post.add("orders", CardDatabase.getInstance(context).getOrdersForServer());

                Timber.d("SYNC::Sending Request");
                // The future serves as both listener and error listener. get() blocks without a
                // timeout until Volley delivers a result, so this method must not run on the main
                // thread. An interrupt surfaces as InterruptedException and a failed request as
                // ExecutionException.
                com.android.volley.toolbox.RequestFuture<String> future = com.android.volley.toolbox.RequestFuture.newFuture();

                String url = AppPrefs.changesBothSidesUrl;
                final AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(context, post, url, future, future);

                ImageLoader.getInstance(context.getApplicationContext()).addAuthenticatedRequest(request);

                // Blocks here until the reply arrives. Nothing local has been changed yet at this
                // point.
                String json = future.get();
                // An empty reply body gives null from Gson. The logging below would then throw,
                // and the outer catch would handle it.
                final SyncContent sc = new Gson().fromJson(json, SyncContent.class);

                // Local data is wiped only after a reply has arrived and been parsed, so a failed
                // request leaves it untouched.
                if (isInitialSync) {
                    CardDatabase.getInstance(context).deleteAllData();
                }

                Timber.d("received active boxes: " + sc.activecardboxes.size());
                Timber.d("received inactive boxes: " + sc.inactivecardboxes.size());
                Timber.d("received cards: " + sc.syncCards.size());
                Timber.d("received folders: " + sc.folders.size());
                Timber.d("received card mappings: " + sc.mapTmpCardNbr.size());
                Timber.d("received category mappings: " + sc.mapTmpCategoryId.size());
                Timber.d("received server timestamp: " + sc.serverTimeStamp);
                Timber.d("received messages: " + sc.messages.size());


                // first, insert cardboxes, untilmate cards

                AppPrefs.putIntPref(context, "numOfInactiveCardboxes", sc.inactivecardboxes.size());

                // Temporary ids are mapped first, so rows created locally carry server ids before
                // the boxes and cards from the reply are matched against them.
                replaceCategoryMappings(context, sc, notifyManager, builder);

                replaceCardMappings(context, sc, notifyManager, builder);

                saveFolders(context, sc, notifyManager, builder);
                saveCardBoxes(context, sc, notifyManager, builder);
                // Observers of the cards content URI are told about the new boxes before any card
                // is written.
                context.getContentResolver().notifyChange(CardsContract.Entry.CONTENT_URI, null, false);

                Timber.d(":: DEBUG :: REPLACED BOXES");

                if (activity == null) {
                    Timber.d("***** mainActivity seems to be null: " + (activity == null));
                } else {
                    // This runnable, unlike most others here, has no try around it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("***** Updating mainActivity content! - WHILE in async task");

                            // immediately update content!
                            activity.boxesFragment.checkIfCardboxesAvailable(true, context, true);

                            // Hides the synchronizing and no-cardsets containers and shows the box
                            // list, checking each view for null.
                            if (activity.findViewById(R.id.containerSynchronizing) != null) {
                                Timber.d("***** Hiding containerSynchronizing");
                                activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                            }
                            if (activity.findViewById(R.id.containerNoCardsets) != null) {
                                activity.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                            }
                            if (activity.findViewById(R.id.overview_container_cardboxes) != null) {
                                activity.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                            }

                            // Shows the score and day streak from the reply on the overview, when
                            // those views exist.
                            if (activity.findViewById(R.id.overview_study_points) != null) {
                                ((TextView) activity.findViewById(R.id.overview_study_points)).setText(context.getString(R.string.studyPoints) + " " + sc.currentScore);
                            }
                            if (activity.findViewById(R.id.overview_days_in_row) != null) {
                                ((TextView) activity.findViewById(R.id.overview_days_in_row)).setText(context.getString(R.string.daysInRow) + " " + sc.daysInRow);
                            }
                        }
                    });
                }

                // now, update cards
                try {
                    Timber.d("***** :: DEBUG :: REPLACING CARDS");
                    // A failure from here down to the final release lands in the catch below. That
                    // catch leaves lastSuccessfulSync unchanged.
                    saveCards(context, sc, notifyManager, builder, isInitialSync);
                    Timber.d("***** :: DEBUG :: REPLACED CARDS");

                    // Cleanup runs only after every card has been saved: removing deleted items,
                    // resetting updated flags, deleting sync data older than lastSyncTime, and
                    // removing orphan cards.
                    int deleted = CardDatabase.getInstance(context).removeDeletedItems();
                    Timber.d("LOCAL DELETES AFTER SYNC: " + deleted);

                    int resetUpdatedFlags = CardDatabase.getInstance(context).resetUpdatedFlags();
                    Timber.d("LOCAL UPDATES CLEANED AFTER SYNC: " + resetUpdatedFlags);
                    CardDatabase.getInstance(context).deleteOldSyncData(lastSyncTime);
                    CardDatabase.getInstance(context).deleteOrphanCards();
                    // Cleared here and set again below if the checksums differ.
                    AppPrefs.setCompleteSyncRequired(context, false);

                    // compare the checksum of the local cards with what's on the server
                    if (AppPrefs.shouldCompareChecksums(context)) {

                        // The local checksum is read after all cleanup, so it reflects the final
                        // state of the database.
                        String localCardsetChecksum = CardDatabase.getInstance(context).getChecksumOfLocalCards();
                        String remoteCardsetChecksum  = sc.checksum;

                        Timber.d("***** localChecksum: " + localCardsetChecksum + " vs. remoteChecksum: " + remoteCardsetChecksum);


                        // A mismatch only counts when both checksums are present. A null local
                        // checksum or a missing or empty remote one is treated like a match and advances the
                        // timestamp. On a mismatch the timestamp is set to 0, so the next run is
                        // an initial sync that deletes all local data first.
                        if (localCardsetChecksum != null && remoteCardsetChecksum != null && remoteCardsetChecksum.length() > 0 && !localCardsetChecksum.equals(remoteCardsetChecksum)) {
                            AppPrefs.putLongValue(context, "lastSuccessfulSync", 0);
                            AppPrefs.setCompleteSyncRequired(context, true);
                            Timber.d("*** ATTENTION: We will have to do a complete Sync next time.");
                        } else {
                            if (!noFetch) {
                                // parseLong throws on a null or non-numeric server timestamp. The
                                // catch below handles it, and lastSuccessfulSync then keeps its
                                // previous value.
                                long curTimeStamp = Long.parseLong(sc.serverTimeStamp);
                                AppPrefs.putLongValue(context, "lastSuccessfulSync", curTimeStamp);
                            }

                        }
                    } else {
                        // When checksums are not compared, the server timestamp is stored unless
                        // noFetch was set.
                        if (!noFetch) {
                            long curTimeStamp = Long.parseLong(sc.serverTimeStamp);
                            AppPrefs.putLongValue(context, "lastSuccessfulSync", curTimeStamp);
                        }
                    }

                    Timber.d("***** STREAM COMPLETELY RECEIVED! wohooo! :)");

                    // show the messages we had from server:

                    Timber.d("***** Found " + sc.messages.size() + " messages in the SYNC content.");
                    // Server messages are shown only when the activity and its progress view
                    // exist. Each one opens its own dialog, in list order.
                    if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                activity.boxesFragment.updateLernplan();

                                if (sc.messages.size() > 0) {

                                    for (int msgCntr = 0; msgCntr < sc.messages.size(); msgCntr++) {
                                        DialogUtils.showDialog(activity, sc.messages.get(msgCntr));

                                    }
                                }
                            }});

                    }

                    // A second change notification, now that cards and cleanup are done.
                    context.getContentResolver().notifyChange(CardsContract.Entry.CONTENT_URI, null, false);
                    // cancelAll removes every notification this app has posted, not just the
                    // progress one.
                    notifyManager.cancelAll();

                    // Media sync starts only on the success path and receives the attached
                    // activity.
                    ImageSync.syncMediaData(activity);

                    try {
                        // Released here on success. The catch blocks below release it on their own
                        // paths.
                        wakeLock.release();
                    } catch (RuntimeException re) {
                    } // we Don't mind if he already released it.

                    Timber.d("***** SYNC: lets get out of here :)");
                } catch (Exception ex) {
                    // Covers failures while saving cards, during cleanup or checksum handling, or
                    // in the media call. The UI only gets a toast whose text ends in " A.", and
                    // the progress views are not hidden here.
                    Timber.e(ex);

                    try {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } catch (Exception ex2) {
                        Timber.e("Fabric was not yet initialized!");
                    }

                    try {
                        wakeLock.release();
                    } catch (RuntimeException re) {
                    } // we Don't mind if he already released it.

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result-code text plus the suffix " A." tells this failure
                                // path apart in the message the user sees.
                                final String message = context.getString(R.string.synchronizing_ended_result_code) + " A.";
                                HtmlUtils.showToast(message, activity);
                            }
                        });
                    }
                }

            } catch (
                    InterruptedException ex)

            {
                // The thread was interrupted while it waited on future.get(), so no part of the
                // reply has been applied.
                Timber.e(ex);

                try {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } catch (Exception ex2) {
                    Timber.e("Fabric was not yet initialized!");
                }
                try {
                    wakeLock.release();
                } catch (RuntimeException re) {
                } // we Don't mind if he already released it.
                // With no activity there is nothing to update on screen, so the handler stops once
                // the lock is released.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                            activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                        if (activity.findViewById(R.id.txtSyncText) != null)
                            activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                        final String message = context.getString(R.string.synchronizing_canceled);
                        HtmlUtils.showToast(message, activity);
                        Timber.e("Synchronization canceled.");
                    }
                });
            } catch (
                    ExecutionException ex)

            {
                // Failures whose cause is an AuthFailureError are not reported to Crashlytics; the user
                // still sees the canceled message.
                if (!(ex.getCause() instanceof com.android.volley.AuthFailureError)) {
                    Timber.e(ex);
                    try {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } catch (Exception ex2) {
                        Timber.e("Fabric was not yet initialized!");
                    }

                }
                // Reached when future.get() reports a failed request. The lock is released and, if
                // an activity is attached, its progress views are hidden and a canceled toast is
                // shown.
                try {
                    wakeLock.release();
                } catch (RuntimeException re) {
                } // we Don't mind if he already released it.
                if (activity == null) {
                    return;
                }


                activity.runOnUiThread(new

                                               Runnable() {
                                                   @Override
                                                   public void run() {
                                                       if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                                                           activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                                       if (activity.findViewById(R.id.txtSyncText) != null)
                                                           activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                                       // Uses the activity, not the passed context, for the
                                                       // string; both give the same resource text.
                                                       final String message = activity.getString(R.string.synchronizing_canceled);
                                                       HtmlUtils.showToast(message, activity);
                                                       Timber.e("Synchronization canceled.");
                                                   }
                                               }

                );

            }

        } catch (
                Exception ex2)

        {

            // Catches everything the inner handlers do not cover, such as a null parse result or
            // failures in the folder or box saves. The lock is released and every notification is
            // cancelled.
            Timber.e(ex2);
            try {
                FirebaseCrashlytics.getInstance().recordException(ex2);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }
            try {
                wakeLock.release();
            } catch (RuntimeException re) {
            } // we Don't mind if he already released it.
            // Box saving does not post the notification, so this mainly clears anything left from
            // earlier posts.
            notifyManager.cancelAll();

            Timber.e("SYNC ERROR :(");
            // update progressbar on overviewpage, so users know that we're synchronizing (hide)
            if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                // If an activity is attached, hides the progress views, refreshes the box list and
                // shows the incomplete-sync toast.
                activity.runOnUiThread(new

                                               Runnable() {
                                                   @Override
                                                   public void run() {
                                                       try {
                                                           activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                                           activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                                           Timber.d("SYNC DONE. UPDATING OVERVIEW SCREEN");
                                                           // Passes the activity itself as the context for the
                                                           // refresh.
                                                           activity.boxesFragment.checkIfCardboxesAvailable(true, activity, true);
                                                           activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                                           Timber.d("The Sync seems to be incomplete...");
                                                           HtmlUtils.showToast(context.getString(R.string.synchronizing_uncomplete), activity);
                                                       } catch (Exception ex) {
                                                           Timber.e(ex);
                                                       }

                                                   }
                                               }
                );
            }
        }
    }
}
