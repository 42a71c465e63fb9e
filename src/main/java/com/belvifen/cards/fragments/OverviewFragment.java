package com.belvifen.cards.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityFolders;
import com.belvifen.cards.activity.ActivityFriends;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityNotifications;
import com.belvifen.cards.activity.ActivityRanking;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.BackgroundTask;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;

import app.adapters.CardBoxAdapter;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class OverviewFragment extends Fragment {
	
	/**
	 * Kept from onCreateView so onViewCreated can inflate the list header with the same inflater.
	 */
	private LayoutInflater layoutInflater;
	
	/**
	 * Assigned only in setupOverview, which runs only when "showHeader" is true; updateLernplan
	 * returns early otherwise, so these are not read while unset.
	 */
	private View todayContainer;
	private View tomorrowContainer;

	private View yesterdayContainer;
	/**
	 * Found in the header view by setupOverview and hidden there at once.
	 */
	private View progressCardboxes;
	
	/**
	 * Null until the first load finishes; onViewCreated, checkIfCardboxesAvailable and the folder
	 * spinner create it, and later loads either replace it or call updateCardBoxes on it.
	 */
	private CardBoxAdapter adapter;
	/**
	 * Set in onCreateView; every view lookup in the click handlers and async callbacks goes
	 * through it, so it must exist before any of them runs.
	 */
	public View rootView;
	
	private ListView cardBoxList;
	private ProgressBar progressBar;
	/**
	 * Current contents of the list; replaced whole by database loads and by the inactive-box
	 * server response rather than changed in place.
	 */
	ArrayList<CardBox> cardBoxes = new ArrayList<CardBox>();
	/**
	 * Action-bar button ids are generated at runtime in setupActionBar and kept so showTutorial
	 * can find the same views again later.
	 */
	private int searchButtonId;
	private int notificationsButtonId;
	private int addCardsetButtonId;
	private int syncButtonId;
	private int activityButtonId;
	/**
	 * True while the list shows locally stored (active) boxes, false while it shows server-fetched
	 * inactive boxes; async completions test it so a late result for one mode does not overwrite
	 * the list of the other.
	 */
	private boolean showActiveCardboxes = true;
	/**
	 * "0" is the All-folders entry and disables filtering in loadCardBoxesOfFolder; "-1" is the
	 * edit-folders entry of the spinner; setupFolderSpinner overwrites this from the
	 * "currentFolder" preference.
	 */
	private String folderKey = "0";

	private Timer timer;

	/**
	 * Rebuilds the action bar from scratch: clears old buttons, adds refresh (only with
	 * "showHeader"), search, notifications and the drawer button, then starts the tutorial; needs
	 * rootView already set because the floating add button is looked up there.
	 */
	private void setupActionBar(final View headerView) {
		// Ids are generated before the buttons are added because each button is registered under
		// its id, and the tutorial and badge code below look the buttons up by these ids.
		searchButtonId = ViewIdGenerator.generateViewId(getActivity());
		notificationsButtonId = ViewIdGenerator.generateViewId(getActivity());
		addCardsetButtonId = R.id.floating_add_cardset_button;
		syncButtonId = ViewIdGenerator.generateViewId(getActivity());
		activityButtonId = ViewIdGenerator.generateViewId(getActivity());

		((BaseCardActivity)getActivity()).clearActionBarButtons();

		// A missing "is_demo_account" preference counts as false, so the add button is shown by
		// default.
		if (!AppPrefs.getBooleanPrefWithDefault(getActivity(), "is_demo_account", Boolean.FALSE)) {
			rootView.findViewById(R.id.floating_add_cardset_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.floating_add_cardset_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Creation is refused while a sync on the cards authority is running;
					// otherwise createCardbox asks the server for the remaining box quota first.
					if (ContentResolver.isSyncActive(AppPrefs.getSyncAccount(getActivity()), "com.belvifen.cards.sync.cards")) {
						HtmlUtils.showToast(getActivity().getString(R.string.sync_please_wait), getActivity());
					} else {
						createCardbox();
					}
				}
			});
		} else {
			// we hide the addCardset button if this is a demo account !
			rootView.findViewById(R.id.floating_add_cardset_button).setVisibility(View.GONE);
		}

		// Add the refresh icon
		View.OnClickListener synchRefresh = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual sync is blocked only when the user restricted sync to Wi-Fi and the
				// device is not on Wi-Fi; every other combination proceeds.
				if (!AppPrefs.isOnWifi(getActivity()) && AppPrefs.isSyncWifiOnly(getActivity())) {
					HtmlUtils.showToast(getActivity().getString(R.string.synchronizing_not_allowed_no_wlan), getActivity());
				} else {
					// Switches the list back to active boxes of the stored folder before reloading
					// login, stats and messages and attaching the sync manager with the current
					// folderKey.
					showActiveCardboxes(headerView);
					((ActivityMain)getActivity()).loadLogin();
					SyncHelper.refreshStatsAndMessages(getActivity());
					CardSyncManager.getInstance().attachActivity(getActivity(), ((ActivityMain)getActivity()), folderKey);
				}
			}

		};

		// Without "showHeader" the refresh button never exists, so the tutorial's lookup of
		// syncButtonId returns null and that step is skipped.
		if (getArguments().getBoolean("showHeader")) {
			((BaseCardActivity) getActivity()).addActionBarButton(R.string.icon_refresh, synchRefresh, syncButtonId);
		}
		
		// Add the search icon
		((BaseCardActivity)getActivity()).addActionBarButton(R.string.icon_search, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ActivitySearch.class);
				startActivity(intent);
			}
		}, searchButtonId);
		
		// Add the notifications icon
		((BaseCardActivity)getActivity()).addActionBarButton(R.string.icon_bell, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking resets the bell to its normal colours, clearing the red unread state
				// before opening the notifications screen.
				ImageView bgImage = (ImageView)view.findViewById(R.id.abMenuButtonImage);
				bgImage.setImageResource(R.color.button_background_overflow);
				TextView iconText = (TextView)view.findViewById(R.id.abMenuButtonIcon);
				iconText.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_actionbar_control_element_text));
				Intent intent = new Intent(getActivity(), ActivityNotifications.class);
				startActivity(intent);
			}
		}, notificationsButtonId);
		// Bell colouring: a saved profile with at least one unseen notification gets a red
		// background and white icon; no profile or zero unseen gets the normal colours.
		if (AppPrefs.getSavedProfile(getActivity()) != null && AppPrefs.getSavedProfile(getActivity()).numOfUnseenNotifications > 0) {
			// The bar buttons live in the activity's action bar, not in rootView, so they are
			// found through the activity.
			ImageView bgImage = (ImageView)getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage);
			bgImage.setImageResource(R.color.button_background_overflow_red);
			TextView iconText = (TextView)getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon);
			iconText.setTextColor(Color.WHITE);
		} else {
			ImageView bgImage = (ImageView)getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage);
			bgImage.setImageResource(R.color.button_background_overflow);
			TextView iconText = (TextView)getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon);
			iconText.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_actionbar_control_element_text));
		}

		((BaseCardActivity)getActivity()).addActionBarButton(R.string.icon_bullhorn, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ActivityMain activityMain = ((ActivityMain)getActivity());

				activityMain.toggleRightDrawer();
			}
		}, activityButtonId);
		// ***********************
		// Show the tutorial
		// ***********************
		showTutorial();
	}
		
	
	// *****************************
	// Showing cardset creation page
	// *****************************
	private void createCardbox() {

		// Asks the server for the box quota before opening the editor; the editor is only started
		// from inside the success callback.
		AuthenticatedStringRequest stringRequest = new AuthenticatedStringRequest(getActivity(), AppPrefs.createBoxLimitUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				UserProfile userProfile = AppPrefs.getSavedProfile(getActivity());
				
				Gson gson = new Gson();
				// The response must be a JSON object holding the three integer fields read below;
				// a missing field makes get return null and the call fail.
				JsonObject jsonResponse = gson.fromJson(response, JsonObject.class);
				Integer numOfCreatedCardboxes = jsonResponse.get("numOfCreatedCardboxes").getAsInt();
				Integer boxesLeftToCreate = jsonResponse.get("boxesLeftToCreate").getAsInt();
				Integer maxBoxesFree = jsonResponse.get("maxBoxesFree").getAsInt();

				// Creation is blocked only when no boxes are left and the user is not pro or has
				// no saved profile; for example boxesLeftToCreate 0 with pro_user true falls
				// through to the else branch and opens the editor.
				if (boxesLeftToCreate <= 0 && (userProfile == null || !userProfile.pro_user)) {
					// With no saved profile only the failure toast is shown; with a free profile
					// the become-pro dialog is shown as well.
					if (userProfile != null) {
						Logger.debug("num of created cardboxes: " + numOfCreatedCardboxes);
						Logger.debug("PRO-User: " + userProfile.pro_user);

						if (boxesLeftToCreate < 1 && userProfile.pro_user == false) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.popup_become_pro_user)
									.setMessage(R.string.popup_become_pro_user_cardboxes_msg)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(getActivity(), ActivityMain.class);
											// Reopens the main activity with this extra so it can
											// route to the shop.
											intent.putExtra("gotoShopMerchant", 0);
											startActivity(intent);
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}

							}).setIcon(android.R.drawable.ic_dialog_alert).show();
						}
					}
					// Shown on every blocked path, also underneath the dialog.
					HtmlUtils.showToast(getString(R.string.box_could_not_be_created), getActivity());
				} else {
					// The editor opens only when a profile is saved; a null profile with boxes
					// left ends here without any visible result.
					if (userProfile != null) {
						Logger.debug("Number of created cardboxes: " + numOfCreatedCardboxes);

						String numIsLow = "";

						if (!userProfile.pro_user) {
							// Free users get a warning only at one or two boxes left; for example
							// boxesLeftToCreate 2 shows free_max_two_cardsets, while 3 or more
							// leaves numIsLow empty and shows nothing.
							if (boxesLeftToCreate == 1) {
								numIsLow = getString(R.string.free_max_one_cardset);
							} else if (boxesLeftToCreate == 2) {
								numIsLow = getString(R.string.free_max_two_cardsets);
							}
							if (!numIsLow.isEmpty()) {
								HtmlUtils.showToast(numIsLow, getActivity());
							}
						}

						// start the cardbox creation view
						Intent intent = new Intent(getActivity(), ActivityEditCardBox.class);
						startActivity(intent);
					}

				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// get the status code here
				if (error != null) {
					NetworkResponse networkResponse = error.networkResponse;

					// A response with any status other than 401 is dropped silently; a 401, a
					// missing network response (such as no connection) or a null error shows the
					// online-required toast.
					if (networkResponse != null && networkResponse.statusCode != 401) {
						// other status codes are ignored
						return;
					}
				}

				HtmlUtils.showToast(getString(R.string.online_required_create_cardbox), getActivity());

			}
		});
		// Shown right away so the user sees feedback while the quota request is in flight.
		HtmlUtils.showToastWithDuration(getString(R.string.checking_cardbox_restnum), getActivity(), 0);
		
		// Access the RequestQueue through your singleton class.
		ImageLoader.getInstance(getActivity()).addAuthenticatedRequest(stringRequest);

	}
	
	// *****************************
	// Overview display methods
	// *****************************

	private void setupOverview(final View v) {
		
		// Container for today, yesterday, tomorrow
		todayContainer = v.findViewById(R.id.overview_container_today);
		// All three rows come from the header view passed in, not from rootView.
		yesterdayContainer = v.findViewById(R.id.overview_container_yesterday);
		tomorrowContainer = v.findViewById(R.id.overview_container_tomorrow);
		
		progressCardboxes = v.findViewById(R.id.overview_progress_cardboxes);

		// The progress bar and sync text start hidden; nothing in this class makes them visible
		// again.
		progressCardboxes.setVisibility(View.GONE);
		v.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
		// Show current user stats

		updateStudyStats(v);
	
		// ***********************
		// Setting up backpanel
		// ***********************
		setupLernplanTexts();
	}

	private void setupLernplanTexts() {
		// Lernplan-Texts
		TypefaceHelper.init(getActivity());
		TypefaceHelper.setIconFont(rootView.findViewById(R.id.overview_icon_lernplan));
		TypefaceHelper.setBold(rootView.findViewById(R.id.overview_txt_lernplan));
		
		// Today
		TypefaceHelper.setHtml(todayContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
		TypefaceHelper.setRegularFont(rootView.findViewById(R.id.txtSyncText));
		TypefaceHelper.setBoldHtml(todayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_today));
		TypefaceHelper.setIconFont(todayContainer.findViewById(R.id.lernplan_ico_repeat));
		
		// Yesterday
		TypefaceHelper.setHtml(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
		TypefaceHelper.setHtml(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_yesterday));
		TypefaceHelper.setIconFont(yesterdayContainer.findViewById(R.id.lernplan_ico_checkmark));
		
		// Tomorrow
		TypefaceHelper.setHtml(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
		TypefaceHelper.setHtml(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_tomorrow));
		TypefaceHelper.setIconFont(tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark));
		
		// Hide the tomorrow checkmark
		tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark).setVisibility(View.INVISIBLE);
		
		// Cardsets
		TypefaceHelper.setIconFont(rootView.findViewById(R.id.overview_icon_cardsets));
		TypefaceHelper.setBold(rootView.findViewById(R.id.overview_txt_cardsets));
		
	}
		
	private void updateStudyStats(final View v) {
		// With no saved profile the whole stats container is hidden and no click handler is set.
		if (AppPrefs.getSavedProfile(getActivity()) != null) {
			// Display daysInRow and studyPoints in the overview
			TextView daysInRow = (TextView)v.findViewById(R.id.overview_days_in_row);
			// Label and value are joined with one space, for example the daysInRow label followed
			// by " 5".
			daysInRow.setText(getString(R.string.daysInRow) + 
					" " + AppPrefs.getSavedProfile(getActivity()).daysInRow);
			TextView studyPoints = (TextView)v.findViewById(R.id.overview_study_points);
			studyPoints.setText(getString(R.string.studyPoints) + 
					" " + AppPrefs.getSavedProfile(getActivity()).currentScore);
			// Click on studypoints will open ranking page
			v.findViewById(R.id.overview_container_studyPoints).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), ActivityRanking.class);
					startActivity(intent);
				}
			});
		} else {
			v.findViewById(R.id.overview_container_studyPoints).setVisibility(View.GONE);
		}
	}
	
	
    // fire tutorial
	private void showTutorial() {
		// start the tutorial after the view is shown to the user
		rootView.post(new Runnable() {
			public void run() {

				AppCompatActivity activity = (BaseCardActivity)getActivity();

				// The fragment may already be detached when the post runs, in which case
				// getActivity is null and nothing is shown.
				if (activity != null) {
				
					ShowcaseConfig config = new ShowcaseConfig();
				
					config.setDelay(300L);
				
					MaterialShowcaseSequence sequence =
						new MaterialShowcaseSequence(getActivity(), "mainExplanation_dev1");

					sequence.setConfig(config);

					Logger.debug("*** Looking for addCardsetButtonId: " + addCardsetButtonId);
					View addCardsetView = rootView.findViewById(addCardsetButtonId);
					
					// syncButton - bar button
					View tutorialSyncView = activity.getSupportActionBar().getCustomView().findViewById(syncButtonId);

					if (tutorialSyncView != null) {
						MaterialShowcaseView.Builder tutorialSyncButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialSyncButton.setTarget(tutorialSyncView);
						tutorialSyncButton.withRectangleShape();
						tutorialSyncButton.setContentText(getString(R.string.syncButtonExplanation));
						tutorialSyncButton.setDismissOnTouch(true);
						tutorialSyncButton.singleUse("syncButton");
						tutorialSyncButton.setDismissText(getString(R.string.understoodButton));
						tutorialSyncButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialSyncButton.build());
					}

										
					// globalSearchButton - bar button
					View tutorialGlobalSearchView = activity.getSupportActionBar().getCustomView().findViewById(searchButtonId);

					if (tutorialGlobalSearchView != null) {
						MaterialShowcaseView.Builder tutorialGlobalSearchButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialGlobalSearchButton.setTarget(tutorialGlobalSearchView);
						tutorialGlobalSearchButton.withRectangleShape();
						tutorialGlobalSearchButton.setContentText(getString(R.string.globalSearchButtonExplanation));
						tutorialGlobalSearchButton.setDismissOnTouch(true);
						tutorialGlobalSearchButton.singleUse("globalSearchButton");
						tutorialGlobalSearchButton.setDismissText(getString(R.string.understoodButton));
						tutorialGlobalSearchButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialGlobalSearchButton.build());
					}

					
					// notificationsButton - bar button
					View tutorialNotificationsView = activity.getSupportActionBar().getCustomView().findViewById(notificationsButtonId);

					if (tutorialNotificationsView != null) {
						MaterialShowcaseView.Builder tutorialNotificationsButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialNotificationsButton.setTarget(tutorialNotificationsView);
						tutorialNotificationsButton.withRectangleShape();
						tutorialNotificationsButton.setContentText(getString(R.string.notificationsButtonExplanation));
						tutorialNotificationsButton.setDismissOnTouch(true);
						tutorialNotificationsButton.singleUse("notificationsButton");
						tutorialNotificationsButton.setDismissText(getString(R.string.understoodButton));
						tutorialNotificationsButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialNotificationsButton.build());
					}

					
					// activityBarButton - bar button
					View tutorialActivityBarButtonView = activity.getSupportActionBar().getCustomView().findViewById(activityButtonId);

					if (tutorialActivityBarButtonView != null) {
						MaterialShowcaseView.Builder tutorialActivityBarButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialActivityBarButton.setTarget(tutorialActivityBarButtonView);
						tutorialActivityBarButton.withRectangleShape();
						tutorialActivityBarButton.setContentText(getString(R.string.activityBarButtonExplanation));
						tutorialActivityBarButton.setDismissOnTouch(true);
						tutorialActivityBarButton.singleUse("activityBarButton");
						tutorialActivityBarButton.setDismissText(getString(R.string.understoodButton));
						tutorialActivityBarButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialActivityBarButton.build());
					}

					
					// activeButton
					Button tutorialActiveButton = (Button)rootView.findViewById(R.id.btnActiveCardsets);
					Button tutorialInactiveButton = (Button)rootView.findViewById(R.id.btnInActiveCardsets);

					// The toggle buttons are showcased only while visible, so a hidden toggle adds
					// no tutorial step.
					if (tutorialActiveButton != null && tutorialActiveButton.getVisibility() == View.VISIBLE) {
						MaterialShowcaseView.Builder tutorialActiveCardsetsButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialActiveCardsetsButton.setTarget(tutorialActiveButton);
						tutorialActiveCardsetsButton.withRectangleShape();
						tutorialActiveCardsetsButton.setContentText(getString(R.string.activeCardsetsExplanation));
						tutorialActiveCardsetsButton.setDismissOnTouch(true);
						tutorialActiveCardsetsButton.singleUse("activeCardsets");
						tutorialActiveCardsetsButton.setDismissText(getString(R.string.understoodButton));
						tutorialActiveCardsetsButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialActiveCardsetsButton.build());
					}


					// inactiveButton
					if (tutorialInactiveButton != null && tutorialInactiveButton.getVisibility() == View.VISIBLE) {
						MaterialShowcaseView.Builder tutorialInActiveCardsetsButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialInActiveCardsetsButton.setTarget(tutorialInactiveButton);
						tutorialInActiveCardsetsButton.withRectangleShape();
						tutorialInActiveCardsetsButton.setContentText(getString(R.string.inActiveCardsetsExplanation));
						tutorialInActiveCardsetsButton.setDismissOnTouch(true);
						tutorialInActiveCardsetsButton.singleUse("inActiveCardsets");
						tutorialInActiveCardsetsButton.setDismissText(getString(R.string.understoodButton));
						tutorialInActiveCardsetsButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialInActiveCardsetsButton.build());
					}

										
					// addCardsetButton - bar button
					if (addCardsetView != null) {
						MaterialShowcaseView.Builder tutorialAddCardsetStarterButton = new MaterialShowcaseView.Builder(getActivity());
						tutorialAddCardsetStarterButton.setTarget(addCardsetView);
						tutorialAddCardsetStarterButton.withRectangleShape();
						tutorialAddCardsetStarterButton.setContentText(getString(R.string.addCardsetButtonExplanation));
						tutorialAddCardsetStarterButton.setDismissOnTouch(true);
						tutorialAddCardsetStarterButton.singleUse("addCardsetButton");
						tutorialAddCardsetStarterButton.setDismissText(getString(R.string.understoodButton));
						tutorialAddCardsetStarterButton.setSkipText(getString(R.string.skipButton));
						sequence.addSequenceItem(tutorialAddCardsetStarterButton.build());
					}

					// Items play in the order added: sync, search, notifications, activity,
					// active, inactive, add.
					sequence.start();
				}
			
			}
		});
	}

	/**
	 * Reads the folder from the "currentFolder" preference rather than the folderKey field,
	 * queries the database on the calling thread and pushes the result into the existing adapter,
	 * so the adapter must already be created.
	 */
	public void showActiveCardboxes(View headerView) {

		String folder = AppPrefs.getStringPref(getActivity().getApplicationContext(), "currentFolder", "0");
		showActiveCardboxes = true;

		cardBoxes = CardDatabase.getInstance(getActivity()).getAllBoxesSmall(folder);
		adapter.updateCardBoxes(cardBoxes);

		((Button)headerView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
		((Button)headerView.findViewById(R.id.btnInActiveCardsets)).setTextColor(Color.BLACK);

		((Button)headerView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_left);
		((Button)headerView.findViewById(R.id.btnActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
	}

	public void setupActiveButton(final View headerView) {
		((Button)headerView.findViewById(R.id.btnActiveCardsets)).setText(R.string.activeCardboxes);

		headerView.findViewById(R.id.btnActiveCardsets).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActiveCardboxes = true;
				// The method sets the flag itself as well, so this assignment and the call agree.
				showActiveCardboxes(headerView);
			}
		});

	}

	public void setupInactiveButton(final View headerView) {
		((Button)headerView.findViewById(R.id.btnInActiveCardsets)).setText(R.string.inactiveCardboxes);

		headerView.findViewById(R.id.btnInActiveCardsets).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cleared first so an active-mode database load still running discards its result
				// instead of replacing the inactive list.
				showActiveCardboxes = false;

				// The spinner sits in the same header view; its selected Folder supplies the key
				// for the server request.
				Spinner folderSpinner = (Spinner) headerView.findViewById(R.id.folderSpinner);

				// show the synchronizing container
				rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);

				// load cardboxes of current folder
				Folder current = (Folder)folderSpinner.getSelectedItem();
				// Starts the server request; the list changes only when the response arrives, and
				// on error the error handler switches back to active mode.
				loadCardBoxesOfFolder(current.folderKey);
				adapter.setListener(OverviewFragment.this);

				((Button)headerView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_right);
				((Button)headerView.findViewById(R.id.btnInActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));

				((Button)headerView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_left);
				((Button)headerView.findViewById(R.id.btnActiveCardsets)).setTextColor(Color.BLACK);
			}
		});

	}

	public void updateLernplan() {
		// Without the header the three count containers were never assigned, so the update is
		// skipped.
		if (!getArguments().getBoolean("showHeader")) {
			return;
		}


		try {
			Logger.debug("updating lernplan");

			// Counts are queried in runInBackground and written to views only in onTaskFinished,
			// keeping the database calls off the UI thread.
			new BackgroundTask() {

				long todayCount = 0;
				long yesterdayCount = 0;
				long tomorrowCount = 0;

				@Override
				public void runInBackground() {

					Logger.debug("loading lernplan");

					try {
						// If any count query throws, the exception is recorded and the remaining
						// counts stay 0, so the rows show 0 rather than failing.
						todayCount = CardDatabase.countCardsToday(getActivity());
						yesterdayCount = CardDatabase.countCardsYesterday(getActivity());
						tomorrowCount = CardDatabase.countCardsTomorrow(getActivity());
					} catch (Exception e) {
						try {
							FirebaseCrashlytics.getInstance().recordException(e);
						} catch (Exception ex) {
							Logger.warning("Fabric was not yet initialized!");
						}
					}
				}

				@Override
				public void onTaskFinished() {
					Logger.debug("loading lernplan...DONE");

					try {

						// Counts are turned into text by string concatenation, for example 12
						// becomes "12".
						HtmlUtils.setViewText(todayContainer.findViewById(R.id.fragment_lernplan_txt_count), todayCount + "");
						HtmlUtils.setViewText(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_count), yesterdayCount + "");
						HtmlUtils.setViewText(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_count), tomorrowCount + "");

						// Repeat starts the study setup screen without extras, the exam button
						// with "exam" set to true.
						todayContainer.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// START
								Intent intent = new Intent(getActivity(), ActivityStudyConfig.class);
								startActivity(intent);
							}
						});

						// The exam button is optional in the layout, so its listener is set only
						// when it exists.
						if (todayContainer.findViewById(R.id.lernplan_button_exam) != null) {
							todayContainer.findViewById(R.id.lernplan_button_exam).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// START
									Intent intent = new Intent(getActivity(), ActivityStudyConfig.class);
									intent.putExtra("exam", true);
									startActivity(intent);
								}
							});
						}

					} catch (NullPointerException npe) {
						// ignored
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// Records failures raised while creating or starting the task itself.
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception ex) {
				Logger.warning("Fabric was not yet initialized!");
			}
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		Logger.debug("Recreating FragmentOverview");
		
		// Inflated without attaching; the container attaches the returned view.
		rootView = inflater.inflate(R.layout.fragment_overview, container, false);
		// Stored for onViewCreated, which inflates the header from it.
		layoutInflater = inflater;
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the timer only if one was assigned.
		if (timer != null) timer.cancel();
	}
	
	@Override
	public void onResume(){

			// Resets to the list view; checkIfCardboxesAvailable below may switch to the empty or
			// synchronizing panel again.
			rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
			rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

		// Reload the lernplan
		Account syncAccount = AppPrefs.getSyncAccount(getActivity());

		// Without a sync account no sync can be running, so the counts are refreshed.
		boolean syncIsActive = false;

		if (syncAccount != null) {
			syncIsActive = ContentResolver.isSyncActive(syncAccount, "com.belvifen.cards.sync.cards");
		}

		if (!syncIsActive) {
			updateLernplan();
		}
		
		// Same rule as the floating add button: no creation while a cards sync is active.
		rootView.findViewById(R.id.btnCreateCardset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ContentResolver.isSyncActive(AppPrefs.getSyncAccount(getActivity()), "com.belvifen.cards.sync.cards")) {
					HtmlUtils.showToast(getActivity().getString(R.string.sync_please_wait), getActivity());
				} else {
					createCardbox();
				}


			}
		});
		
		rootView.findViewById(R.id.btnAddFriends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), ActivityFriends.class);
				startActivity(intent);

			}
		});
		
		Configuration config = getResources().getConfiguration(); 
		Locale locale = config.locale; 
				
		Logger.debug("***** Current locale: " + Locale.getDefault().toString());
		
		// "deu" is the ISO 639-2 code for German; for any other UI language the buy button and its
		// "or" separator are hidden.
		if (!locale.getISO3Language().equals("deu")) {
			rootView.findViewById(R.id.btnBuyCardset).setVisibility(View.GONE);
			rootView.findViewById(R.id.containerNoCardsetsOr).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.btnBuyCardset).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityMain)getActivity()).onPositionChanged(R.string.menu_shop);
				}
			});
		}
		
		// Attaches the sync manager with the current folderKey when the saved state says a refresh
		// is due.
		if (AppPrefs.needsRefresh(getActivity())) {
			CardSyncManager.getInstance().attachActivity(getActivity(), ((ActivityMain)getActivity()), folderKey);
		}


		// Passing runFolderSpinner true makes a successful active reload also rebuild the folder
		// spinner from current database folders.
		checkIfCardboxesAvailable(false, getActivity(), true);
		
		setupHeader(rootView.findViewById(R.id.list_header_overview));
		
		super.onResume();
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		Logger.debug("Executing onViewCreated in fragmentOverview - which will probably affect folderKey.");
		
		// **************************************************
		// Update the listview with the selected card boxes
		// **************************************************
		
		// Find the listview
		cardBoxList = (ListView)rootView.findViewById(R.id.overview_container_cardboxes);
		RelativeLayout overviewLayout = (RelativeLayout)rootView.findViewById(R.id.overviewLayout);
		
		// Inflated with no parent because the view is added as a ListView header below.
		final View headerView = layoutInflater.inflate(R.layout.list_header_overview, null);
		
		
		// **********************

		setupActionBar(headerView);

		setupInactiveButton(headerView);

		setupActiveButton(headerView);

		setupFolderSpinner(headerView);
		
		// Setup the statistics header view
		setupHeader(headerView);
		// Added before any adapter is set, which older ListView versions require for header views.
		cardBoxList.addHeaderView(headerView);
		
		if (getArguments().getBoolean("showHeader")) {
			// *********************************
			// Show and setup the overview
			// *********************************
			View mainView = headerView.findViewById(R.id.mainPageHeader);

			if (mainView != null) {
				mainView.setVisibility(View.VISIBLE);
			}
			
			
			// Setup the progress bar
			progressBar = (ProgressBar)headerView.findViewById(R.id.overview_progress_cardboxes);
			// Both the determinate and indeterminate drawables are tinted, so the bar has the same
			// colour in either mode.
			progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);
			progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);

			setupOverview(headerView);
			
			// The footer image linking to the shop is added only for builds whose package name
			// starts with this prefix.
			if (getActivity().getPackageName().startsWith("com.schluetersche.tfa.cards")) {
				// Show the add cardsets button
				ImageView imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.add_cardsets_german);
				imageView.setPadding(0, 0, 0, 0);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((ActivityMain)getActivity()).showShop(-1);
					}
				});
				cardBoxList.addFooterView(imageView);
			}
		} else {

			// The header-less variant hides the stats header and shows the activate/deactivate
			// buttons instead.
			headerView.findViewById(R.id.mainPageHeader).setVisibility(View.GONE);
			
			// Show the activation/bulkload buttons
			rootView.findViewById(R.id.activateDeactivateButtons).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
			rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
			
			// show tutorial if needed
			

			final Button activeButton = (Button)rootView.findViewById(R.id.btnActiveCardsets);
			final Button inactiveButton = (Button)rootView.findViewById(R.id.btnInActiveCardsets);
			
			// This tutorial runs only when the overview header is found inside rootView, and uses
			// its own sequence id apart from the main one.
			if (rootView.findViewById(R.id.list_header_overview) != null) {
				rootView.post(new Runnable() {
					public void run() {
						
						ShowcaseConfig config = new ShowcaseConfig();
					
						config.setDelay(300L);
					
						MaterialShowcaseSequence sequence =
							new MaterialShowcaseSequence(
									getActivity(), "FragmentOverview1");
	
						sequence.setConfig(config);

						if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {

							MaterialShowcaseView.Builder tutorialActiveCardsetsButton = new MaterialShowcaseView.Builder(
									getActivity());
							tutorialActiveCardsetsButton.setTarget(activeButton);
							tutorialActiveCardsetsButton.withRectangleShape();
							tutorialActiveCardsetsButton.setContentText(getString(R.string.activeCardsetsExplanation));
							tutorialActiveCardsetsButton.setDismissOnTouch(true);
							tutorialActiveCardsetsButton.singleUse("activeCardsets");
							tutorialActiveCardsetsButton.setDismissText(getString(R.string.understoodButton));
							tutorialActiveCardsetsButton.setSkipText(getString(R.string.skipButton));
							sequence.addSequenceItem(tutorialActiveCardsetsButton.build());

						}

						if (inactiveButton != null && inactiveButton.getVisibility() == View.VISIBLE) {

							MaterialShowcaseView.Builder tutorialInActiveCardsetsButton = new MaterialShowcaseView.Builder(
									getActivity());
							tutorialInActiveCardsetsButton.setTarget(inactiveButton);
							tutorialInActiveCardsetsButton.withRectangleShape();
							tutorialInActiveCardsetsButton.setContentText(getString(R.string.inActiveCardsetsExplanation));
							tutorialInActiveCardsetsButton.setDismissOnTouch(true);
							tutorialInActiveCardsetsButton.singleUse("inActiveCardsets");
							tutorialInActiveCardsetsButton.setDismissText(getString(R.string.understoodButton));
							tutorialInActiveCardsetsButton.setSkipText(getString(R.string.skipButton));
							sequence.addSequenceItem(tutorialInActiveCardsetsButton.build());

						}
						sequence.start();
					}
				});
			}


		}
		
		// Initial load of the stored folder; the new adapter replaces any adapter created earlier,
		// for example by onResume.
		new BackgroundTask() {
			
			@Override
			public void runInBackground() {
				// Load the card boxes
				cardBoxes = CardDatabase.getInstance(getActivity()).getAllBoxesSmall(folderKey);
			}
			
			@Override
			public void onTaskFinished() {
				try {
					adapter = new CardBoxAdapter(getActivity(), cardBoxes);
					adapter.setListener(OverviewFragment.this);

					cardBoxList.setAdapter(adapter);
				} catch (Exception e) {
					try {
						FirebaseCrashlytics.getInstance().recordException(e);
					} catch (Exception ex) {
						Logger.warning("Fabric was not yet initialized!");
					}
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Chooses between the no-cardsets panel, the synchronizing panel and the list, and in active
	 * mode reloads the boxes; synchronizing decides which panel an empty state shows, and
	 * runFolderSpinner whether the spinner is rebuilt afterwards.
	 */
	public void checkIfCardboxesAvailable(boolean synchronizing, Context context, boolean runFolderSpinner) {
		Logger.debug("***** checkIfCardboxesAvailable STARTED");

		// Copied into finals so the background task below can use them.
		final String folder = AppPrefs.getStringPref(context, "currentFolder", "0");
		final Context contextAvailableCheck = context;
		final boolean alsoFolder = runFolderSpinner;

		// Does nothing before onCreateView has set rootView.
		if (rootView != null) {

			rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);

			Account syncAccount = AppPrefs.getSyncAccount(context);

			// With no sync account only a log line is written; the no-cardsets panel stays hidden
			// from the line above.
			if (syncAccount == null) {

				Logger.debug("no account found");

			} else {
				final boolean syncIsActive = ContentResolver.isSyncActive(syncAccount, "com.belvifen.cards.sync.cards");

				// Inactive boxes exist only on the server, so their stored count is checked too;
				// for example 0 local boxes and 3 inactive counts as having boxes.
				int numOfInactives = AppPrefs.getIntPref(context, "numOfInactiveCardboxes", 0);

				Logger.debug("***** Number of inactive cardsets IS: " + numOfInactives);

				if (CardDatabase.getInstance(getActivity()).getBoxesCount() <= 0 && numOfInactives == 0) {
					Logger.debug("***** checkIfCardboxesAvailable: got no cardboxes");

					// During a sync an empty database shows the synchronizing panel instead of the
					// empty-state panel.
					if (synchronizing) {

						rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
						rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);

					} else {

						rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

						// Only the header variant shows the empty-state panel with buy, create and
						// add-friends buttons; the header-less variant keeps the list visible.
						if (getArguments().getBoolean("showHeader")) {

							// Show the container
							rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.VISIBLE);

							// Set proper font and contents for icons
							TypefaceHelper.setIconText(
									rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnBuyCardset),
									getString(R.string.icon_shopping_cart) + " " + getString(R.string.buy_cardset_now));
							TypefaceHelper.setIconText(
									rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnCreateCardset),
									getString(R.string.icon_plus) + " " + getString(R.string.create_cardset_now));
							TypefaceHelper.setIconText(
									rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnAddFriends),
									getString(R.string.icon_user_plus) + " " + getString(R.string.add_friends_now));

							Logger.debug(CardSyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");
							rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.GONE);
						} else {

							Logger.debug(CardSyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");

							rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

						}
					}
				} else {
					Logger.debug("***** checkIfCardboxesAvailable: got cardboxes");

					rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
					Logger.debug(OverviewFragment.class.toString(), "*** Setting visibility of overview_container_content to VISIBLE (#3)");

					rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

					rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

					Logger.debug("***** Starting cardbox loading task! ...");

					// In inactive mode the server-fetched list is left as it is and no reload
					// starts.
					if (showActiveCardboxes) {
						new BackgroundTask() {
							ArrayList<CardBox> loadedBoxes;

							@Override
							public void runInBackground() {
								Logger.debug("***** checkIfCardboxesAvailable - loading cardboxes");
								if (contextAvailableCheck != null) {
									// loadedBoxes stays null if the context is null; the callback
									// below then skips all updates.
									loadedBoxes = CardDatabase.getInstance(contextAvailableCheck).getAllBoxesSmall(folder);
								}
								Logger.debug("***** checkIfCardboxesAvailable - cardboxes ARE loaded");
							}

							@Override
							public void onTaskFinished() {
								Logger.debug("##### checkIfCardboxesAvailable - loaded cardboxes");
								if (contextAvailableCheck != null) {
									try {
										// Rechecked because the user may have switched to inactive
										// boxes while the query ran.
										if (showActiveCardboxes) {
											cardBoxes = loadedBoxes;
										}

										// Covers the case where this load finishes before the
										// initial load in onViewCreated has created the adapter.
										if (adapter == null) {
											adapter = new CardBoxAdapter(contextAvailableCheck, cardBoxes);
											adapter.setListener(OverviewFragment.this);
											cardBoxList.setAdapter(adapter);

										} else {
											adapter.updateCardBoxes(cardBoxes);
										}

										rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
										rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
										rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

										// The counts are refreshed after the list only when no
										// sync is running.
										if (!syncIsActive) {
											updateLernplan();
										}

										if (alsoFolder) {
											// update folder spinner as well!
											setupFolderSpinner(rootView);
										}

									} catch (Exception e) {
										try {
											FirebaseCrashlytics.getInstance().recordException(e);
										} catch (Exception ex) {
											Logger.warning("Fabric was not yet initialized!");
										}
									}
								}
								Logger.debug("***** checkIfCardboxesAvailable - loaded cardboxes and updated screen");
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}

			}
		}
	}

	public void setupHeader(View headerView) {
	}

	public String getFolderKey() {
		return folderKey;
	}

	public void loadCardBoxesOfFolder(final String folderKey) {

		// Kept so the response callback can reach the fragment's fields explicitly.
		final OverviewFragment fragment = this;

		// Set before the request, so active loads finishing meanwhile are discarded.
		showActiveCardboxes = false;

		Logger.debug("Getting boxes of folder: " + folderKey);

		String url = AppPrefs.inactiveCardBoxesUrl;

		AuthenticatedStringRequest stringRequest = new AuthenticatedStringRequest(getActivity(), url, new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {

				Gson gson = new Gson();
				JsonObject jsonResponse = gson.fromJson(result, JsonObject.class);

				ArrayList<CardBox> boxes = new ArrayList<>();

				// Every element must have all the fields read below, otherwise the callback
				// throws.
				for (JsonElement _cardBox : jsonResponse.getAsJsonArray("cardboxes")) {

					CardBox cardBox = new CardBox();

					cardBox.cardBoxNbr = _cardBox.getAsJsonObject().get("cardBoxNbr").getAsString();
					cardBox.cardBoxName = _cardBox.getAsJsonObject().get("cardBoxName").getAsString();
					cardBox.cardBoxDescriptionMobile = _cardBox.getAsJsonObject().get("cardBoxDescriptionMobile").getAsString();
					// The server's folderKey is an integer and is compared as text; with folderKey
					// "3", a box with 3 gives "3" and is kept, a box with 5 is skipped, and "0"
					// keeps every box.
					cardBox.folderKey = _cardBox.getAsJsonObject().get("folderKey").getAsInt();

					cardBox.numOfCards = _cardBox.getAsJsonObject().get("numOfCards").getAsInt();
					cardBox.stepNotLearned = _cardBox.getAsJsonObject().get("new").getAsInt();
					cardBox.stepZero = _cardBox.getAsJsonObject().get("wrong").getAsInt();
					cardBox.stepOne = _cardBox.getAsJsonObject().get("one").getAsInt();
					cardBox.stepTwo = _cardBox.getAsJsonObject().get("two").getAsInt();
					cardBox.stepThree = _cardBox.getAsJsonObject().get("three").getAsInt();
					cardBox.stepFour = _cardBox.getAsJsonObject().get("four").getAsInt();
					cardBox.stepFive = _cardBox.getAsJsonObject().get("fivePlus").getAsInt();

					if (folderKey.equals("0") || String.valueOf(cardBox.folderKey).equals(folderKey)) {

						boxes.add(cardBox);
					}

				}

				// Applied only if still in inactive mode; the cardBoxes passed to the adapter is
				// the field just set to boxes.
				if (!fragment.showActiveCardboxes) {
					fragment.cardBoxes = boxes;
					fragment.adapter.updateCardBoxes(cardBoxes);
				}


				// The list container is shown even when the filtered list is empty.
				rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
				Logger.debug("*** Setting visibility of overview_container_content to VISIBLE (#1)");
				rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the fragment falls back to active mode and restores the active button
				// styling, but the list keeps whatever it showed before.
				showActiveCardboxes = true;
				rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

				((Button) rootView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
				((Button) rootView.findViewById(R.id.btnInActiveCardsets)).setTextColor(Color.BLACK);

				((Button) rootView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_left);
				((Button) rootView.findViewById(R.id.btnActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));

				HtmlUtils.showToast(getActivity().getString(R.string.msg_connection_error_msg), getActivity());
			}

		});

		// Access the RequestQueue through your singleton class.
		ImageLoader.getInstance(getActivity()).addAuthenticatedRequest(stringRequest);

	}

	/**
	 * Fills the spinner with database folders framed by "All folders" (key "0") first and "Edit
	 * folders" (key "-1") last, restores the stored choice and reloads boxes on each selection.
	 */
	public void setupFolderSpinner(View headerView) {
		final View header = headerView;

		final Spinner folderSpinner = (Spinner) header.findViewById(R.id.folderSpinner);

		if (folderSpinner != null) {

			ArrayList<Folder> folders = CardDatabase.getInstance(getActivity()).getAllFolders();

			// show Spinner
			Spinner spinner = folderSpinner;
			spinner.setVisibility(View.VISIBLE);

			Folder defaultFolder = new Folder();
			defaultFolder.folderKey = "0";
			defaultFolder.folderName = getString(R.string.allFolders);

			folders.add(0, defaultFolder);

			Folder createFolder = new Folder();
			createFolder.folderKey = "-1";
			createFolder.folderName = getString(R.string.edit_folders);

			folders.add(createFolder);

			// get the stored folder id
			folderKey = AppPrefs.getStringPref(getActivity().getApplicationContext(), "currentFolder", "0");
			Logger.debug("Stored folderKey was: " + folderKey);

			ArrayAdapter<Folder> dataAdapter = new ArrayAdapter<Folder>(getActivity(), android.R.layout.simple_spinner_item, folders);
			// Specify the layout to use when the list of choices appears
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinner.setAdapter(dataAdapter);

			int position = 0;
			boolean found = false;

			// Linear search for the stored key; position ends at its index, for example folders 0,
			// 12, 15, -1 with stored "15" gives position 2.
			for (Folder folder : folders) {
				if (folder.folderKey.equals(folderKey)) {
					found = true;
					break;
				}
				position++;
			}

			// An unknown stored key falls back to "0"; no selection is set, so the spinner stays
			// on its first entry, which is "All folders".
			if (!found) {
				folderKey = "0";
				Logger.debug("We have the folderKey 0 because nothing found!");
			} else {
				spinner.setSelection(position);
			}

			Logger.debug("##### Setting up Folder Spinner - folderKey is: " + folderKey + " #####");

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// get the folder of that item
					Folder selectedFolder = (Folder) parent.getItemAtPosition(position);

					folderKey = selectedFolder.folderKey;

					// The edit-folders entry only opens the folder screen; the field keeps "-1"
					// and the "currentFolder" preference is not changed.
					if (folderKey.equals("-1")) {

						Intent intent = new Intent(getActivity(), ActivityFolders.class);
						startActivity(intent);

					} else {

						// reload the cardboxes of this folder
						new BackgroundTask() {

							@Override
							public void runInBackground() {

								// test if we are on active or inactive boxes!
								if (!showActiveCardboxes) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											View cardboxOverview = header.findViewById(R.id.containerSynchronizing);

											if (cardboxOverview != null) {
												cardboxOverview.setVisibility(View.VISIBLE);
											}
										}
									});

									// Saved so showActiveCardboxes and checkIfCardboxesAvailable,
									// which read "currentFolder", use the same folder.
									AppPrefs.putStringPref(getActivity().getApplicationContext(), "currentFolder", folderKey);
									Logger.debug("Saving folderKey currentFolder #1: " + folderKey);

									// showing inactive boxes ...
									loadCardBoxesOfFolder(folderKey);
								} else {
									AppPrefs.putStringPref(getActivity().getApplicationContext(), "currentFolder", folderKey);
									Logger.debug("Saving folderKey currentFolder #2: " + folderKey);

									// showing active boxes ...
									cardBoxes = CardDatabase.getInstance(getActivity()).getAllBoxesSmall(folderKey);
								}
							}

							@Override
							public void onTaskFinished() {
								try {
									// A fresh adapter is built from cardBoxes; in inactive mode
									// this is the list held before the server reply, which later
									// updates this adapter through updateCardBoxes.
									adapter = new CardBoxAdapter(getActivity(), cardBoxes);

									adapter.setListener(OverviewFragment.this);
									cardBoxList.setAdapter(adapter);
								} catch (Exception e) {
									try {
										FirebaseCrashlytics.getInstance().recordException(e);
									} catch (Exception ex) {
										Logger.warning("Fabric was not yet initialized!");
									}
								}
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}
	}

}
