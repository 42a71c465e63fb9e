/*
 * Shows one card box on a tabbed screen with four tabs: the card list, box info, co-learners and
 * statistics. It also builds an action bar whose buttons depend on the box's bought, invite and
 * add flags and on whether the user created it. onResume drives the setup in this order: it loads
 * the box by the number in the intent, builds the order, filter and category spinners, reads the
 * saved choices from the "reprefs" preferences, starts a background card-list load, wires the tab
 * and action buttons, fills the count line and queues the showcase tour. Spinner choices are
 * written back to preferences and reload the list. Server calls go through authenticated requests
 * queued on ImageLoader, and their callbacks update this screen.
 */
package com.belvifen.cards.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.adapters.CardListAdapter;
import app.adapters.UserAdapter;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.BackgroundTask;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CoLearners;
import com.belvifen.cards.model.CreateCardInfo;
import com.belvifen.cards.model.User;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.CardsException;
import com.belvifen.cards.util.callbacks.BooleanCallback;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;

import logging.core.Logger;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ActivityCardbox extends BaseCardActivity {
	/**
	 * The box on screen. It is replaced from the database on each onResume and read by the button
	 * handlers, the tabs and the request URLs.
	 */
	private CardBox cardBox;
	/**
	 * Cards from the newest finished list load; only the current task's onTaskFinished assigns it.
	 */
	private Card[] cards;
	private ListView cardListView;
	private CardListAdapter cardListAdapter;
	/**
	 * Count of cards in the current list. It stays 0 until the first load finishes, so
	 * showCardsTab shows the create-cards hint until then.
	 */
	private long cardCount = 0;
	/**
	 * The newest card-list load. Each setupCardList call replaces it, and a task that finishes
	 * after being replaced drops its result.
	 */
	private BackgroundTask cardListTask;
	/**
	 * Current list settings. They are seeded from preferences and replaced by spinner selections,
	 * and a background load reads them when it runs.
	 */
	private CardBoxOrder order;
	private CardBoxFilter filter;
	private Category category;

	private GridView colearnersGridView;
	private UserAdapter colearnersAdapter;
	private View floatingAddButton;

	/**
	 * Reads the "cardBox" string extra and asks the database for that box; onResume treats a null
	 * result as a box that cannot be shown. It expects the intent to carry extras, as onResume
	 * does when it reads the same key.
	 */
	private CardBox loadCardBox() {
		Bundle b = this.getIntent().getExtras();

		String nbrStr = b.getString("cardBox");

		return CardDatabase.getInstance(this).getBox(nbrStr);
	}

	/**
	 * Ids for the generated action bar buttons. setupActionButtons sets them, and showExplanations
	 * looks them up again to aim the tour, so the tour must run after the buttons are added.
	 */
	private int shareButtonId, inviteButtonId, deactivateButtonId, trashButtonId, editButtonId, searchButtonId;

	/**
	 * Rebuilds the action bar on every resume: deactivate, share, invite and trash when allowed,
	 * edit and search. It also shows or hides the floating add button by addAllowed, hides the
	 * statistics fragment and sets icon fonts on the tab labels.
	 */
	private void setupActionButtons() {

		// Runs first because this method is called again on each resume and adds every button
		// anew.
		clearActionBarButtons();

		this.shareButtonId = ViewIdGenerator.generateViewId(this);
		this.inviteButtonId = ViewIdGenerator.generateViewId(this);
		this.trashButtonId = ViewIdGenerator.generateViewId(this);
		this.editButtonId = ViewIdGenerator.generateViewId(this);
		this.searchButtonId = ViewIdGenerator.generateViewId(this);
		// One more id is generated but not stored
		ViewIdGenerator.generateViewId(this);

		/* Deactivate box */
		this.addActionBarButton(R.string.icon_ban_circle, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a yes answer, a request goes to deactivateBoxUrl plus the box number, and
				// the reply is read as JSON with a boolean "success" field.
				String title = getString(R.string.activeBox);
				String msg = getString(R.string.deactivateCardboxQuestion);
				String posBtn = getString(R.string.yes);
				String negBtn = getString(R.string.no);

				DialogUtils.showYesNoDialog(ActivityCardbox.this, title, msg, posBtn, negBtn, new BooleanCallback() {

					@Override
					public void onResult(boolean result) {
						if (result) {
							HtmlUtils.showToast(getString(R.string.deactivatingCardbox), ActivityCardbox.this);

							AuthenticatedStringRequest req = new AuthenticatedStringRequest(ActivityCardbox.this, AppPrefs.deactivateBoxUrl + cardBox.cardBoxNbr, new Response.Listener<String>() {
								@Override
								public void onResponse(String s) {
									Gson gson = new Gson();

									JsonObject jo = gson.fromJson(s, JsonObject.class);
									// A reply of {"success":true} shows the success toast,
									// refreshes the sync and closes the screen. A false value or a
									// network error only shows the failure toast, and the screen
									// stays open.
									boolean success = jo.get("success").getAsBoolean();

									if (success) {
										HtmlUtils.showToast(asContext().getString(R.string.deactivatingCardboxSucceeded), asContext());

										// Sync, so we get the current state from
										// the server
										CardSyncManager.getInstance().refreshSync(asContext());

										// Finish activity
										ActivityCardbox.this.finish();
									}
									else {
										HtmlUtils.showToast(asContext().getString(R.string.deactivatingCardboxFailed), asContext());
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError volleyError) {
									HtmlUtils.showToast(asContext().getString(R.string.deactivatingCardboxFailed), asContext());
								}
							});

							// Nothing is sent until the request is added to ImageLoader's
							// authenticated queue.
							ImageLoader.getInstance(asContext()).addAuthenticatedRequest(req);
						}
					}
				});

			}
		}, deactivateButtonId);

		this.setupShareButton();

		// A bought box never gets the invite button. A box that is not bought gets it when invites
		// are allowed, or when the current user is its creator even if invites are off.
		if (!cardBox.bought && (cardBox.inviteAllowed || cardBox.creatorId == AppPrefs.getUserId(asContext()))) {
			this.addActionBarButton(R.string.icon_user_plus, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ActivityCardbox.this, ActivityInvite.class);
					// ActivityInvite takes the box number under the key "boxId", not "cardBox".
					i.putExtra("boxId", cardBox.cardBoxNbr);
					ActivityCardbox.this.startActivity(i);
				}
			}, inviteButtonId);
		}

		// Only the creator of a box that is not bought can delete it.
		if (!cardBox.bought && (cardBox.creatorId == AppPrefs.getUserId(asContext()))) {
			this.addActionBarButton(R.string.icon_trash, new OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = getString(R.string.delete_cardbox);
					String msg = getString(R.string.delete_cardbox_really);
					String posBtn = getString(R.string.delete);
					String negBtn = getString(R.string.cancel);

					DialogUtils.showYesNoDialog(ActivityCardbox.this, title, msg, posBtn, negBtn, new BooleanCallback() {

						@Override
						public void onResult(boolean result) {
							if (result) {
								Logger.debug("Box will be deleted");
								// Deletion only marks the box in the local database, with no
								// request here, and then closes the screen.
								CardDatabase.getInstance(ActivityCardbox.this).markCardBoxDeleted(cardBox.cardBoxNbr);
								finish();
							}
							else {
								Logger.debug("Box will NOT be deleted");
							}
						}
					});
				}
			}, trashButtonId);
		}

		this.addActionBarButton(R.string.icon_edit, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityCardbox.this, ActivityEditCardBox.class);
				// The edit screen gets the whole CardBox object as an extra, while the other
				// screens get only the box number.
				i.putExtra("cardBox", cardBox);
				startActivity(i);
			}
		}, editButtonId);

		// The floating button is shown and wired only when the box allows adding cards.
		if (cardBox.addAllowed) {
			floatingAddButton = this.findViewById(R.id.floating_add_card_button);
			floatingAddButton.setVisibility(View.VISIBLE);

			floatingAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the flag from the cardBox field, which a later onResume may replace.
					if (cardBox.addAllowed) {
						Account account = AppPrefs.getSyncAccount(ActivityCardbox.this);

						// Card creation is refused while a sync for the
						// "com.belvifen.cards.sync.cards" authority is running on the app's sync
						// account, and the user is asked to wait instead.
						boolean isSyncActiveCards = ContentResolver.isSyncActive(account, "com.belvifen.cards.sync.cards");

						if (!isSyncActiveCards) {
							// Removing the listener first stops a second tap from sending a second
							// create request. addCard's failure paths put a listener back through
							// enableAddButton.
							disableAddButton();
							addCard();
						}
						else {
							// Show syncing toast
							HtmlUtils.showToast(getString(R.string.sync_please_wait), ActivityCardbox.this);
						}
					}
					else {
						HtmlUtils.showToast(getString(R.string.card_add_not_allowed), ActivityCardbox.this);
					}
				}
			});
		}
		else {
			// Hidden when adds are not allowed, because the button may still be visible from a
			// resume with an earlier box state.
			View btn = this.findViewById(R.id.floating_add_card_button);
			btn.setVisibility(View.GONE);
		}

		this.addActionBarButton(R.string.icon_search, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityCardbox.this, ActivitySearch.class);
				i.putExtra("cardBoxNbr", cardBox.cardBoxNbr);
				startActivity(i);
			}
		}, searchButtonId);

		View tabStatisticsView = this.findViewById(R.id.fragmentStats);
		// The statistics fragment stays hidden until its tab is chosen.
		tabStatisticsView.setVisibility(View.GONE);

		// Set font icons
		TypefaceHelper.setIconFont(findViewById(R.id.cardbox_icon_lernplan));
		TypefaceHelper.setIconFont(findViewById(R.id.lernplan_ico_repeat));
		TypefaceHelper.setIconFont(findViewById(R.id.btnLernplanStatisticsIco));
		TypefaceHelper.setRegularFont(findViewById(R.id.fragment_cardbox_cards_count));
		TypefaceHelper.setIconFont(findViewById(R.id.fragment_cardbox_cards_count_icon));
		TypefaceHelper.setIconFont(findViewById(R.id.TextView01));
		TypefaceHelper.setIconFont(findViewById(R.id.btnColearnersIco));
		TypefaceHelper.setIconFont(findViewById(R.id.TextView06));
	}

	/**
	 * Builds a guided tour over the action buttons, the three spinners and the add button, and
	 * adds an item only for views that are found. The views are looked up now, but the tour is
	 * built in a posted runnable on the root view, so it runs after onResume has returned.
	 */
	private void showExplanations() {
		final Spinner orderSpinner = (Spinner) this.findViewById(R.id.cardsOrderBy);
		final Spinner filterSpinner = (Spinner) this.findViewById(R.id.cardsFilter);
		final Spinner categorySpinner = (Spinner) this.findViewById(R.id.cardsCategories);
		final View shareButton = this.findViewById(shareButtonId);
		final View inviteButton = this.findViewById(inviteButtonId);
		final View trashButton = this.findViewById(trashButtonId);
		final View editButton = this.findViewById(editButtonId);
		final View addButton = this.findViewById(R.id.floating_add_card_button);
		final View searchButton = this.findViewById(searchButtonId);
		View rootView = this.findViewById(R.id.container_cardbox);

		rootView.post(new Runnable() {
			@Override
			public void run() {
				// Shared settings for every item in the sequence.
				ShowcaseConfig config = new ShowcaseConfig();

				// Waits 300 ms before each item is shown.
				config.setDelay(300L);

				// The sequence id "cardsetExplanation" and each item's singleUse key let the
				// library remember dismissed items, so each hint is shown only once across
				// launches.
				MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ActivityCardbox.this, "cardsetExplanation");

				sequence.setConfig(config);

				// Share button explanation
				if (shareButton != null) {
					MaterialShowcaseView.Builder shareButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					shareButtonDesc.setTarget(shareButton);
					shareButtonDesc.withRectangleShape();
					shareButtonDesc.setContentText(getString(R.string.shareButtonExplanation));
					shareButtonDesc.setDismissOnTouch(true);
					shareButtonDesc.singleUse("shareButton");
					shareButtonDesc.setDismissText(getString(R.string.understoodButton));
					shareButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(shareButtonDesc.build());
				}

				// Invite button explanation
				if (inviteButton != null) {
					MaterialShowcaseView.Builder inviteButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					inviteButtonDesc.setTarget(inviteButton);
					inviteButtonDesc.withRectangleShape();
					inviteButtonDesc.setContentText(getString(R.string.inviteButtonExplanation));
					inviteButtonDesc.setDismissOnTouch(true);
					inviteButtonDesc.singleUse("inviteButton");
					inviteButtonDesc.setDismissText(getString(R.string.understoodButton));
					inviteButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(inviteButtonDesc.build());
				}

				// Trash button explanation
				if (cardBox.bought == false && trashButton != null) {
					MaterialShowcaseView.Builder trashButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					trashButtonDesc.setTarget(trashButton);
					trashButtonDesc.withRectangleShape();
					trashButtonDesc.setContentText(getString(R.string.trashButtonExplanation));
					trashButtonDesc.setDismissOnTouch(true);
					trashButtonDesc.singleUse("trashButton");
					trashButtonDesc.setDismissText(getString(R.string.understoodButton));
					trashButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(trashButtonDesc.build());
				}

				// Edit button explanation
				if (editButton != null) {
					// Reuses a builder variable name from the trash item, but this item targets
					// the edit button with the edit text.
					MaterialShowcaseView.Builder trashButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					trashButtonDesc.setTarget(editButton);
					trashButtonDesc.withRectangleShape();
					trashButtonDesc.setContentText(getString(R.string.editButtonExplanation));
					trashButtonDesc.setDismissOnTouch(true);
					trashButtonDesc.singleUse("editButton");
					trashButtonDesc.setDismissText(getString(R.string.understoodButton));
					trashButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(trashButtonDesc.build());
				}

				// Search button explanation
				if (searchButton != null) {
					MaterialShowcaseView.Builder searchButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					searchButtonDesc.setTarget(searchButton);
					searchButtonDesc.withRectangleShape();
					searchButtonDesc.setContentText(getString(R.string.searchButtonExplanation));
					searchButtonDesc.setDismissOnTouch(true);
					searchButtonDesc.singleUse("searchButton");
					searchButtonDesc.setDismissText(getString(R.string.understoodButton));
					searchButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(searchButtonDesc.build());
				}

				// Spinners
				if (orderSpinner != null) {
					MaterialShowcaseView.Builder spinnerExplainer = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					spinnerExplainer.setTarget(orderSpinner);
					spinnerExplainer.withRectangleShape();
					spinnerExplainer.setContentText(getString(R.string.cardBoxSpinnerOrderExplanation));
					spinnerExplainer.setDismissOnTouch(true);
					spinnerExplainer.singleUse("orderSpinner");
					spinnerExplainer.setDismissText(getString(R.string.understoodButton));
					spinnerExplainer.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(spinnerExplainer.build());
				}

				if (filterSpinner != null) {
					MaterialShowcaseView.Builder spinnerExplainer = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					spinnerExplainer.setTarget(filterSpinner);
					spinnerExplainer.withRectangleShape();
					spinnerExplainer.setContentText(getString(R.string.cardBoxSpinnerFilterExplanation));
					spinnerExplainer.setDismissOnTouch(true);
					spinnerExplainer.singleUse("filterSpinner");
					spinnerExplainer.setDismissText(getString(R.string.understoodButton));
					spinnerExplainer.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(spinnerExplainer.build());
				}

				if (categorySpinner != null) {
					MaterialShowcaseView.Builder spinnerExplainer = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					spinnerExplainer.setTarget(categorySpinner);
					spinnerExplainer.withRectangleShape();
					spinnerExplainer.setContentText(getString(R.string.cardBoxSpinnerCategoryExplanation));
					spinnerExplainer.setDismissOnTouch(true);
					spinnerExplainer.singleUse("categorySpinner");
					spinnerExplainer.setDismissText(getString(R.string.understoodButton));
					spinnerExplainer.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(spinnerExplainer.build());
				}

				// Add button
				if (addButton != null) {
					MaterialShowcaseView.Builder addButtonDesc = new MaterialShowcaseView.Builder(ActivityCardbox.this);

					addButtonDesc.setTarget(addButton);
					addButtonDesc.withRectangleShape();
					addButtonDesc.setContentText(getString(R.string.addButtonExplanation));
					addButtonDesc.setDismissOnTouch(true);
					addButtonDesc.singleUse("addButton");
					addButtonDesc.setDismissText(getString(R.string.understoodButton));
					addButtonDesc.setSkipText(getString(R.string.skipButton));

					sequence.addSequenceItem(addButtonDesc.build());
				}

				// Items play in the order they were added: share, invite, trash, edit, search, the
				// three spinners and then add.
				sequence.start();
			}
		});
	}

	/**
	 * Chooses how to share from these inputs: the bought flag, the first letter of viewOption
	 * ('M', 'F', or empty and null), the first letter of applyOption ('Y' or not), and whether the
	 * user created the box. There are two outcomes. shareLink sends a fixed prefix plus the box
	 * number, and fetchAccessLink asks the server for a link. In three creator cases the user
	 * picks between them in a yes/no dialog. In the other cases an explanation dialog is shown
	 * whose confirm button runs one of them.
	 */
	private void setupShareButton() {
		// Share the box
		this.addActionBarButton(R.string.icon_share_alt, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String explainText;
				DialogInterface.OnClickListener confirmListener;

				// Bought boxes always share the plain link after the explanation.
				if (cardBox.bought) {
					explainText = getString(R.string.shareLinkExplanation_boughtCardset);

					confirmListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareLink();
						}
					};
				}
				else if (cardBox.viewOption != null && cardBox.viewOption.length() > 0 && (cardBox.viewOption.charAt(0) == 'M')) {
					if (cardBox.applyOption != null && cardBox.applyOption.length() > 0 && (cardBox.applyOption.charAt(0) == 'Y')) {
						if (cardBox.creatorId == AppPrefs.getUserId(asContext())) {
							String positiveButtonText = getString(R.string.direct);
							String negativeButtonText = getString(R.string.apply);
							explainText = getString(R.string.shareLinkExplanation_privateApplyCreator);

							// Positive ("direct") fetches an access link and negative ("apply")
							// shares the plain link. The return skips the common dialog at the
							// end.
							DialogUtils.showYesNoDialog(ActivityCardbox.this, getString(R.string.choose_kind_of_sharing_link), explainText, positiveButtonText, negativeButtonText, new BooleanCallback() {

								@Override
								public void onResult(boolean result) {
									if (result == true) {
										fetchAccessLink();
									}
									else {
										shareLink();
									}
								}
							});
							return;
						}
						else {
							explainText = getString(R.string.shareLinkExplanation_privateApplyNoCreator);

							confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shareLink();
								}
							};
						}
					}
					else {
						if (cardBox.creatorId == AppPrefs.getUserId(asContext())) {
							explainText = getString(R.string.shareLinkExplanation_privateNoApplyCreator);

							confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									fetchAccessLink();
								}
							};
						}
						else {
							explainText = getString(R.string.shareLinkExplanation_privateNoApplyNoCreator);

							confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shareLink();
								}
							};
						}
					}
				}
				else if (cardBox.viewOption == null || cardBox.viewOption.length() == 0 || cardBox.viewOption.charAt(0) == 'F') {
					if (cardBox.applyOption != null && cardBox.applyOption.length() > 0 && (cardBox.applyOption.charAt(0) == 'Y')) {
						if (cardBox.creatorId == AppPrefs.getUserId(asContext())) {
							explainText = getString(R.string.shareLinkExplanation_friendsApplyCreator);
							String sharedWithFriendsText = getString(R.string.menu_friends) + "/" + getString(R.string.apply);

							// The negative label joins the friends and apply strings with "/", so
							// it reads "friends/apply" in the current language.
							DialogUtils.showYesNoDialog(ActivityCardbox.this, getString(R.string.choose_kind_of_sharing_link), explainText, getString(R.string.direct), sharedWithFriendsText, new BooleanCallback() {

								@Override
								public void onResult(boolean result) {
									if (result == true) {
										fetchAccessLink();
									}
									else {
										shareLink();
									}
								}
							});
							return;
						}
						else {
							explainText = getString(R.string.shareLinkExplanation_friendsApplyNoCreator);

							confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shareLink();
								}
							};
						}
					}
					else {
						if (cardBox.creatorId == AppPrefs.getUserId(asContext())) {
							explainText = getString(R.string.shareLinkExplanation_friendsNoApplyCreator);
							String positiveButtonText = getString(R.string.everyone);
							String negativeButtonText = getString(R.string.menu_friends);

							// Here the positive button ("everyone") fetches an access link and the
							// negative one ("friends") shares the plain link.
							DialogUtils.showYesNoDialog(ActivityCardbox.this, getString(R.string.choose_kind_of_sharing_link), explainText, positiveButtonText, negativeButtonText, new BooleanCallback() {

								@Override
								public void onResult(boolean result) {
									if (result == true) {
										fetchAccessLink();
									}
									else {
										shareLink();
									}
								}
							});
							return;
						}
						else {
							explainText = getString(R.string.shareLinkExplanation_friendsNoApplyNoCreator);

							confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shareLink();
								}
							};
						}
					}
				}
				else {
					// Public box: share the link directly
					shareLink();
					return;
				}


				// Only branches that set both explainText and confirmListener reach this line; the
				// branches with their own choice dialog return earlier.
				DialogUtils.showDialog(ActivityCardbox.this, explainText, confirmListener);

			}
		}, this.shareButtonId);
	}

	/**
	 * Taps on the add button do nothing until a listener is set again; visibility is unchanged.
	 */
	private void disableAddButton() {
		View btn = this.findViewById(R.id.floating_add_card_button);
		btn.setOnClickListener(null);
	}

	/**
	 * The listener installed after a failed create. It checks only addAllowed and not the sync
	 * state, then removes itself before calling addCard, so a double tap sends one request.
	 */
	private void enableAddButton() {
		View btn = this.findViewById(R.id.floating_add_card_button);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cardBox.addAllowed) {
					View btn = ActivityCardbox.this.findViewById(R.id.floating_add_card_button);

					btn.setOnClickListener(null);

					addCard();
				}
				else {
					HtmlUtils.showToast(getString(R.string.card_add_not_allowed), ActivityCardbox.this);
				}
			}
		});
	}

	/**
	 * Adds a new card
	 */
	private void addCard() {
		// Disables the button here too, so a call from enableAddButton's listener is covered the
		// same way as one from the first listener.
		this.disableAddButton();

		try {
			// The URL is createCardUrl, the box number, "/" and the current unix seconds; box
			// "123" at time 1000 gives createCardUrl + "123/1000".
			int ts = HtmlUtils.unixTime();
			String boxNbr = cardBox.cardBoxNbr;
			String url = AppPrefs.createCardUrl + boxNbr + "/" + String.valueOf(ts);
			AuthenticatedStringRequest req = new AuthenticatedStringRequest(this, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					try {
						GsonBuilder gsonBuilder = new GsonBuilder();

						// Any dates in the reply are read in the yyyy-MM-dd format.
						gsonBuilder.setDateFormat("yyyy-MM-dd");

						Gson gson = gsonBuilder.create();

						// The reply maps to CreateCardInfo. success says whether a card was
						// reserved, and cardIds[0] is its new server number.
						CreateCardInfo createCardInfo = gson.fromJson(s, CreateCardInfo.class);
						UserProfile profile = AppPrefs.getSavedProfile(asContext());

						if (createCardInfo.success) {
							int newCardId = createCardInfo.cardIds[0];
							// A number of 0 or below counts as failure. The CardsException's
							// message is shown as a toast and the button is re-enabled.
							if (newCardId < 1) {
								throw new CardsException("Invalid cardId");
							}
							else {
								// The new card goes after the highest order index in the box; a
								// maximum of 7 gives the new card 8.
								int maxOrderIndex = CardDatabase.getInstance(asContext()).getMaxOrderIndex(cardBox.cardBoxNbr);
								// Everything OK, so we create a new card in
								// local db
								ContentValues cv = new ContentValues();

								// The local row describes a fresh card: it is not deleted, it is
								// selected for learning, its counters are zero, daystowait is -1,
								// and its question and answer texts are empty until the editor
								// fills them.
								int now = HtmlUtils.unixTime();

								cv.put("cardBoxNbr", cardBox.cardBoxNbr);
								cv.put("cardNbr", newCardId);
								cv.put("deleted", 0);
								cv.put("created", now);
								cv.put("copyOf", 0);
								cv.put("orderIndex", maxOrderIndex + 1);
								cv.put("selectedForLearning", true);
								cv.put("multipleChoice", false);
								cv.put("knownInPlannedRow", 0);
								cv.put("knownInRow", 0);
								cv.put("timesKnown", 0);
								cv.put("timesNotKnown", 0);
								cv.put("daystowait", -1);
								cv.put("lastPlannedPlayedTs", 0);
								cv.put("lastPlannedPlayed", "0000-00-00 00:00:00");
								cv.put("delay", 0);
								cv.put("favorite", 0);

								cv.put("answer", "");
								cv.put("answerPureText", "");
								cv.put("question", "");
								cv.put("questionPureText", "");

								// A positive row id means the insert worked. The card is read back
								// by its server number and opened in the editor with mode
								// "creating". On this path the button stays disabled, and the
								// setupActionButtons call in the next onResume wires it again.
								long addCardId = CardDatabase.getInstance(asContext()).addCard(cv);
								if (addCardId > 0) {
									// Open card for editing
									Card c = CardDatabase.getInstance(asContext()).getCard(String.valueOf(newCardId));

									Intent i = new Intent(ActivityCardbox.this, ActivityEditCard.class);
									i.putExtra("cardBox", cardBox);
									i.putExtra("card", c);
									i.putExtra("mode", "creating");

									startActivity(i);
								}
								else {
									throw new CardsException("Saving new card failed");
								}
							}
						}
						else {
							// success false means no card was created. Pro users get a
							// limit-reached toast. Other users get a dialog whose yes button opens
							// ActivityMain with "gotoShopMerchant" set to 0, while no replaces
							// this screen with ActivityMain.
							if (profile.pro_user) {
								String msg = getString(R.string.maximum_cards_per_box_reached);
								HtmlUtils.showToast(msg, asContext());
							}
							else {
								new AlertDialog.Builder(asContext()).setTitle(R.string.popup_become_pro_user).setMessage(R.string.popup_become_pro_user_cards_msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							    		@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent i = new Intent(ActivityCardbox.this, ActivityMain.class);
											i.putExtra("gotoShopMerchant", 0);
											ActivityCardbox.this.startActivity(i);
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											replaceWith(ActivityMain.class);
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
							}
							
							// Runs for both kinds of user, so the button works again once the
							// message is dismissed.
							enableAddButton();
						}

					}
					catch (CardsException ce) {
						enableAddButton();

						String msg = ce.getMessage();
						HtmlUtils.showToast(msg, asContext());
					}
					catch (JsonParseException jpe) {
						enableAddButton();
						HtmlUtils.showToast(getString(R.string.online_required_create_card), asContext());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// Network failures re-enable the button and show the same online-required
					// message.
					enableAddButton();
					String msg = getString(R.string.online_required_create_card);
					HtmlUtils.showToast(msg, asContext());
				}
			});

			String toastText = this.getString(R.string.checking_cards_restnum);

			// Shown right away, before the request is queued, while the server checks how many
			// cards may still be added.
			HtmlUtils.showToastWithDuration(toastText, asContext(), Toast.LENGTH_SHORT);

			ImageLoader.getInstance(this).addAuthenticatedRequest(req);
		}
		catch (NumberFormatException nfe) {
			enableAddButton();

			String msg = getString(R.string.cardset_not_yet_online);
			HtmlUtils.showToast(msg, asContext());
		}

	}

	/**
	 * Wires the four tab buttons to their show methods. The start button opens ActivityStudyConfig
	 * with the box number.
	 */
	private void setupNavigationButtons() {
		findViewById(R.id.containerBoxInfo).setVisibility(View.VISIBLE);

		findViewById(R.id.btnLernplanStatistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStatisticsTab();
			}
		});

		findViewById(R.id.btnColearners).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showColearnersTab();
			}
		});

		findViewById(R.id.btnCardboxInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInfoTab();
			}
		});

		findViewById(R.id.btnCards).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCardsTab();
			}
		});

		findViewById(R.id.btnLernplanStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityCardbox.this, ActivityStudyConfig.class);
				intent.putExtra("cardBox", cardBox.cardBoxNbr);
				ActivityCardbox.this.startActivity(intent);
			}
		});

		// The exam button may be missing from the layout, so it is checked first. When present, it
		// opens the same study screen with "exam" set to true.
		if (findViewById(R.id.btnLernplanExam) != null) {
			findViewById(R.id.btnLernplanExam).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ActivityCardbox.this, ActivityStudyConfig.class);
					intent.putExtra("cardBox", cardBox.cardBoxNbr);
					intent.putExtra("exam", true);
					ActivityCardbox.this.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Reloads the card list from the order, filter and category saved for this box. The keys are
	 * "cardbox_order_", "cardbox_filter_" and "cardbox_category_" plus the box number, with
	 * defaults "fixedOrder", "all" and "-1". The "-1" default matches the "All" entry that
	 * setupSpinners puts in the category list.
	 */
	private void setupCardList() {
		Logger.debug("***** SETUP CARD LIST");
		// The settings are read from preferences, not from the spinners, so the spinner handlers
		// must commit the new value before calling this method.
		order = new CardBoxOrder(this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, "fixedOrder"), ActivityCardbox.this);
		filter = new CardBoxFilter(this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, "all"), ActivityCardbox.this);
		category = new Category();
		category.categoryId = this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");

		cardListView = (ListView) ActivityCardbox.this.findViewById(R.id.listOfCards);

		// Disable the line border
		cardListView.setDivider(null);
		cardListView.setDividerHeight(0);

		// The database query runs off the main thread. onTaskFinished then builds the adapter,
		// updates the count label and switches to the cards tab.
		BackgroundTask t = new BackgroundTask() {
			private Card[] loadedCards;

			@Override
			public void runInBackground() {
				// This runs on the thread pool executor. It keeps its result in the task, and
				// onTaskFinished copies it to cards and cardCount only for the latest load.
				loadedCards = CardDatabase.getInstance(ActivityCardbox.this).getFilteredCards(cardBox, order, filter, category);
			}

			@Override
			public void onTaskFinished() {
				// Example: two quick spinner changes start task A and then task B. cardListTask
				// now points to B, so if A finishes after B, its cards are thrown away and never
				// replace B's list.
				if (cardListTask != this) {
					return;
				}
				cards = loadedCards;
				cardCount = cards.length;
				// A new adapter is built for every load and given the same order, filter and
				// category that the query used.
				cardListAdapter = new CardListAdapter(ActivityCardbox.this, cards);

				cardListAdapter.setListView(cardListView);
				cardListAdapter.setOrder(order);
				cardListAdapter.setFilter(filter);
				cardListAdapter.setCategory(category);

				TextView cl = (TextView) findViewById(R.id.TextView06);
				// The cards tab label shows the list icon and the count, for example "(12)".
				cl.setText(getString(R.string.icon_list_alt) + " (" + cardCount + ")");

				// Load and apply adapter
				cardListView.setAdapter(cardListAdapter);

				// After each load the cards tab is selected and its empty hint is refreshed from
				// the new count.
				showCardsTab();

				// Restore scroll-position
				SharedPreferences prefs = ActivityCardbox.this.getSharedPreferences("reprefs", Context.MODE_PRIVATE);

				// The saved scroll position for this box defaults to 0, the top of the list.
				int lastKnownPos = prefs.getInt("list_position_" + cardBox.cardBoxNbr, 0);

				Logger.debug("Restoring position " + lastKnownPos + " for cardbox " + cardBox.cardBoxNbr);

				cardListView.setSelectionFromTop(lastKnownPos, 0);
			}
		};

		// Set before execution starts, so onTaskFinished compares itself with this task.
		cardListTask = t;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fills the three spinners. Each has a header at index 0 that cannot be picked and is drawn in
	 * gray. Orders have 7 entries and filters 9. Categories come from the database, with the
	 * header "-2" and "All" "-1" added in front. Each spinner is set to the value saved for this
	 * box before the listeners that save and reload are attached.
	 */
	private void setupSpinners() {
		final Spinner orderSpinner = (Spinner) this.findViewById(R.id.cardsOrderBy);
		final Spinner filterSpinner = (Spinner) this.findViewById(R.id.cardsFilter);
		final Spinner categorySpinner = (Spinner) this.findViewById(R.id.cardsCategories);

		final CardBoxOrder[] orders = new CardBoxOrder[7];

		orders[0] = new CardBoxOrder("", this);
		orders[1] = new CardBoxOrder("fixedOrder", this);
		orders[2] = new CardBoxOrder("updated", this);
		orders[3] = new CardBoxOrder("new", this);
		orders[4] = new CardBoxOrder("lasttimeplayed", this);
		orders[5] = new CardBoxOrder("difficulty", this);
		orders[6] = new CardBoxOrder("alphabet", this);

		final CardBoxFilter[] filters = new CardBoxFilter[9];

		filters[0] = new CardBoxFilter("", this);
		filters[1] = new CardBoxFilter("all", this);
		filters[2] = new CardBoxFilter("active", this);
		filters[3] = new CardBoxFilter("not_active", this);
		filters[4] = new CardBoxFilter("favorites", this);
		filters[5] = new CardBoxFilter("known", this);
		filters[6] = new CardBoxFilter("not_known", this);
		filters[7] = new CardBoxFilter("partially_known", this);
		filters[8] = new CardBoxFilter("not_yet_played", this);

		Category header = new Category();
		header.categoryId = "-2";
		header.categoryName = getString(R.string.cardbox_category);

		Category all = new Category();
		all.categoryId = "-1";
		all.categoryName = getString(R.string.cardbox_category_all);

		ArrayList<Category> categoriesTemp = CardDatabase.getInstance(asContext()).getBoxCategories(cardBox.cardBoxNbr);

		// The header goes to index 0 and "All" to index 1, which moves the database categories up
		// by two positions.
		categoriesTemp.add(0, header);
		categoriesTemp.add(1, all);

		// Copies the list into a typed Category array for the adapter; toArray alone gives
		// Object[].
		final Category[] categories = Arrays.copyOf(categoriesTemp.toArray(), categoriesTemp.toArray().length, Category[].class);

		// Category names may hold HTML. They are converted to plain text so the spinner does not
		// show tags.
		for (int i = 0; i < categories.length; i++) {
			Category cat = categories[i];

			Spanned tempName = HtmlUtils.toSpanned(cat.categoryName);

			cat.categoryName = tempName.toString();
		}
		// Returning false for position 0 makes the header entry in the dropdown impossible to
		// pick.
		ArrayAdapter<CardBoxOrder> orderAdapter = new ArrayAdapter<CardBoxOrder>(ActivityCardbox.this, android.R.layout.simple_spinner_item, orders) {
			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					// Disable the first item so the header cannot be selected
					return false;
				}
				else {
					return true;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;

				if (position == 0) {
					// Set the header color to gray
					mTextView.setTextColor(Color.GRAY);
				}
				else {
					// Set the item text color to black
					mTextView.setTextColor(Color.BLACK);
				}

				return mView;

			}
		};

		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderSpinner.setAdapter(orderAdapter);

		// Walks the orders until the saved value matches. A saved "updated" stops at 2. An unknown
		// value runs to 7 and is reset to 0, which shows the header.
		int spinPos = 0;
		String savedOrderValue = this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, "fixedOrder");

		for (int i = 0; i < 7; i++) {
			if (orders[i].getValue().equals(savedOrderValue)) {
				break;
			}
			spinPos++;
		}

		// Fall back to the first entry if nothing matched
		if (spinPos >= 7) {
			spinPos = 0;
		}

		orderSpinner.setSelection(spinPos);

		ArrayAdapter<CardBoxFilter> filterAdapter = new ArrayAdapter<CardBoxFilter>(ActivityCardbox.this, android.R.layout.simple_spinner_item, filters) {
			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					// Disable the first item so the header cannot be selected
					return false;
				}
				else {
					return true;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;

				if (position == 0) {
					// Set the header color to gray
					mTextView.setTextColor(Color.GRAY);
				}
				else {
					// Set the item text color to black
					mTextView.setTextColor(Color.BLACK);
				}

				return mView;

			}
		};

		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinner.setAdapter(filterAdapter);

		// The saved string goes through CardBoxFilter, and its getValue is compared with the
		// entries' getValue, the same way the array entries are compared.
		CardBoxFilter savedFilter = new CardBoxFilter(this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, "all"), this);

		spinPos = 0;

		for (int i = 0; i < 9; i++) {
			if (filters[i].getValue().equals(savedFilter.getValue())) {
				break;
			}
			spinPos++;
		}

		// Fall back to the first entry if nothing matched
		if (spinPos >= 9) {
			spinPos = 0;
		}

		Logger.debug("*** We set the position of the filter spinner to: " + spinPos);

		filterSpinner.setSelection(spinPos);

		ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(ActivityCardbox.this, android.R.layout.simple_spinner_item, categories) {
			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					// Disable the first item so the header cannot be selected
					return false;
				}
				else {
					return true;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;

				if (position == 0) {
					// Set the header color to gray
					mTextView.setTextColor(Color.GRAY);
				}
				else {
					// Set the item text color to black
					mTextView.setTextColor(Color.BLACK);
				}

				return mView;

			}
		};

		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);

		spinPos = 0;
		String savedCategory = this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");

		// The default "-1" matches "All" at index 1. An unknown id runs past the end and falls
		// back to the header at 0.
		for (Category category : categories) {
			if (category.categoryId.equals(savedCategory)) {
				break;
			}
			spinPos++;
		}

		// Fall back to the first entry if nothing matched
		if (spinPos >= categories.length) {
			spinPos = 0;
		}

		categorySpinner.setSelection(spinPos);

		// Listeners are attached after setSelection, but a spinner can still report its first
		// selection once it is laid out. That reload is harmless because only the newest load's
		// result is kept.
		orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				CardBoxOrder order = (CardBoxOrder) adapterView.getItemAtPosition(i);

				ActivityCardbox.this.order = order;

				// Persist selection into preferences
				ActivityCardbox.this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("cardbox_order_" + cardBox.cardBoxNbr, order.getValue()).commit();

				ActivityCardbox.this.setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				CardBoxFilter filter = (CardBoxFilter) adapterView.getItemAtPosition(i);

				ActivityCardbox.this.filter = filter;

				// Persist selection into preferences
				ActivityCardbox.this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("cardbox_filter_" + cardBox.cardBoxNbr, filter.getValue()).commit();

				ActivityCardbox.this.setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				Category category = (Category) adapterView.getItemAtPosition(i);

				ActivityCardbox.this.category = category;

				// Persist selection into preferences
				ActivityCardbox.this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("cardbox_category_" + cardBox.cardBoxNbr, category.categoryId).commit();

				ActivityCardbox.this.setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		if (filter != null) {
			for (int j = 0; j < 9; j++) {
				if (filters[j].getValue().equals(filter.getValue())) {
					break;
				}
			}
		}

		if (order != null) {
			for (int j = 0; j < 7; j++) {
				if (orders[j].getValue().equals(order.getValue())) {
					break;
				}
			}
		}

		if (category != null) {
			for (int j = 0; j < categories.length; j++) {
				if (categories[j].categoryId.equals(category.categoryId)) {
					break;
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when the window is created.
		// Everything else happens in onResume, so the screen is rebuilt each time the user comes
		// back from another screen.
		ThemeHelper.applyNoActionBarTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardbox);
	}

	@Override
	protected void onResume() {
		Logger.debug("***** ONRESUME!");

		super.onResume();

		// If the box number from the intent is not in the database, onResume returns and sets
		// nothing up.
		if (!(CardDatabase.getInstance(ActivityCardbox.this).cardBoxExists(this.getIntent().getExtras().getString("cardBox")))) {
			return;
		}

		this.cardBox = loadCardBox();

		if (cardBox == null) {
			// The box could not be loaded, so this view is closed

			super.finish();

			return;
		}

		// Spinners are built before the settings are read and the list load starts.
		setupSpinners();

		this.order = new CardBoxOrder(this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, "fixedOrder"), ActivityCardbox.this);
		this.filter = new CardBoxFilter(this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, "all"), ActivityCardbox.this);
		category = new Category();
		category.categoryId = this.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");

		Logger.debug("*** Order is: " + order.toString());
		Logger.debug("*** Filter is: " + filter.toString());
		Logger.debug("*** Category is: " + category.toString());

		// The list loads in the background while the rest of onResume continues on the main
		// thread.
		this.setupCardList();

		TypefaceHelper.setBoldHtml(this.findViewById(R.id.cardbox_txt_lernplan), cardBox.cardBoxName);

		this.setupNavigationButtons();
		this.setupActionButtons();
		// The count line mode is a long preference stored under the box number plus "box_setting",
		// cast to int. Values 0 to 5 fill the count, and any other value leaves it as it was.
		this.updateCardCount((int) AppPrefs.getLongValue(this, cardBox.cardBoxNbr + "box_setting"));
		
		// The create-cards hint gets other text only for this one package-name prefix and for box
		// names starting with "TFA".
		if (asContext().getPackageName().startsWith("net.partner.example.app")) {
			// We are on the TFA-Version

			if (cardBox.cardBoxName.startsWith("TFA")) {
				// We have a TFA-Cardset
				TextView txtCreateCardsHint = (TextView) findViewById(R.id.cardbox_create_cards_hint);
				txtCreateCardsHint.setText(getResources().getText(R.string.cardbox_create_cards_hint_special));
			}
		}
		
		// Runs last so that the generated action buttons exist when the tour looks them up.
		this.showExplanations();
	}

	/**
	 * Asks the server for an access link for this box. The response body is used unchanged as the
	 * text for the share chooser. Failures are logged and a connection-error toast is shown.
	 */
	private void fetchAccessLink() {
		final String url = AppPrefs.accessLinkUrl + cardBox.cardBoxNbr;
		AuthenticatedStringRequest req = new AuthenticatedStringRequest(ActivityCardbox.this, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String accessLink) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, accessLink);

				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.debug(error.getMessage());
				HtmlUtils.showToast(getString(R.string.msg_connection_error_title), ActivityCardbox.this);
			}
		});

		HtmlUtils.showToast(getString(R.string.fetching_access_link), this);
		ImageLoader.getInstance(this).addAuthenticatedRequest(req);
	}

	/**
	 * Needs no network. The shared text is the link-prefix string resource with the box number
	 * appended, so box "123" gives that prefix followed by "123".
	 */
	private void shareLink() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.cardset_link_prefix) + cardBox.cardBoxNbr);
		sendIntent.setType("text/plain");

		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
	}

	/**
	 * Switches to the card list. The create-cards hint is visible while cardCount is 0 or less,
	 * which includes the time before the first load finishes.
	 */
	private void showCardsTab() {
		Logger.debug("***** SHOW THE CARDS!");

		final View createCardsHint = findViewById(R.id.cardbox_create_cards_hint);
		if (cardCount <= 0) {
			createCardsHint.setVisibility(View.VISIBLE);
		}
		else {
			createCardsHint.setVisibility(View.GONE);
		}

		// The other three tab buttons are deselected and given the gray background. The cards
		// button is selected and gets the bottom-border drawable.
		findViewById(R.id.btnCardboxInfo).setSelected(false);
		findViewById(R.id.btnCardboxInfo).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnLernplanStatistics).setSelected(false);
		findViewById(R.id.btnLernplanStatistics).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnColearners).setSelected(false);
		findViewById(R.id.btnColearners).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnCards).setSelected(true);
		findViewById(R.id.btnCards).setBackgroundColor(Color.WHITE);
		findViewById(R.id.btnCards).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border_bottom));

		// Only the card list container stays visible; the other three panels are hidden.
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.containerCardList).setVisibility(View.VISIBLE);
	}

	/**
	 * Switches to the info tab and fills it from the current cardBox on each call, so the data
	 * reflects the latest onResume.
	 */
	private void showInfoTab() {
		findViewById(R.id.btnCards).setSelected(false);
		findViewById(R.id.btnCards).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnLernplanStatistics).setSelected(false);
		findViewById(R.id.btnLernplanStatistics).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnColearners).setSelected(false);
		findViewById(R.id.btnColearners).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnCardboxInfo).setSelected(true);
		findViewById(R.id.btnCardboxInfo).setBackgroundColor(Color.WHITE);
		findViewById(R.id.btnCardboxInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border_bottom));

		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.VISIBLE);

		// Fill box with information
		Date d = new Date();
		// created holds unix seconds, so it is multiplied by 1000 to get milliseconds; 86400
		// becomes 86400000, one day after the epoch.
		d.setTime(cardBox.created * 1000L);

		Logger.debug("DATE OF CARDBOX: " + d.toString());

		// Formatted with the default locale's date style, and the creator's name is appended after
		// a comma.
		String datestr = SimpleDateFormat.getDateInstance().format(d);

		((TextView) findViewById(R.id.cardbox_created)).setText(datestr + ", " + cardBox.creatorName);
		((TextView) findViewById(R.id.cardbox_created)).setTextColor(ContextCompat.getColor(this, R.color.belvifen_green));
		findViewById(R.id.cardbox_created).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Open the profile of the creator

				Intent i = new Intent(ActivityCardbox.this, ActivityProfile.class);
				// Tapping the creation line opens the creator's profile, with the id passed as a
				// string under "userId".
				i.putExtra("userId", String.valueOf(cardBox.creatorId));
				ActivityCardbox.this.startActivity(i);
			}
		});

		((TextView) findViewById(R.id.cardbox_numOfCards)).setText(String.valueOf(cardBox.numOfCards));
		((TextView) findViewById(R.id.cardbox_numOfLearners)).setText(String.valueOf(cardBox.numOfLearners));
		((TextView) findViewById(R.id.cardbox_editAllowed)).setText(cardBox.editAllowed ? getString(R.string.yes) : getString(R.string.no));
		((TextView) findViewById(R.id.cardbox_addAllowed)).setText(cardBox.addAllowed ? getString(R.string.yes) : getString(R.string.no));
		((TextView) findViewById(R.id.cardbox_inviteAllowed)).setText(cardBox.inviteAllowed ? getString(R.string.yes) : getString(R.string.no));

		final WebView webv = (WebView) findViewById(R.id.txtInfoTxt);
		webv.setBackgroundColor(0xFFFFFFFF);

		// The box description for mobile is wrapped into card HTML and shown in the WebView with a
		// white background.
		String html = HtmlUtils.buildCardHtml(cardBox.cardBoxDescriptionMobile, this);

		HtmlUtils.loadHtmlIntoWebView(html, webv, this);
	}

	/**
	 * Switches to the co-learners tab and requests the list for this box each time it is shown.
	 */
	protected void showColearnersTab() {

		findViewById(R.id.btnCards).setSelected(false);
		findViewById(R.id.btnCards).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnCardboxInfo).setSelected(false);
		findViewById(R.id.btnCardboxInfo).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnLernplanStatistics).setSelected(false);
		findViewById(R.id.btnLernplanStatistics).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnColearners).setSelected(true);
		findViewById(R.id.btnColearners).setBackgroundColor(Color.WHITE);
		findViewById(R.id.btnColearners).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border_bottom));

		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);

		findViewById(R.id.containerColearners).setVisibility(View.VISIBLE);

		// Parse JSON of co-learners

		Response.Listener<String> stringListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				CoLearners coLearners = null;

				Gson gson = new GsonBuilder().create();

				// The JSON response is parsed into CoLearners; an empty body gives null with Gson.
				coLearners = gson.fromJson(response, CoLearners.class);

				// A null result or an empty list returns early, so the grid keeps whatever it
				// showed before.
				if (coLearners == null || coLearners.colearners.length <= 0) {
					return;
				}

				ArrayList<User> colearnerList = new ArrayList<User>();

				for (User colearner : coLearners.colearners) {
					colearnerList.add(colearner);
					Logger.debug("Colearner: " + colearner.userName);
				}

				colearnersGridView = (GridView) ActivityCardbox.this.findViewById(R.id.colearnersGridView);
				// A new adapter is built on each response from the users copied out of the array,
				// each shown with the fragment_friend layout.
				colearnersAdapter = new UserAdapter(ActivityCardbox.this, R.layout.fragment_friend, colearnerList);
				colearnersGridView.setAdapter(colearnersAdapter);
				colearnersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
						// Tapping a co-learner opens their profile, with the user id passed as a
						// string.
						User user = (User) adapter.getItemAtPosition(position);

						Intent i = new Intent(ActivityCardbox.this, ActivityProfile.class);
						i.putExtra("userId", String.valueOf(user.userId));
						ActivityCardbox.this.startActivity(i);
					}
				});

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request is only reported to Crashlytics, and nothing is shown to the
				// user. An exception from Crashlytics itself is caught and logged.
				try {
					FirebaseCrashlytics.getInstance().recordException(error);
				}
				catch (Exception e) {
					Logger.error("Fabric was not yet initialized!");
				}
			}
		};

		AuthenticatedStringRequest jsonObjectRequest = new AuthenticatedStringRequest(this, AppPrefs.coLearnersUrl + cardBox.cardBoxNbr, stringListener, errorListener);

		ImageLoader.getInstance(this).addAuthenticatedRequest(jsonObjectRequest);
	}

	/**
	 * Shows the statistics fragment, which comes from the layout and is found by its id through
	 * the framework fragment manager. It is asked to update for this box on every switch.
	 */
	protected void showStatisticsTab() {
		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.VISIBLE);

		findViewById(R.id.btnCards).setSelected(false);
		findViewById(R.id.btnCards).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnCardboxInfo).setSelected(false);
		findViewById(R.id.btnCardboxInfo).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnColearners).setSelected(false);
		findViewById(R.id.btnColearners).setBackgroundColor(Color.parseColor("#edebed"));

		findViewById(R.id.btnLernplanStatistics).setSelected(true);
		findViewById(R.id.btnLernplanStatistics).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border_bottom));

		FragmentStatistics f = (FragmentStatistics) getFragmentManager().findFragmentById(R.id.fragmentStats);

		f.updateStatistics(cardBox.cardBoxNbr);
	}

	/**
	 * Fills the count line for one learning setting, from 0 to 5. The setting picks the icon and
	 * the format string at the same index in the lernsettings_short array. Setting 0 fills two
	 * numbers, today's plan cards and today's new cards. Settings 1 to 5 fill one count from
	 * getCardsCountForBox. Any other value returns with the text unchanged.
	 */
	protected void updateCardCount(int lernsetting) {
		String boxNbr = cardBox.cardBoxNbr;
		// The keywords setting for this box is a boolean preference stored under the box number
		// plus "box_keywordssetting".
		boolean showAssociationCards = AppPrefs.getBooleanValue(this, cardBox.cardBoxNbr + "box_keywordssetting");
		// The category filter is built from the box and passed to every count query below.
		String category = CardDatabase.buildCategoryFilter(cardBox, this);

		// The icon view is hidden first; the switch below sets its text.
		findViewById(R.id.fragment_cardbox_cards_count_icon).setVisibility(View.GONE);

		String textForCount = "";

		switch(lernsetting) {
			case 0:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_calendar));
				// For example, a format with two placeholders and counts of 5 and 3 fills in 5
				// plan cards and 3 new cards for today.
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).countLearnplanCardsToday(showAssociationCards, "0", boxNbr, category), CardDatabase.getInstance(this).countNewCardsToday(showAssociationCards, "0", boxNbr, category));
				break;
			case 1:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_list_alt));
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).getCardsCountForBox("0", boxNbr, showAssociationCards, lernsetting, category));
				break;
			case 2:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_star));
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).getCardsCountForBox("0", boxNbr, showAssociationCards, lernsetting, category));
				break;
			case 3:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_asterisk));
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).getCardsCountForBox("0", boxNbr, showAssociationCards, lernsetting, category));
				break;
			case 4:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_remove));
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).getCardsCountForBox("0", boxNbr, showAssociationCards, lernsetting, category));
				break;
			case 5:
				TypefaceHelper.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_pie_chart));
				textForCount = String.format(getResources().getStringArray(R.array.lernsettings_short)[lernsetting], CardDatabase.getInstance(this).getCardsCountForBox("0", boxNbr, showAssociationCards, lernsetting, category));
				break;
			default:
				return;
		}


		View txtCount = findViewById(R.id.fragment_cardbox_cards_count);
		
		// The formatted text is rendered as HTML, so the format strings may contain markup.
		TypefaceHelper.setHtml(txtCount, textForCount);
	}
}
