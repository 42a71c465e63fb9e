/*
 * Runs a two-way sync of card boxes, cards, categories and folders between the local database and
 * the server, and shows its progress in the main activity's views and in a notification.
 * initiateSync checks the account, then either asks the sync framework for a refresh or shows that
 * a sync is already running. sync blocks on one network call that sends local additions, updates,
 * deletions, statistics and orders as JSON. It then applies the response in a fixed order: id
 * mappings, folders, card boxes, cards, and finally cleanup and checksum bookkeeping. The single
 * instance keeps the main activity and the wake lock in shared fields, so each UI step checks the
 * activity for null and posts its work to the UI thread.
 */
package com.belvifen.cards.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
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
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenPutRequest;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardMapping;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CategoryMapping;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.SyncContent;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FileHelper;
import com.belvifen.cards.util.SyncUtils;
import com.belvifen.cards.util.TXTUtil;

import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Holds the sync state that all callers share through the single instance: the activity stored by
 * initiateSync and the wake lock of the latest sync run.
 */
public class SyncManager
{
	private static SyncManager sInstance;

	/**
	 * May be null when a sync runs without a screen; each UI update below checks it before posting
	 * to the UI thread.
	 */
	private ActivityMain activity;
	/**
	 * Replaced on each call to sync, so the release calls act on the lock created by the latest
	 * run.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * user shares the activity and wake lock fields.
	 */
	public static SyncManager instance()
	{
		if (sInstance == null)
		{
			sInstance = new SyncManager();
		}
		return sInstance;
	}

	/**
	 * Returns the stored activity as a Context, which is null until initiateSync has stored an
	 * activity.
	 */
	public Context getContext() {
		return activity;
	}

	/**
	 * Stores the activity first, so that this initiateSync call and later sync runs direct their
	 * UI updates to it.
	 */
	public void initiateSync(Context context, ActivityMain mainActivity, String reason)
	{
		this.activity = mainActivity;
		initiateSync(context);
	}

	/**
	 * Picks one of three outcomes. With no configured account it shows a short toast. With no
	 * active sync for the cards authority it hides the progress views and requests a refresh
	 * through SyncUtils. With a sync already active it shows a toast and an indeterminate progress
	 * bar. Any exception is logged, shown in a toast and reported, and nothing is rethrown.
	 */
	public void initiateSync(Context context)
	{
		try
		{
			Account activeAccount = Prefs.getAccount(context);

			if (activeAccount == null)
			{
				Timber.d("no account found");
				TXTUtil.belvifenToastWithLength(context.getString(R.string.no_account_found), this.activity, Toast.LENGTH_SHORT);
			}
			else if (!ContentResolver.isSyncActive(activeAccount, "com.belvifen.cards.sync.cards"))
			{
				// The progress views are hidden here; sync makes them visible again once it starts
				// running.
				Timber.d("TRIGGERING SYNC REFRESH");
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
									activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
								}
								if (activity.findViewById(R.id.txtSyncText) != null) {
									activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
								}
							} catch (Exception e) {
								Timber.e(e);
							}
						}
					});
				}
				Timber.d("Calling SyncUtils.TriggerRefresh...");
				SyncUtils.TriggerRefresh(context, "com.belvifen.cards.sync.cards");
			}
			else
			{
				TXTUtil.belvifenToastWithLength(context.getString(R.string.synchronizing), this.activity, Toast.LENGTH_SHORT);
				Timber.d("NOT TRIGGERING SYNC REFRESH - ALREADY ACTIVE");
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Timber.d("The sync seems still to be running...");
							try
							{
								Timber.d("***** Updating mainActivity content! - WHILE sync is already running");
								if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
								{
									activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
									((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
								}
								if (activity.findViewById(R.id.txtSyncText) != null)
								{
									((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
									activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
								}
							}
							catch (Exception e)
							{
								Timber.e(e);
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			Timber.e(e);
			TXTUtil.belvifenToast("Could not start sync: " + e.getMessage(), context);
			// The Crashlytics call has its own try, so a failure inside it is only logged and
			// cannot escape this handler; the same pattern repeats below.
			try
			{
				Crashlytics.logException(e);
			}
			catch (Exception e2)
			{
				Timber.e("Fabric was not yet initialized!");
			}
		}
	}

	/**
	 * Writes the received cards in batches of 500 per transaction, pausing 200 ms between batches,
	 * and updates the notification and on-screen progress as it goes. On failure it cancels the
	 * sync notification and rethrows as RuntimeException; the open batch ends without being marked
	 * successful, while earlier batches stay committed.
	 */
	protected void replaceCards(Context context, final SyncContent syncContent, NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder, boolean initialSync)
	{
		DBHelper.getInstance(context).beginTransaction();
		try
		{
			Timber.d("***** UPDATING Cards.");
			// Counts every list entry, including null ones, so batch boundaries and progress
			// follow list positions rather than the number of cards written.
			int counter = 0;
			// Holds the box of the previous card, so the box name is looked up only when the box
			// changes; with cards grouped by box, that is once per box.
			String currentCardSet = "";
			String currentCardSetVerbose = "";
			for (Card card : syncContent.syncCards)
			{
				counter++;
				if (card == null)
				{
					continue;
				}
				if (!card.cardBoxNbr.equals(currentCardSet))
				{
					currentCardSetVerbose = DBHelper.getInstance(context).getCardBoxName(card.cardBoxNbr);
				 	// Only sets the builder text; the notification is posted at the next multiple
				 	// of 500.
				 	mBuilder.setContentText(currentCardSetVerbose);
					currentCardSet = card.cardBoxNbr;
				}

				// Every 500 entries the open transaction is committed and a new one begins. For
				// example, 1200 cards are written in transactions that end at 500, at 1000 and
				// after the loop, and the first notification shows 500 of 1200.
				if (counter % 500 == 0)
				{
					currentCardSetVerbose = DBHelper.getInstance(context).getCardBoxName(card.cardBoxNbr);
					mBuilder.setProgress(syncContent.syncCards.size(), counter, false);
					mBuilder.setContentText(currentCardSetVerbose);
					mNotifyManager.notify(993993, mBuilder.build());
					DBHelper.getInstance(context).setTransactionSuccessful();
					DBHelper.getInstance(context).endTransaction();

					try
					{
						// If the pause is interrupted, the interruption is only logged and the
						// loop goes on with a new transaction.
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						Timber.e(e);
					}

					DBHelper.getInstance(context).beginTransaction();
				}

				// add progress info every 10 cards
				if (counter % 10 == 0)
				{
					try
					{
						if (activity != null)
						{
							// The anonymous Runnable can capture only final locals, and these
							// copies keep this iteration's values for when it runs later on the UI
							// thread.
							final String curSet = currentCardSetVerbose;
							final int progress = counter;
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
										{
											activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
											((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
											((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(syncContent.syncCards.size());
											((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(progress);
										}
										if (activity.findViewById(R.id.txtSyncText) != null)
										{
											activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
											((TextView) activity.findViewById(R.id.txtSyncText)).setText(curSet);
										}
									}
									catch (Exception e)
									{
										Timber.e(e);
									}
								}
							});
						}
						else
						{
							Timber.d("***** UPDATING progress on main view 2 FAILED, because mainActivity was null.");
						}
					}
					catch (Exception e)
					{
						try
						{
							Crashlytics.logException(e);
						}
						catch (Exception e2)
						{
							Timber.e("Fabric was not yet initialized!");
						}
					}
				}

				// Chooses the write path. On an initial sync every non-null card is added with 0,
				// even one flagged deleted. Otherwise a card that is not deleted and not yet
				// stored is added with 0. A stored card that is not deleted is removed and added
				// again with 1, and a card flagged deleted is removed with no replacement.
				if (initialSync || !card.deleted && !DBHelper.getInstance(context).cardExists(card.cardNbr))
				{
					long startTime = System.currentTimeMillis();
					DBHelper.getInstance(context).addCard(card, 0);
					long endTime = System.currentTimeMillis();
				}
				// replace card anyway
				else
				{
					if (card.deleted)
					{
						DBHelper.getInstance(context).deleteCardHard("cardNbr=?", new String[] { String.valueOf(card.cardNbr) });
					}
					else
					{
						DBHelper.getInstance(context).deleteCardHard("cardNbr=?", new String[] { String.valueOf(card.cardNbr) });
						DBHelper.getInstance(context).addCard(card, 1);
					}
				}
			}
			Timber.d("***** UPDATING card finished.");
			// Marks the last, partial batch successful; the finally block then closes it.
			DBHelper.getInstance(context).setTransactionSuccessful();
		}
		catch (Exception e)
		{
			try
			{
				Crashlytics.logException(e);
			}
			catch (Exception e2)
			{
				Timber.e("Fabric was not yet initialized!");
			}
			mNotifyManager.cancel(993993);
			throw new RuntimeException(e);
		}
		finally
		{
			// Closes whichever transaction is open when the loop finishes or fails.
			DBHelper.getInstance(context).endTransaction();
		}

		// Reached only when the card import succeeded, because the failure path rethrows before
		// this point.
		DBHelper.getInstance(context).deleteUnusedKeywords();
		mNotifyManager.cancel(993993);
	}

	/**
	 * Replaces the local folder list with the server's: every folder is deleted first, then each
	 * received folder is added, so an empty list leaves no folders.
	 */
	private void replaceFolders(Context context, SyncContent syncContent, NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder)
	{
		DBHelper.getInstance(context).deleteFolders();
		for (Folder folder : syncContent.folders) {
			DBHelper.getInstance(context).addFolder(folder);
		}
	}

	/**
	 * Renames cards created locally under temporary numbers to the numbers the server assigned, in
	 * the card, category and multiple-choice rows. sync runs this before replaceCards, so an
	 * incoming card whose number matches a renamed row counts as existing. It then takes the
	 * delete-and-add path instead of being added next to the old temporary row.
	 */
	private void applyCardNbrMappings(Context context, SyncContent syncContent, NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder)
	{
		for (CardMapping cardMapping : syncContent.mapTmpCardNbr)
		{
			Timber.d("replacing cardNbr: " + cardMapping.cardNbr_tmp + " -> " + cardMapping.cardNbr);
			ContentValues values = new ContentValues();
			values.put("cardNbr", cardMapping.cardNbr);
			DBHelper.getInstance(context).updateCard(values, "cardNbr=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardMapping.cardNbr_tmp)));
			DBHelper.getInstance(context).updateCategory(values, "cardNbr=?", new String[] { String.valueOf(cardMapping.cardNbr_tmp) });
			DBHelper.getInstance(context).updateMultipleChoice(values, "cardNbr=?", new String[] { String.valueOf(cardMapping.cardNbr_tmp) });

		}
	}

	/**
	 * Replaces each temporary category id with the server's id in the category rows, writing only
	 * the categoryId column.
	 */
	private void applyCategoryIdMappings(Context context, SyncContent syncContent, NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder)
	{
		for (CategoryMapping categoryMapping : syncContent.mapTmpCategoryId)
		{
			ContentValues values = new ContentValues();
			values.put("categoryId", categoryMapping.categoryId);
			DBHelper.getInstance(context).updateCategory(values, "categoryId=?", new String[] { String.valueOf(categoryMapping.categoryId_tmp) });
		}
	}

	/**
	 * Runs one full sync on the calling thread and blocks it until the server answers, posting
	 * each view change to the UI thread. An interrupt or request error from the network call ends
	 * with a cancel toast. Other failures before the card import end with an incomplete-sync
	 * toast. Failures from the card import on end with a result-code toast ending in A.
	 */
	@SuppressLint("Wakelock")
	public void sync(final Context context)
	{
		// Set to true at the start of every run; the checksum comparison after the card import
		// reads this flag back.
		Prefs.setMakesSenseToCompareChecksums(context, true);

		// A one-shot flag: it is read once, reset to false right away and sent to the server as
		// noFetch. While it is set, the success path does not store the server timestamp as
		// lastSuccessfulSync.
		boolean noFetch = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("nextSyncNoFetch", false);

		if (noFetch)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("nextSyncNoFetch", false);
			editor.apply();
		}

		// keep wakelock during sync
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running through the network call and the database
		// work, and ON_AFTER_RELEASE resets the user activity timer when the lock is released. No
		// timeout is given, so the lock is freed only by the release calls in the result paths.
		wakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "belvifen:belvifenSyncWakeLock");
		wakeLock.acquire()
		;
		// Refreshes the overview and shows an indeterminate progress bar with the synchronizing
		// text before any data moves.
		if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null)
		{
			Timber.d("### folderKey is " + activity.overview.getFolderKey() + " when starting sync.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// update Lernstatistik
						activity.overview.updateLernplan();

						Timber.d("***** Updating mainActivity content! - WHEN starting sync");
						activity.overview.checkIfCardboxesAvailable(true, context, false);

						// add progress bar
						activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
						((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
						((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
						activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
					}
					catch (Exception e)
					{
						Timber.e(e);
					}
				}
			});
		}
		else
		{
			Timber.d("***** mainActivity seems to be null: " + (activity == null));
		}

		// init building of notificaiton bubble
		final NotificationManager mNotifyManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The builder is only filled here; within this code it reaches the status bar only when
		// replaceCards posts it at every 500th card.
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(context.getString(R.string.synchronizing_boxes))
				.setContentText(context.getString(R.string.initializing))
				.setSmallIcon(R.drawable.notification_icon);
		mBuilder.setProgress(100, 0, false);

		Timber.d("STARTING CARDS SYNC");

		try
		{
			boolean initialSync = false;
			// A stored lastSuccessfulSync of 0 marks the run as initial; the checksum check below
			// writes 0 after a mismatch. An initial run wipes local data once the response has
			// arrived and adds every received card as new.
			if (Prefs.getLongValue(context, "lastSuccessfulSync") == 0)
			{
				initialSync = true;
				Timber.d("***** This is an initial Sync. *****");
			}

			// get the DB content and send it back to the server (folders wont be sent)
			JsonObject dbContentObj = new JsonObject();
			// The request body holds noFetch; add, update and delete objects, each with cardboxes,
			// cards and categories arrays; and statistics and orders arrays.
			dbContentObj.addProperty("noFetch", noFetch);
			JsonObject addObj = new JsonObject();
			JsonObject updObj = new JsonObject();
			JsonObject delObj = new JsonObject();
			dbContentObj.add("add", addObj);
			dbContentObj.add("update", updObj);
			dbContentObj.add("delete", delObj);

			Timber.d("SYNC: adding statistics");
			JsonArray sync = DBHelper.getInstance(context).getSyncItems();
			dbContentObj.add("statistics", sync);

			Timber.d("SYNC: adding add/upd/del cardboxes");
			JsonArray newBoxesArray = DBHelper.getInstance(context).getNewBoxes();
			addObj.add("cardboxes", newBoxesArray);

			JsonArray updatedBoxesArray = DBHelper.getInstance(context).getUpdatedBoxes();
			updObj.add("cardboxes", updatedBoxesArray);

			JsonArray deletedBoxesArray = DBHelper.getInstance(context).getDeletedBoxes();
			delObj.add("cardboxes", deletedBoxesArray);

			Timber.d("SYNC: adding add/upd/del cards");
			JsonArray newCardsArray = DBHelper.getInstance(context).getNewCards();
			addObj.add("cards", newCardsArray);

			JsonArray updatedCardsArray = DBHelper.getInstance(context).getUpdatedCards();
			updObj.add("cards", updatedCardsArray);

			JsonArray deletedCardsArray = DBHelper.getInstance(context).getDeletedCards();
			delObj.add("cards", deletedCardsArray);

			Timber.d("SYNC: adding add/upd/del categories");

			JsonArray newCategoriesArray = DBHelper.getInstance(context).getNewCategories();
			addObj.add("categories", newCategoriesArray);

			JsonArray updatedCategoriesArray = DBHelper.getInstance(context).getUpdatedCategories();
			updObj.add("categories", updatedCategoriesArray);

			JsonArray deletedCategoriesArray = DBHelper.getInstance(context).getDeletedCategories();
			delObj.add("categories", deletedCategoriesArray);

			JsonArray orderArray = DBHelper.getInstance(context).getOrders();
			dbContentObj.add("orders", orderArray);

			final SyncContent syncContent;

			Timber.d("SYNC::Sending Request");

			// The future acts as both the success and the error listener, so get returns the
			// response body or throws ExecutionException carrying the Volley error.
			RequestFuture<String> future = RequestFuture.newFuture();
			BelvifenPutRequest request = new BelvifenPutRequest(context, dbContentObj, Prefs.URL_SYNC, future, future);

			RequestManager requestManager = RequestManager.getInstance(context.getApplicationContext());
			requestManager.makeRequest(request);

			// Blocks until the response arrives. An interrupt surfaces as InterruptedException and
			// a request error as ExecutionException, and each has its own catch below.
			String response = future.get();
			Gson gson = new Gson();
			syncContent = gson.fromJson(response, SyncContent.class);

			if (initialSync)
			{
				// Runs only after future.get has returned, so a failed or interrupted request
				// leaves the existing local data in place.
				DBHelper.getInstance(context).deleteAllData();
			}

			Timber.d("received active boxes: " + syncContent.activecardboxes.size());
			Timber.d("received inactive boxes: " + syncContent.inactivecardboxes.size());
			Timber.d("received cards: " + syncContent.syncCards.size());
			Timber.d("received folders: " + syncContent.folders.size());
			Timber.d("received card mappings: " + syncContent.mapTmpCardNbr.size());
			Timber.d("received category mappings: " + syncContent.mapTmpCategoryId.size());
			Timber.d("received server timestamp: " + syncContent.serverTimeStamp);
			Timber.d("received messages: " + syncContent.messages.size());
			// Stores only the count of inactive boxes; the inactive boxes themselves are not
			// written.
			Prefs.setPreference(context, "numOfInactiveCardboxes", syncContent.inactivecardboxes.size());

			// The id mappings rename locally created rows before mergeCardBoxes and replaceCards
			// compare them with the server data by id.
			applyCategoryIdMappings(context, syncContent, mNotifyManager, mBuilder);
			applyCardNbrMappings(context, syncContent, mNotifyManager, mBuilder);
			replaceFolders(context, syncContent, mNotifyManager, mBuilder);
			mergeCardBoxes(context, syncContent, mNotifyManager, mBuilder);

			// notify that cardboxes were replaced
			context.getContentResolver().notifyChange(CardsContract.Entry.CONTENT_URI, null, false);

			Timber.d(":: DEBUG :: REPLACED BOXES");

			if (activity == null)
			{
				Timber.d("***** mainActivity seems to be null: " + (activity == null));
			}
			else
			{
				// Shows the merged box list and the score and days-in-row values from the response
				// before the card import starts.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Timber.d("***** Updating mainActivity content! - WHILE in async task");
						activity.overview.checkIfCardboxesAvailable(true, context, true);

						// if user finished intro or received cardboxes on refresh -> hide message that sync is still running / no cardboxes are available
						if (activity.findViewById(R.id.containerSynchronizing) != null)
						{
							Timber.d("***** Hiding containerSynchronizing");
							activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
						}

						if (activity.findViewById(R.id.containerNoCardsets) != null)
						{
							activity.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
						}
						if (activity.findViewById(R.id.overview_container_cardboxes) != null)
						{
							activity.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
						}

						if (activity.findViewById(R.id.overview_study_points) != null)
						{
							((TextView)activity.findViewById(R.id.overview_study_points)).setText(context.getString(R.string.studyPoints) + " " + syncContent.currentScore);
						}
						if (activity.findViewById(R.id.overview_days_in_row) != null)
						{
							((TextView)activity.findViewById(R.id.overview_days_in_row)).setText(context.getString(R.string.daysInRow) + " " + syncContent.daysInRow);
						}
					}
				});
			}

			try
			{
				Timber.d("***** :: DEBUG :: REPLACING CARDS");
				// A failed card import throws, so the cleanup steps below keep the local change markers.
				replaceCards(context, syncContent, mNotifyManager, mBuilder, initialSync);
				Timber.d("***** :: DEBUG :: REPLACED CARDS");

				// clean local deletes after synchronization
				Timber.d("LOCAL DELETES AFTER SYNC: " + DBHelper.getInstance(context).cleanDeletedItems());

				// ***** CLEAN LOCAL UPDATES AFTER SYNC
				Timber.d("LOCAL UPDATES CLEANED AFTER SYNC: " + DBHelper.getInstance(context).cleanUpdatedItems());
				// Clears the statistics entries that were sent in this request.
				DBHelper.getInstance(context).clearSyncItems();

				// delete cards of boxes that are not part of the timetable anymore
				DBHelper.getInstance(context).deleteCardsOfNonpresentBoxes();

				// Resets the refresh flag; the checksum branch below may set it again.
				Prefs.setNeedsRefresh(context, false);

				// checksum to check if we had any sync issues before (if we did it will cause a full sync next time)
				if (Prefs.getMakesSenseToCompareChecksums(context))
				{
					String localChecksum = DBHelper.getInstance(context).getChecksumOfLocalCards();
					String remoteChecksum = syncContent.checksum;
					Timber.d("***** localChecksum: " + localChecksum + " vs. remoteChecksum: " + remoteChecksum);

					// Counts as a mismatch only when both checksums exist, the remote one is
					// non-empty and they differ. In that case lastSuccessfulSync is reset to 0, so
					// the next run is an initial sync. A missing or empty remote checksum falls
					// through to storing the timestamp when noFetch is off.
					if (localChecksum != null && remoteChecksum != null && remoteChecksum.length() > 0 && !localChecksum.equals(remoteChecksum))
					{
						Prefs.setValue(context, "lastSuccessfulSync", new Long(0).longValue());
						Prefs.setNeedsRefresh(context, true);
						Timber.d("*** ATTENTION: We will have to do a complete Sync next time.");
					}
					else if (!noFetch)
					{
						// Long.parseLong throws on a missing or non-numeric timestamp. The catch
						// below then shows the result toast ending in A, and the steps after this
						// line are skipped.
						Prefs.setValue(context, "lastSuccessfulSync", Long.parseLong(syncContent.serverTimeStamp));
					}
				}
				else if (!noFetch)
				{
					Prefs.setValue(context, "lastSuccessfulSync", Long.parseLong(syncContent.serverTimeStamp));
				}

				Timber.d("***** STREAM COMPLETELY RECEIVED! wohooo! :)");
				Timber.d("***** Found " + syncContent.messages.size() + " messages in the SYNC content.");

				// Refreshes the study plan and shows each server message in its own dialog, in
				// list order.
				if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// update Lernstatistik
							activity.overview.updateLernplan();

							// if there are messages in the SYNC content, show them to the user
							if (syncContent.messages.size() > 0)
							{
								for (int i = 0; i < syncContent.messages.size(); i++)
								{
									DialogUtils.showDialog(activity, syncContent.messages.get(i));
								}
							}
						}
					});
				}

				// notify that cardboxes were replaced
				context.getContentResolver().notifyChange(CardsContract.Entry.CONTENT_URI, null, false);

				// Cancels every notification this app has shown, not only the sync one.
				mNotifyManager.cancelAll();

				// now sync images
				FileHelper.syncImages(activity);

				try
				{
					// release can throw a RuntimeException, for example when the lock is no longer
					// held; that exception is ignored here and in each catch branch below.
					wakeLock.release();
				}
				catch (RuntimeException e)
				{
					// nope :-)
				}
				Timber.d("***** SYNC: lets get out of here :)");
			}
			catch (Exception e)
			{
				// Handles failures from the card import onward: it reports the error, releases the
				// wake lock and shows the result toast ending in A.
				Timber.e(e);

				try
				{
					Crashlytics.logException(e);
				}
				catch (Exception e2)
				{
					Timber.e("Fabric was not yet initialized!");
				}
				try
				{
					wakeLock.release();
				}
				catch (RuntimeException e2)
				{
					// nope :-)
				}
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							TXTUtil.belvifenToast(context.getString(R.string.synchronizing_ended_result_code) + " A.", activity);
						}
					});
				}
			}
		}
		catch (final InterruptedException e)
		{
			// future.get was interrupted, so none of the received data has been applied. The
			// progress views are hidden and a cancel toast is shown.
			Timber.e(e);
			try
			{
				Crashlytics.logException(e);
			}
			catch (Exception e2)
			{
				Timber.e("Fabric was not yet initialized!");
			}
			try
			{
				wakeLock.release();
			}
			catch (RuntimeException e2)
			{
				// nope :-)
			}
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
							activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
						}
						if (activity.findViewById(R.id.txtSyncText) != null) {
							activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
						}
						TXTUtil.belvifenToast(context.getString(R.string.synchronizing_canceled), activity);
						Timber.e("Synchronization canceled.");
					}
				});
			}
		}
		catch (final ExecutionException e)
		{
			// An authentication failure is neither logged nor sent to Crashlytics, but it still
			// ends the sync with the same cancel toast as other request errors.
			if (!(e.getCause() instanceof AuthFailureError))
			{
				Timber.e(e);
				try
				{
					Crashlytics.logException(e);
				}
				catch (Exception e2)
				{
					Timber.e("Fabric was not yet initialized!");
				}
			}
			try
			{
				wakeLock.release();
			}
			catch (RuntimeException e2)
			{
				// nope :-)
			}
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
							activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
						}
						if (activity.findViewById(R.id.txtSyncText) != null) {
							activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
						}
						TXTUtil.belvifenToast(activity.getString(R.string.synchronizing_canceled), activity);
						Timber.e("Synchronization canceled.");
					}
				});
			}
		}
		catch (final Exception e)
		{
			// Catches failures in building the request, in parsing the response, in the mapping,
			// folder and box steps, and in the UI update before the card import. It cancels
			// notifications, hides the progress views and refreshes the overview before telling
			// the user the sync is incomplete.
			Timber.e(e);

			try
			{
				Crashlytics.logException(e);
			}
			catch (Exception e2)
			{
				Timber.e("Fabric was not yet initialized!");
			}
			try
			{
				wakeLock.release();
			}
			catch (RuntimeException e2)
			{
				// nope :-)
			}
			mNotifyManager.cancelAll();
			Timber.e("SYNC ERROR :(");
			if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
							activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
							Timber.d("SYNC DONE. UPDATING OVERVIEW SCREEN");
							activity.overview.checkIfCardboxesAvailable(true, activity, true);
							activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
							Timber.d("The Sync seems to be incomplete...");
							TXTUtil.belvifenToast(context.getString(R.string.synchronizing_uncomplete), activity);
						}
						catch (Exception e)
						{
							Timber.e(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Aligns the local card boxes with the server's active list. First, outside any transaction,
	 * each local box whose number does not start with client and is missing from that list is
	 * hard-deleted. Then, in one transaction, each active box is updated if it exists or added
	 * otherwise, and its categories are rebuilt from the received ones. Finally the active list is
	 * emptied, the progress views are hidden and SyncUtils is told the initial sync is done.
	 */
	private void mergeCardBoxes(final Context context, SyncContent syncContent, final NotificationManager mNotifyManager, final NotificationCompat.Builder mBuilder)
	{
		// delete boxes that are not mentioned in timetable anymore
		DBHelper dbHelper = DBHelper.getInstance(context);
		for (CardBox box : dbHelper.getAllBoxes(true))
		{
			// Boxes whose number starts with client are never removed here, even when the server
			// list lacks them.
			if (!box.cardBoxNbr.startsWith("client"))
			{
				boolean foundBox = false;
				// Scans the whole active list for each local box; for example, 50 local and 40
				// active boxes take 2000 comparisons.
				for (CardBox checkBox : syncContent.activecardboxes)
				{
					if (checkBox.cardBoxNbr.equals(box.cardBoxNbr))
					{
						foundBox = true;
					}
				}

				if (!foundBox)
				{
					dbHelper.deleteBoxHard(box.cardBoxNbr);
				}
			}
		}

		// prepare batch update
		DBHelper.getInstance(context).beginTransaction();
		// There is no catch here: on an exception the transaction is not marked successful,
		// endTransaction still runs in finally, and the exception reaches the generic catch in
		// sync.
		try
		{
		int counter = 0;
		for (final CardBox box : syncContent.activecardboxes)
		{
			counter++;

			// Sets the builder's text and progress only; this method never posts the notification.
			mBuilder.setContentText(TXTUtil.stripHtml(box.cardBoxName)).setProgress(syncContent.activecardboxes.size(), counter, false);
			SyncUtils.setCurrentSyncStatus(TXTUtil.stripHtml(box.cardBoxName), 0, 0, true);

			// Each column takes the box field of the same name, except updated, which comes from
			// lastUpdated, and vendorId, which comes from vendorKey.
			ContentValues cv = new ContentValues();
			cv.put("cardBoxNbr", box.cardBoxNbr);
			cv.put("cardBoxDescriptionMobile", box.cardBoxDescriptionMobile);
			cv.put("cardBoxName", box.cardBoxName);
			cv.put("folderKey", box.folderKey);
			cv.put("numOfCards", box.numOfCards);
			cv.put("numOfLearned", box.numOfLearned);
			cv.put("inviteOption", box.inviteOption);
			cv.put("editOption", box.editOption);
			cv.put("addOption", box.addOption);
			cv.put("applyOption", box.applyOption);
			cv.put("viewOption", box.viewOption);
			cv.put("editAllowed", box.editAllowed);
			cv.put("addAllowed", box.addAllowed);
			cv.put("inviteAllowed", box.inviteAllowed);
			cv.put("creatorId", box.creatorId);
			cv.put("creatorName", box.creatorName);
			cv.put("bought", box.bought);
			cv.put("created", box.created);
			cv.put("updated", box.lastUpdated);
			cv.put("vendorId", box.vendorKey);
			cv.put("questionLanguage", box.questionLanguage);
			cv.put("answerLanguage", box.answerLanguage);
			cv.put("numOfLearners", box.numOfLearners);
			cv.put("stepNotLearned", box.stepNotLearned);
			cv.put("stepZero", box.stepZero);
			cv.put("stepOne", box.stepOne);
			cv.put("stepTwo", box.stepTwo);
			cv.put("stepThree", box.stepThree);
			cv.put("stepFour", box.stepFour);
			cv.put("stepFive", box.stepFive);
			cv.put("forceSingleChoice", box.forceSingleChoice);
			cv.put("secondsPerCard", box.secondsPerCard);

			// For an existing box, relations of categories missing from the received list are
			// removed first. Then all its category rows are deleted and the received categories
			// are inserted again.
			if (dbHelper.cardBoxExists(box.cardBoxNbr))
			{
				dbHelper.updateBox(cv, "cardBoxNbr=?", new String[] { String.valueOf(box.cardBoxNbr) });

				// also delete category information when editing cardbox
				dbHelper.deleteRelationsOfRemovedCategories(box.cardBoxNbr, box.categories);
				dbHelper.deleteCategoriesOfBoxHard(box.cardBoxNbr);
				for (Category category : box.categories)
				{
					dbHelper.addCategory(category.categoryId, category.categoryName, category.preselected, box.cardBoxNbr, null, 0, 0, category.undeletable);
				}
			}
			else
			{
				// A new box gets the same clear-and-rebuild of its category rows, without the
				// relation cleanup.
				dbHelper.addBox(cv);

				// replace category information of the new cardbox
				dbHelper.deleteCategoriesOfBoxHard(box.cardBoxNbr);
				for (Category category : box.categories)
				{
					dbHelper.addCategory(category.categoryId, category.categoryName, category.preselected, box.cardBoxNbr, null, 0, 0, category.undeletable);
				}
			}

			// add progress info every box
			try
			{
				if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null)
				{
					final int progress = counter;
					final int max = syncContent.activecardboxes.size();
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
								activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
								((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.updatingCardsets));
								((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
								((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(max);
								((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(progress);
							}
							catch (Exception e)
							{
								Timber.e(e);
							}
						}
					});
				}
				else
				{
					Timber.d("***** CANNOT update progress on main view.");
				}
			}
			catch (Exception e)
			{
				Timber.e(e);
			}
		}
		DBHelper.getInstance(context).setTransactionSuccessful();
		}
		finally
		{
			DBHelper.getInstance(context).endTransaction();
		}

		if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
						activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
					}
					catch (Exception e)
					{
						Timber.e(e);
					}
				}
			});
		}
		else
		{
			Timber.d("***** CANNOT update progress on main view.");
		}

		Timber.i("Merge solution ready. Applying batch update");
		// Empties the received active list once merging is done; sync does not read
		// syncContent.activecardboxes after this call.
		syncContent.activecardboxes.clear();

		// Only asks the runtime to collect garbage; the request may be ignored.
		System.gc();

		// Called after every merge, not only after the first sync.
		SyncUtils.initialSyncDone(context);
	}

	/**
	 * Builds a ContentValues row from a Card, with one entry per field under the field's own name,
	 * including the deleted flag.
	 */
	public static ContentValues card2Values(Card card)
	{
		ContentValues cv = new ContentValues();

		cv.put("answer", card.answer);
		cv.put("answerImage", card.answerImage);
		cv.put("answerSound", card.answerSound);
		cv.put("cardBoxNbr", card.cardBoxNbr);
		cv.put("cardNbr", card.cardNbr);
		cv.put("copyOf", card.copyOf);
		cv.put("created", card.created);
		cv.put("knownInPlannedRow", card.knownInPlannedRow);
		cv.put("lastPlayed", card.lastPlayed);
		cv.put("lastTimeKnown", card.lastTimeKnown);
		cv.put("question", card.question);
		cv.put("deleted", card.deleted);
		cv.put("orderIndex", card.orderIndex);
		cv.put("questionImage", card.questionImage);
		cv.put("questionSound", card.questionSound);
		cv.put("daystowait", card.daystowait);
		cv.put("delay", card.delay);
		cv.put("favorite", card.favorite);
		cv.put("lastPlannedPlayed", card.lastPlannedPlayed);
		cv.put("lastPlannedPlayedTs", card.lastPlannedPlayedTs);
		cv.put("repetition", card.repetition);
		cv.put("knownInRow", card.knownInRow);
		cv.put("multipleChoice", card.multipleChoice);
		cv.put("selectedForLearning", card.selectedForLearning);
		cv.put("timesKnown", card.timesKnown);
		cv.put("timesNotKnown", card.timesNotKnown);

		return cv;
	}
}
