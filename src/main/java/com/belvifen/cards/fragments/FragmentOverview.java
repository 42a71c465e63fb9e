/*
 * Shows the user's card boxes in a list whose header holds the study-plan counts, a folder spinner
 * and active/inactive toggle buttons, and fills the host activity's action bar with its own
 * buttons. onCreateView inflates rootView; onViewCreated builds the header, calls
 * initFolderSpinner so folderKey is read from the "currentFolder" preference, then loads boxes for
 * that folder on a LoadingTask. onResume resets the containers, may start a sync and calls
 * checkIfCardboxesAvailable, which reloads the list and rebuilds the spinner. Active boxes come
 * from DBHelper and inactive ones from a server request. Both paths write the shared cardBoxes
 * list and boxesAdapter, and the showActiveBoxes flag decides which late result may replace the
 * list.
 */
package com.belvifen.cards.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityFolders;
import com.belvifen.cards.activity.ActivityFriends;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityNotifications;
import com.belvifen.cards.activity.ActivityRanking;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.BoxesAdapter;
import com.belvifen.cards.activity.LoadingTask;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.activity.BelvifenActionBarActivity;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.SyncManager;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.IdUtil;
import com.belvifen.cards.util.SyncUtils;
import com.belvifen.cards.util.TXTUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import timber.log.Timber;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Every lifecycle path reads getArguments().getBoolean("showHeader") without a null check, so the
 * fragment needs an arguments bundle. It also casts its activity to ActivityMain and
 * BelvifenActionBarActivity, so it must be hosted by an activity of both types.
 */
public class FragmentOverview extends Fragment {

    /**
     * Stays null until the done() of a loading task assigns it. pressActiveCardboxesButton,
     * setupInactiveCardboxesButton and the inactive-box response call it directly, so they rely on
     * one of those loads having finished.
     */
    private BoxesAdapter boxesAdapter;
    /**
     * Kept from onCreateView so onViewCreated can inflate the list header with the same inflater.
     */
    private LayoutInflater layoutInflater;
    public View rootView;
    private Timer refreshTimer;
    /**
     * The list handed to boxesAdapter. Loads replace the whole reference rather than changing it
     * in place, then pass the new list to the adapter's notifyDataSetChanged(list) or build a new
     * adapter from it.
     */
    ArrayList<CardBox> cardBoxes = new ArrayList<>();
    /**
     * The ListView is the same view as overview_container_cardboxes, whose visibility the
     * placeholder logic switches on and off.
     */
    private ListView cardBoxList;
    /**
     * These three study-plan containers are only assigned by setupLernplanViews, which runs only
     * when "showHeader" is true. updateLernplan returns early otherwise, so they are never read
     * while still null on the non-main screen.
     */
    private View todayContainer;
    private View yesterdayContainer;
    private View tomorrowContainer;
    private ProgressBar progressBar;
    private View progressView;
    /**
     * True while the list should show local database boxes, false while it shows the server's
     * inactive boxes. Each asynchronous result checks this flag before it writes cardBoxes, so a
     * slow result from the other mode is dropped.
     */
    private boolean showActiveBoxes = true;
    /**
     * "0" means all folders and is also the fallback when a stored key is not found. "-1" is the
     * spinner's edit-folders entry, which opens ActivityFolders instead of filtering.
     */
    private String folderKey = "0";
    /**
     * These ids are generated in setupActionBar when the buttons are added. showTutorial later
     * uses them to find the same buttons in the action bar's custom view and point the showcase at
     * them.
     */
    private int searchButtonId;
    private int notificationsButtonId;
    private int addCardsetButtonId;
    private int syncButtonId;
    private int activityButtonId;

    /**
     * Checks whether cardboxes are available and shows either them or the matching placeholder container.
     */
    public void checkIfCardboxesAvailable(boolean showSynchronizing, final Context context, final boolean initSpinnerAfterwards) {
        // With boxes present, the list is reloaded for the stored folder. With none,
        // showSynchronizing picks the "Synchronizing" placeholder over the empty-state
        // placeholder, and initSpinnerAfterwards rebuilds the folder spinner once the load is
        // done. The passed context, not getActivity(), is used for database access and the
        // adapter.
        Timber.d("***** checkIfCardboxesAvailable STARTED");
        // The folder is read once here, so the background load uses the folder stored at call time
        // even if the field folderKey changes before the task runs.
        final String currentFolder = Prefs.getPreference(context, "currentFolder", "0");
        // Before onCreateView has run there is no view to update, so the call does nothing.
        if (rootView != null) {
            rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
            Account account = Prefs.getAccount(context);
            // Without an account the method stops here, after only hiding the empty-state
            // container.
            if(account == null){
                Timber.d("no account found");
                return;
            }
            // The sync state is captured now and checked again in done(), where the study plan is
            // refreshed only when no sync was running at call time.
            final boolean syncActive = ContentResolver.isSyncActive(account, "com.belvifen.cards.sync.cards");
            Integer numOfInactives = Prefs.getPreference(context, "numOfInactiveCardboxes", 0);
            Timber.d("***** Number of inactive cardsets IS: " + numOfInactives);
            // The list area is shown if the database holds boxes or the preference reports
            // inactive ones. For example, with 0 local boxes but numOfInactiveCardboxes = 3, the
            // list stays visible instead of the "no cardsets" placeholder.
            if (DBHelper.getInstance(getActivity()).getBoxesCount() > 0 || numOfInactives != 0) {
                Timber.d("***** checkIfCardboxesAvailable: got cardboxes");
                // If there's a cardsets or there should be one (according to Preferences)
                rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                Timber.d(FragmentOverview.class.toString(), "*** Setting visibility of overview_container_content to VISIBLE (#3)");
                rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                // If there are cardboxes, load them.
                Timber.d("***** Starting cardbox loading task! ...");
                // Only load from the database while the active boxes are shown
                if (showActiveBoxes) {
                    // task() does the database read and done() applies the result to the views.
                    // The task runs on AsyncTask's thread pool, so several loads can overlap.
                    new LoadingTask() {
                        // Stays null when context is null, because task() then skips the query.
                        ArrayList<CardBox> loadedBoxes;

                        @Override
                        public void task() {
                            Timber.d("***** checkIfCardboxesAvailable - loading cardboxes");
                            // load all Boxes from the database (the absolute minimum info on them)...
                            if(context != null) {
                                loadedBoxes = DBHelper.getInstance(context).getAllBoxesSmallFootprint(currentFolder);
                            }
                            Timber.d("***** checkIfCardboxesAvailable - cardboxes ARE loaded");
                        }

                        @Override
                        public void done() {
                            Timber.d("##### checkIfCardboxesAvailable - loaded cardboxes");
                            // Only update the screen when a context is available.
                            if (context != null) {
                                try {
                                    // The flag is checked again because the user may have switched
                                    // to inactive boxes while this load ran. In that case the
                                    // inactive list already in cardBoxes is kept.
                                    if (showActiveBoxes) {
                                        cardBoxes = loadedBoxes;
                                    }
                                    // The first completed load creates the adapter and registers
                                    // this fragment with it. Later loads reuse it and hand over
                                    // the new list.
                                    if (boxesAdapter == null) {
                                        // Recreate the adapter if there is none yet.
                                        boxesAdapter = new BoxesAdapter(context, cardBoxes);
                                        boxesAdapter.setFragmentOverview(FragmentOverview.this);
                                        cardBoxList.setAdapter(boxesAdapter);
                                    } else {
                                        boxesAdapter.notifyDataSetChanged(cardBoxes);
                                    }
                                    // Show the cardboxesListView header and remove the synchronizing container
                                    FragmentOverview.this.rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                    FragmentOverview.this.rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                                    FragmentOverview.this.rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                                    // The study-plan counts are not recomputed while a sync is
                                    // running, because they are read from the same database the
                                    // sync writes.
                                    if (!syncActive) {
                                        updateLernplan();
                                    }
                                    // onResume passes true, so the spinner's folder list is
                                    // rebuilt after returning from ActivityFolders or from a sync.
                                    if (initSpinnerAfterwards) {
                                        initFolderSpinner(FragmentOverview.this.rootView);
                                    }
                                } catch (Exception exc) {
                                    try {
                                        Crashlytics.logException(exc);
                                    } catch (Exception exc2) {
                                        Timber.e("Fabric was not yet initialized!");
                                    }
                                }
                            }
                            Timber.d("***** checkIfCardboxesAvailable - loaded cardboxes and updated screen");
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else {
                Timber.d("***** checkIfCardboxesAvailable: got no cardboxes");
                // No local boxes and no recorded inactive ones: the flag decides between the sync
                // placeholder and the empty state.
                if (showSynchronizing) {
                    // Synchronizing is in progress, show the "Synchronizing..." - TextView
                    rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                    rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);

                } else {
                    // Synchronizing is NOT in progress and there are no cardboxes available
                    // - remove the synchronizing container.
                    rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                    // On the main screen, the empty state with its shop, create and add-friends
                    // buttons replaces the list. Elsewhere the list stays visible so its header
                    // with the toggle buttons remains reachable.
                    if (getArguments().getBoolean("showHeader")) {
                        rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.VISIBLE);
                        // Each button label is an icon-font glyph string followed by a space and
                        // the translated text.
                        FontUtil.setFontIcon(rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnBuyCardset), getString(R.string.icon_shopping_cart) + " " + getString(R.string.buy_cardset_now));
                        FontUtil.setFontIcon(rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnCreateCardset), getString(R.string.icon_plus) + " " + getString(R.string.create_cardset_now));
                        FontUtil.setFontIcon(rootView.findViewById(R.id.containerNoCardsets).findViewById(R.id.btnAddFriends), getString(R.string.icon_user_plus) + " " + getString(R.string.add_friends_now));
                        Timber.d(SyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");
                        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.GONE);
                    } else {
                        Timber.d(SyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");
                        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returns the internally cached folderKey.
     * @return String: The internally cached folderKey.
     */
    public String getFolderKey(){
        // This is the in-memory key. initFolderSpinner resets it from the preference or to "0",
        // and spinner selections overwrite it, including with "-1".
        return folderKey;
    }

    /**
     * Loads and shows all available inactive cardboxes
     */
    public void getInactiveCardboxes(final String folderKey) {
        // The flag is set before the request is queued, so any active-box load that finishes
        // meanwhile leaves cardBoxes alone.
        showActiveBoxes = false;
        Timber.d("Getting boxes of folder: " + folderKey);
        String url = Prefs.URL_GET_INACTIVE_CARDBOXES;
        BelvifenGetRequest tmpRequest = new BelvifenGetRequest(getActivity(), url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                // The response is parsed as a JSON object whose "cardboxes" array holds one object
                // per box, and every field below is read without a presence check.
                JsonObject resultJson = new Gson().fromJson(data, JsonObject.class);
                JsonArray boxesArray = resultJson.getAsJsonArray("cardboxes");
                ArrayList<CardBox> boxes = new ArrayList<>();
                for (JsonElement boxEl : boxesArray) {
                    CardBox box = new CardBox();
                    box.cardBoxNbr = boxEl.getAsJsonObject().get("cardBoxNbr").getAsString();
                    box.cardBoxName = boxEl.getAsJsonObject().get("cardBoxName").getAsString();
                    box.cardBoxDescriptionMobile = boxEl.getAsJsonObject().get("cardBoxDescriptionMobile").getAsString();
                    box.folderKey = boxEl.getAsJsonObject().get("folderKey").getAsInt();
                    box.numOfCards = boxEl.getAsJsonObject().get("numOfCards").getAsInt();
                    // The server's progress keys map onto the step fields: "new" to
                    // stepNotLearned, "wrong" to stepZero, "one" to "four" to stepOne to stepFour,
                    // and "fivePlus" to stepFive.
                    box.stepNotLearned = boxEl.getAsJsonObject().get("new").getAsInt();
                    box.stepZero = boxEl.getAsJsonObject().get("wrong").getAsInt();
                    box.stepOne = boxEl.getAsJsonObject().get("one").getAsInt();
                    box.stepTwo = boxEl.getAsJsonObject().get("two").getAsInt();
                    box.stepThree = boxEl.getAsJsonObject().get("three").getAsInt();
                    box.stepFour = boxEl.getAsJsonObject().get("four").getAsInt();
                    box.stepFive = boxEl.getAsJsonObject().get("fivePlus").getAsInt();
                    // "0" keeps every box. Otherwise the box's integer folderKey is compared as
                    // text, so a box in folder 7 is kept for filter "7" and dropped for "3".
                    if(folderKey.equals("0") || String.valueOf(box.folderKey).equals(folderKey)) {
                        boxes.add(box);
                    }
                }
                // Notify the adapter that the data from boxes did change
                if (!showActiveBoxes) {
                    cardBoxes = boxes;
                    boxesAdapter.notifyDataSetChanged(cardBoxes);
                }
                rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                Timber.d("*** Setting visibility of overview_container_content to VISIBLE (#1)");
                rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request returns to active mode and restyles the toggle buttons as
                // "active selected". cardBoxes is not reloaded here, so the list keeps whatever it
                // showed before.
                showActiveBoxes = true;
                // Remove the synchronizing text
                rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                ((Button) rootView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
                ((Button) rootView.findViewById(R.id.btnInActiveCardsets)).setTextColor(Color.BLACK);
                ((Button) rootView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_left);
                ((Button) rootView.findViewById(R.id.btnActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
                TXTUtil.belvifenToast(getActivity().getString(R.string.msg_connection_error_msg), getActivity());
            }
        });

        // The request is only queued here, and both listeners run later when Volley delivers the
        // result.
        RequestManager.getInstance(getActivity()).makeRequest(tmpRequest);
    }

    /**
     * Populates the folder spinner
     */
    public void initFolderSpinner(final View root) {
        // Roots without a folder spinner are left untouched.
        Spinner folderSpinner = (Spinner) root.findViewById(R.id.folderSpinner);
        if(folderSpinner != null) {
            // The list is wrapped with two synthetic entries. Database folders [A, B] become [All
            // (key "0"), A, B, Edit folders (key "-1")].
            ArrayList<Folder> folders = DBHelper.getInstance(getActivity()).getFolders();
            folderSpinner.setVisibility(View.VISIBLE);

            Folder allFolders = new Folder();
            allFolders.folderKey = "0";
            allFolders.folderName = getString(R.string.allFolders);
            folders.add(0, allFolders);

            Folder lastEntry = new Folder();
            lastEntry.folderKey = "-1";
            lastEntry.folderName = getString(R.string.edit_folders);
            folders.add(lastEntry);

            // Load the stored folder
            folderKey = Prefs.getPreference(FragmentOverview.this.getActivity().getApplicationContext(), "currentFolder", "0");
            Timber.d("Stored folderKey was: " + folderKey);
            // Show the spinner
            ArrayAdapter<Folder> folderSpinnerArrayAdapter = new ArrayAdapter<Folder>(getActivity(), android.R.layout.simple_spinner_item, folders);
            folderSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            folderSpinner.setAdapter(folderSpinnerArrayAdapter);
            // This linear search gives the spinner position of the stored key. For example, B's
            // key in [All, A, B, Edit] yields position 2.
            int folderKeyPos = 0;
            boolean foundFolderKey = false;
            for (Folder folder : folders) {
                if (folder.folderKey.equals(folderKey)) {
                    foundFolderKey = true;
                    break;
                }
                folderKeyPos++;
            }
            // A stored key that matches no entry, such as a deleted folder, falls back to "0". The
            // spinner then keeps its default first position, All, and the preference is not
            // rewritten.
            if (!foundFolderKey) {
                folderKey = "0";
                Timber.d("We have the folderKey 0 because nothing found!");
            } else {
                folderSpinner.setSelection(folderKeyPos);
            }
            Timber.d("##### Setting up Folder Spinner - folderKey is: " + folderKey + " #####");
            folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The field takes the chosen key even for the edit entry. Because the
                    // preference is only written for real folders, the next initFolderSpinner
                    // restores the previous folder from it.
                    folderKey = ((Folder) parent.getItemAtPosition(pos)).folderKey;
                    if (folderKey.equals("-1")) {
                        Intent intent = new Intent(getActivity(), ActivityFolders.class);
                        startActivity(intent);
                    } else {
                        // Load the cardboxes of the chosen folder in a new LoadingTask
                        new LoadingTask() {

                            @Override
                            public void task() {
                                // Active mode saves the choice and queries the database in the
                                // background. Inactive mode saves the choice and asks the server
                                // instead.
                                if (showActiveBoxes) {
                                    // Save the folderKey that the user has chosen
                                    Prefs.setPreference(FragmentOverview.this.getActivity().getApplicationContext(), "currentFolder", folderKey);
                                    Timber.d("Saving folderKey currentFolder #2: " + folderKey);
                                    // Load the new boxes
                                    cardBoxes = DBHelper.getInstance(getActivity()).getAllBoxesSmallFootprint(folderKey);
                                } else {
                                    // In that case we want to reload the inactive cardboxes from the server
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            View containerSynchronizing = root.findViewById(R.id.containerSynchronizing);
                                            if (containerSynchronizing != null) {
                                                containerSynchronizing.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    Prefs.setPreference(FragmentOverview.this.getActivity().getApplicationContext(), "currentFolder", folderKey);
                                    Timber.d("Saving folderKey currentFolder #1: " + folderKey);
                                    // This only queues the request. Its response later replaces
                                    // cardBoxes through the adapter that done() installs below.
                                    getInactiveCardboxes(folderKey);
                                }
                            }

                            @Override
                            public void done() {
                                // A new adapter is built on every selection. In inactive mode it
                                // first shows the previous cardBoxes until the server response
                                // arrives.
                                try {
                                    // For this to work, getActivity() must be != null
                                    boxesAdapter = new BoxesAdapter(getActivity(), cardBoxes);
                                    boxesAdapter.setFragmentOverview(FragmentOverview.this);
                                    cardBoxList.setAdapter(boxesAdapter);
                                } catch (Exception exc) {
                                    try {
                                        Crashlytics.logException(exc);
                                    } catch (Exception exc2) {
                                        Timber.e("Fabric was not yet initialized!");
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("Recreating FragmentOverview");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_overview, container, false);
        layoutInflater = inflater;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is only cancelled when one exists.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        // Reset the visibility of the containers.
        rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
        boolean syncActive;
        // Without an account, sync is treated as inactive, so the study plan is still refreshed.
        Account account = Prefs.getAccount(getActivity());
        if(account != null) {
            syncActive = ContentResolver.isSyncActive(account, "com.belvifen.cards.sync.cards");
        }
        else{
            syncActive = false;
        }
        if (!syncActive) {
            // Update the Lernplan
            updateLernplan();
        }
        // Create listeners
        rootView.findViewById(R.id.btnCreateCardset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCardboxLimit();
            }
        });
        rootView.findViewById(R.id.btnAddFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityFriends.class);
                startActivity(intent);
            }
        });
        // The buy cardset button is only shown when the locale is German.
        Locale current = (getResources().getConfiguration()).locale;
        Timber.d("***** Current locale: " + Locale.getDefault().toString());
        if (!current.getISO3Language().equals("deu")) {
            // Hide the buy cardset-button
            rootView.findViewById(R.id.btnBuyCardset).setVisibility(View.GONE);
            rootView.findViewById(R.id.containerNoCardsetsOr).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btnBuyCardset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityMain) getActivity()).onSelect(R.string.menu_shop);
                }
            });
        }
        // Check if sync is necessary or not
        if (Prefs.getNeedsRefresh(getActivity())) {
            // If it is necessary, we want to run synchronization
            SyncManager.instance().initiateSync(getActivity(), (ActivityMain) getActivity(), folderKey);
        }
        // Passing false makes an empty database show the empty-state placeholder rather than the
        // sync placeholder. Passing true rebuilds the folder spinner after the reload.
        checkIfCardboxesAvailable(false, getActivity(), true);

        // Continue with resuming
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("Executing onViewCreated in fragmentOverview - which will probably affect folderKey.");
        // Get the list and item-layout
        cardBoxList = (ListView) rootView.findViewById(R.id.overview_container_cardboxes);
        RelativeLayout overviewLayout = (RelativeLayout) rootView.findViewById(R.id.overviewLayout);
        // inflate the static header to add to the list
        View tmpView = layoutInflater.inflate(R.layout.list_header_overview, null);
        // Set up the action bar
        setupActionBar(tmpView);
        setupInactiveCardboxesButton(tmpView);
        setupActiveCardboxesButton(tmpView);
        initFolderSpinner(tmpView);
        // Add the static header to the list
        cardBoxList.addHeaderView(tmpView);
        // Show header in mainscreen and not in back-stack
        if (getArguments().getBoolean("showHeader")) {
            View mainPageHeader = tmpView.findViewById(R.id.mainPageHeader);
            if (mainPageHeader != null) {
                mainPageHeader.setVisibility(View.VISIBLE);
            }
            // Find the progressbar
            progressBar = (ProgressBar) tmpView.findViewById(R.id.overview_progress_cardboxes);
            // Both the determinate and the indeterminate drawable are tinted, so the bar has the
            // same color in either mode.
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);
            // Set up the views
            setupLernplanViews(tmpView);
            // Check the package name, and if it matches - add an image view at the end of the listView
            if (getActivity().getPackageName().startsWith("com.schluetersche")) {
                // Add the image
                ImageView addCardsetImage = new ImageView(getActivity());
                addCardsetImage.setImageResource(R.drawable.add_cardsets_german);
                addCardsetImage.setPadding(0, 0, 0, 0);
                addCardsetImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityMain) getActivity()).initFragmentShop(-1);
                    }
                });
                cardBoxList.addFooterView(addCardsetImage);
            }
        } else {
            // Do not show the header
            tmpView.findViewById(R.id.mainPageHeader).setVisibility(View.GONE);
            // Show the switches to active/inactive cardboxes
            rootView.findViewById(R.id.activateDeactivateButtons).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
            rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
            final Button activeCardsetsButton = (Button) rootView.findViewById(R.id.btnActiveCardsets);
            final Button inActiveCardsetsButton = (Button) rootView.findViewById(R.id.btnInActiveCardsets);
            if (rootView.findViewById(R.id.list_header_overview) != null) {
                // The showcase is posted so it runs after layout, when the target buttons have
                // their size and position.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        final ShowcaseConfig config = new ShowcaseConfig();
                        config.setDelay(300);
                        // The item ids "activeCardsets" and "inActiveCardsets" are the same ones
                        // showTutorial uses. Because items are single-use, whichever sequence
                        // shows them first uses them up.
                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "FragmentOverview1");
                        sequence.setConfig(config);
                        if (activeCardsetsButton != null && activeCardsetsButton.getVisibility() == View.VISIBLE) {
                            sequence.addSequenceItem(
                                    new MaterialShowcaseView.Builder(getActivity())
                                            .setTarget(activeCardsetsButton)
                                            .withRectangleShape()
                                            .setContentText(getString(R.string.activeCardsetsExplanation))
                                            .setDismissOnTouch(true)
                                            .singleUse("activeCardsets")
                                            .setDismissText(getString(R.string.understoodButton))
                                            .build()
                            );
                        }
                        if (inActiveCardsetsButton != null && inActiveCardsetsButton.getVisibility() == View.VISIBLE) {
                            sequence.addSequenceItem(
                                    new MaterialShowcaseView.Builder(getActivity())
                                            .setTarget(inActiveCardsetsButton)
                                            .withRectangleShape()
                                            .setContentText(getString(R.string.inActiveCardsetsExplanation))
                                            .setDismissOnTouch(true)
                                            .singleUse("inActiveCardsets")
                                            .setDismissText(getString(R.string.understoodButton))
                                            .build()
                            );
                        }
                        sequence.start();
                    }
                });
            }
        }
        // This is the first load of the list for folderKey as set by initFolderSpinner above.
        // done() builds the adapter and attaches it to the list.
        new LoadingTask() {

            @Override
            public void task() {
                // load all Boxes from the database (the absolute minimum info on them)...
                cardBoxes = DBHelper.getInstance(getActivity()).getAllBoxesSmallFootprint(folderKey);
            }

            @Override
            public void done() {
                try {
                    // For this to work, getActivity() must be != null
                    boxesAdapter = new BoxesAdapter(getActivity(), cardBoxes);
                    boxesAdapter.setFragmentOverview(FragmentOverview.this);
                    cardBoxList.setAdapter(boxesAdapter);
                } catch (Exception exc) {
                    try {
                        Crashlytics.logException(exc);
                    } catch (Exception exc2) {
                        Timber.e("Fabric was not yet initialized!");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void pressActiveCardboxesButton(View tmpView) {
        // Get the default current folder
        String currentFolder = Prefs.getPreference(getActivity().getApplicationContext(), "currentFolder", "0");
        showActiveBoxes = true;
        // Load active cardboxes and notify the boxesAdapter about it
        cardBoxes = DBHelper.getInstance(getActivity()).getAllBoxesSmallFootprint(currentFolder);
        // This needs boxesAdapter to exist, that is, one loading task must already have finished.
        boxesAdapter.notifyDataSetChanged(cardBoxes);
        // Change look of the button set
        // Inactive button
        ((Button) tmpView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
        ((Button) tmpView.findViewById(R.id.btnInActiveCardsets)).setTextColor(Color.BLACK);
        // Active button
        ((Button) tmpView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_left);
        ((Button) tmpView.findViewById(R.id.btnActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
    }

    public void setupActiveCardboxesButton(final View tmpView) {
        ((Button) tmpView.findViewById(R.id.btnActiveCardsets)).setText(R.string.activeCardboxes);
        // Create listeners for the buttons
        tmpView.findViewById(R.id.btnActiveCardsets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActiveBoxes = true;
                pressActiveCardboxesButton(tmpView);
            }
        });
    }

    public void setupInactiveCardboxesButton(final View tmpView) {
        ((Button) tmpView.findViewById(R.id.btnInActiveCardsets)).setText(R.string.inactiveCardboxes);
        tmpView.findViewById(R.id.btnInActiveCardsets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the variable
                showActiveBoxes = false;
                // Load the folderSpinner
                Spinner folderSpinner = (Spinner) tmpView.findViewById(R.id.folderSpinner);
                // For both we need the synchronizing text
                rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
                // Load the currently selected folder
                Folder currentlySelectedFolder = (Folder) folderSpinner.getSelectedItem();
                String currentlySelectedFolderKey = currentlySelectedFolder.folderKey;
                // The request is asynchronous, and the buttons are restyled right away below. The
                // error listener in getInactiveCardboxes restores the active styling if the
                // request fails.
                getInactiveCardboxes(currentlySelectedFolderKey);
                // Register this fragment with the adapter
                boxesAdapter.setFragmentOverview(FragmentOverview.this);
                // Change look of the button set
                // Inactive button
                ((Button) tmpView.findViewById(R.id.btnInActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_green_right);
                ((Button) tmpView.findViewById(R.id.btnInActiveCardsets)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
                // Active button
                ((Button) tmpView.findViewById(R.id.btnActiveCardsets)).setBackgroundResource(R.drawable.shape_button_rounded_grey_left);
                ((Button) tmpView.findViewById(R.id.btnActiveCardsets)).setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Updates the lernplan - the little icons above the active and inactive cardboxes-listView.
     */
    public void updateLernplan() {
        // Only update it on the main screen
        if (!getArguments().getBoolean("showHeader")) {
            // Off the main screen the study-plan containers were never assigned, so nothing is
            // updated.
            return;
        }
        try {
            Timber.d("updating lernplan");
            new LoadingTask() {
                // The counts start at 0, so if task() fails the plan shows 0 for each day instead
                // of stale numbers.
                long today = 0, before = 0, tomorrow = 0;

                @Override
                public void done() {
                    Timber.d("loading lernplan...DONE");
                    // The views might not exist anymore, so use a try/catch-construct
                    try {
                        // show the lernplan
                        TXTUtil.set(todayContainer.findViewById(R.id.fragment_lernplan_txt_count), today + "");
                        TXTUtil.set(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_count), before + "");
                        TXTUtil.set(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_count), tomorrow + "");
                        todayContainer.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityStudyConfig.class);
                                startActivity(intent);
                            }
                        });
                        // The exam button exists only in some layouts, so its listener is set only
                        // when it is found.
                        if (todayContainer.findViewById(R.id.lernplan_button_exam) != null) {
                            todayContainer.findViewById(R.id.lernplan_button_exam).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), ActivityStudyConfig.class);
                                    intent.putExtra("exam", true);
                                    startActivity(intent);
                                }
                            });
                        }
                    } catch (NullPointerException npe) {
                    }
                }

                @Override
                public void task() {
                    Timber.d("loading lernplan");
                    try {
                        // The three counts come from separate static DBHelper queries. If one
                        // throws, the later ones are skipped and keep 0.
                        today = DBHelper.getNumOfCardsToday(getActivity());
                        before = DBHelper.getNumOfCardsYesterday(getActivity());
                        tomorrow = DBHelper.getNumOfCardsTomorrow(getActivity());
                    } catch (Exception exc) {
                        try {
                            Crashlytics.logException(exc);
                        } catch (Exception exc2) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception exc) {
            try {
                Crashlytics.logException(exc);
            } catch (Exception exc2) {
                Timber.e("Fabric was not yet initialized!");
            }
        }
    }

    /**
     * The parameter is the header view and shadows the rootView field. The cached profile is read
     * again for each use.
     */
    private void showProfileStats(View rootView) {
        // With a cached profile, the header shows days in a row and the current score, and tapping
        // the score opens the ranking. Without one, the score container is hidden.
        if (Prefs.getProfile(getActivity()) != null) {// profile bar
            ((TextView) rootView.findViewById(R.id.overview_days_in_row)).setText(getString(R.string.daysInRow) + " " + Prefs.getProfile(getActivity()).daysInRow);
            ((TextView) rootView.findViewById(R.id.overview_study_points)).setText(getString(R.string.studyPoints) + " " + Prefs.getProfile(getActivity()).currentScore);
            rootView.findViewById(R.id.overview_container_studyPoints).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityRanking.class);
                    startActivity(intent);
                }
            });
        } else {
            // hide
            rootView.findViewById(R.id.overview_container_studyPoints).setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the Overview's ActionBar
     */
    private void setupActionBar(final View tmpView) {
        // Action-bar buttons get fresh ids from IdUtil on every setup. The add button uses its
        // fixed layout id because it lives in this fragment's own view.
        searchButtonId = IdUtil.getId(getActivity());
        notificationsButtonId = IdUtil.getId(getActivity());
        addCardsetButtonId = R.id.floating_add_cardset_button;
        syncButtonId = IdUtil.getId(getActivity());
        activityButtonId = IdUtil.getId(getActivity());
        // Remove all action bar menu buttons - we only want new ones for the overviewFragment to be visible.
        ((BelvifenActionBarActivity) getActivity()).removeAllActionBarButtons();
        // Show the floating-add-cardset button
        rootView.findViewById(R.id.floating_add_cardset_button).setVisibility(View.VISIBLE);
        // Also add a click listener
        rootView.findViewById(R.id.floating_add_cardset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCardboxLimit();
            }
        });

        // Create the clickListener for the refreshButton
        View.OnClickListener refreshClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is allowed on Wi-Fi or when the Wi-Fi-only setting is off. On mobile data
                // with Wi-Fi-only enabled, only the "not allowed" toast appears.
                if(Prefs.isConnectedWiFi(FragmentOverview.this.getActivity()) || !Prefs.syncWiFiOnly(FragmentOverview.this.getActivity())) {
                    // Switch the view to the active cardsets
                    pressActiveCardboxesButton(tmpView);

                    // Initiate the sync and refresh the history
                    ((ActivityMain) getActivity()).getMyProfile();
                    SyncUtils.refreshHistory(getActivity());
                    SyncManager.instance().initiateSync(getActivity(), (ActivityMain) getActivity(), folderKey);
                }
                else {
                    TXTUtil.belvifenToast(getActivity().getString(R.string.synchronizing_not_allowed_no_wlan), getActivity());
                }
            }
        };
        // Don't add refreshButton when shown from within a folder
        if (getArguments().getBoolean("showHeader")) {
            // Add the button to start sync
            ((BelvifenActionBarActivity) getActivity()).addABMenuButton(R.string.icon_refresh, refreshClickListener, syncButtonId);
        }
        // Add the button to start the global search
        ((BelvifenActionBarActivity) getActivity()).addABMenuButton(R.string.icon_search,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActivitySearch.class);
                        startActivity(intent);
                    }
                },
                searchButtonId);

        // Add the button to open the notifications activity
        ((BelvifenActionBarActivity) getActivity()).addABMenuButton(R.string.icon_bell,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageView) v.findViewById(R.id.abMenuButtonImage)).setImageResource(R.color.button_background_overflow);
                        ((TextView) v.findViewById(R.id.abMenuButtonIcon)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
                        Intent intent = new Intent(getActivity(), ActivityNotifications.class);
                        startActivity(intent);
                    }
                },
                notificationsButtonId);
        // Show all of this in red if there are unseen notifications
        if (Prefs.getProfile(getActivity()) != null && Prefs.getProfile(getActivity()).numOfUnseenNotifications > 0) {
            ((ImageView) getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage)).setImageResource(R.color.button_background_overflow_red);
            ((TextView) getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon)).setTextColor(Color.WHITE);
        } else {
            ((ImageView) getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage)).setImageResource(R.color.button_background_overflow);
            ((TextView) getActivity().findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon)).setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
        }

        // Add activity button
        // This will open the right sidebar in the ActivityMain
        ((BelvifenActionBarActivity) getActivity()).addABMenuButton(R.string.icon_bullhorn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityMain) getActivity()).rightMenuClicked();
                    }
                },
                activityButtonId);

        // Show the explanation tutorial if it is the first time the activity is started
        showTutorial();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The parameter is the header view and shadows the field, while setupFonts uses the fragment's
     * rootView field for its own lookups.
     */
    private void setupLernplanViews(View rootView) {
        todayContainer = rootView.findViewById(R.id.overview_container_today);
        yesterdayContainer = rootView.findViewById(R.id.overview_container_yesterday);
        tomorrowContainer = rootView.findViewById(R.id.overview_container_tomorrow);
        progressView = rootView.findViewById(R.id.overview_progress_cardboxes);
        // The progress view starts hidden.
        progressView.setVisibility(View.GONE);
        // also hide the sync semaphore for now
        rootView.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
        showProfileStats(rootView);
        setupFonts();
    }

    private void setupFonts() {
        // FontUtil is initialised with the activity before any font is applied.
        FontUtil.init(getActivity());
        FontUtil.setFontIcon(rootView.findViewById(R.id.overview_icon_lernplan));
        FontUtil.setFontBold(rootView.findViewById(R.id.overview_txt_lernplan));
        FontUtil.setFontNormal(todayContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
        FontUtil.setFontNormal(rootView.findViewById(R.id.txtSyncText));
        // set fonts
        FontUtil.setFontBold(todayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_today));
        FontUtil.setFontIcon(todayContainer.findViewById(R.id.lernplan_ico_repeat));
        FontUtil.setFontNormal(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
        FontUtil.setFontNormal(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_yesterday));
        FontUtil.setFontIcon(yesterdayContainer.findViewById(R.id.lernplan_ico_checkmark));
        FontUtil.setFontNormal(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_count), "");
        FontUtil.setFontNormal(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_tomorrow));
        FontUtil.setFontIcon(tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark));
        tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark).setVisibility(4);
        FontUtil.setFontIcon(rootView.findViewById(R.id.overview_icon_cardsets));
        FontUtil.setFontBold(rootView.findViewById(R.id.overview_txt_cardsets));
    }

    private void checkCardboxLimit() {
        // check limit
        String url = Prefs.URL_CREATE_BOX_LIMIT;
        // The server reports the creation limit, and a new box is created only after the response
        // allows it.
        BelvifenGetRequest req = new BelvifenGetRequest(getActivity(), url, new Response.Listener<String>() {
            public void onResponse(String data) {
                UserProfile profile = Prefs.getProfile(getActivity());
                // Get the result from Data
                JsonObject result = new Gson().fromJson(data, JsonObject.class);
                // Get all the data and set them in the current instance
                Integer numOfCreatedBoxes = result.get("numOfCreatedCardboxes").getAsInt();
                Integer boxesLeftToCreate = result.get("boxesLeftToCreate").getAsInt();
                Integer numOfCardsMax = result.get("maxBoxesFree").getAsInt();
                // Creation is blocked when no boxes remain and the user is not pro or has no
                // cached profile. For example, boxesLeftToCreate = 0 with pro_user false shows the
                // upgrade dialog and the toast. With a null profile only the toast appears. A pro
                // user with 0 left goes on to the editor.
                if (boxesLeftToCreate <= 0 && (profile == null || !profile.pro_user)) {
                    if (profile != null) {
                        Timber.d("num of created cardboxes: " + numOfCreatedBoxes);
                        Timber.d("PRO-User: " + profile.pro_user);
                        // show pro-version-dialog hint for too many boxes
                        if (boxesLeftToCreate < 1 && !profile.pro_user) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.popup_become_pro_user).setMessage(R.string.popup_become_pro_user_cardboxes_msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                                    // The positive button reopens ActivityMain with the
                                    // "gotoShopMerchant" extra set to 0.
                                    intent.putExtra("gotoShopMerchant", 0);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                    TXTUtil.belvifenToast(getString(R.string.box_could_not_be_created), getActivity());
                } else if (profile != null) {
                    Timber.d("Number of created cardboxes: " + numOfCreatedBoxes);
                    // Nag-Screen
                    if (!profile.pro_user) {
                        // Set the nag-string depending on the free boxes left
                        String typeOfMsg = "";
                        // If there's exactly one box left, show the text for one left, when there are two left, show the text for two left and just leave it otherwise.
                        if (boxesLeftToCreate == 1) {
                            typeOfMsg = getString(R.string.free_max_one_cardset);
                        } else if (boxesLeftToCreate == 2) {
                            typeOfMsg = getString(R.string.free_max_two_cardsets);
                        }
                        if (!typeOfMsg.isEmpty()) {
                            TXTUtil.belvifenToast(typeOfMsg, getActivity());
                        }
                    }
                    // go to Cardbox-Activity
                    Intent intent = new Intent(getActivity(), ActivityEditCardBox.class);
                    startActivity(intent);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Other HTTP errors than 401 show no toast
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.statusCode != 401) {
                        return;
                    }
                }
                TXTUtil.belvifenToast(getString(R.string.online_required_create_cardbox), getActivity());
            }
        });
        // The "checking" toast is shown before the request is queued, so it appears while the
        // limit is being fetched.
        TXTUtil.belvifenToastWithLength(getString(R.string.checking_cardbox_restnum), getActivity(), Toast.LENGTH_SHORT);
        RequestManager.getInstance(getActivity()).makeRequest(req);
    }

    private void showTutorial() {
        // Posting delays the tutorial until the action bar's custom view and the fragment's
        // buttons are laid out and can be targeted.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // A detached fragment has no activity, and then no tutorial is built.
                AppCompatActivity activity = (BelvifenActionBarActivity) getActivity();
                if (activity != null) {
                    final ShowcaseConfig config1 = new ShowcaseConfig();
                    config1.setDelay(300);
                    // Items run in this order: sync, search, notifications, activity,
                    // active/inactive toggles, add. Each item is single-use under its own id, and
                    // any item whose target is missing or hidden is left out.
                    MaterialShowcaseSequence sequence1 = new MaterialShowcaseSequence(getActivity(), "mainExplanation_dev1");
                    sequence1.setConfig(config1);
                    Timber.d("*** Looking for addCardsetButtonId: " + addCardsetButtonId);
                    View addCardsetButton = rootView.findViewById(addCardsetButtonId);
                    // Buttons are looked up in the support action bar's custom view, so the host
                    // activity must supply one. The sync button is missing off the main screen.
                    View ab_syncButton = activity.getSupportActionBar().getCustomView().findViewById(syncButtonId);
                    if (ab_syncButton != null) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(ab_syncButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.syncButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("syncButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    View ab_searchButton = activity.getSupportActionBar().getCustomView().findViewById(searchButtonId);
                    if (ab_searchButton != null) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(ab_searchButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.globalSearchButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("globalSearchButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    View ab_notificationButton = activity.getSupportActionBar().getCustomView().findViewById(notificationsButtonId);
                    if (ab_notificationButton != null) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(ab_notificationButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.notificationsButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("notificationsButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    View ab_activityButton = activity.getSupportActionBar().getCustomView().findViewById(activityButtonId);
                    if (ab_activityButton != null) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(ab_activityButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.activityBarButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("activityBarButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    // The toggle buttons are looked up in the fragment's root view, and each is
                    // shown only while visible, which is the case on the non-main screen.
                    final Button activeCardboxesButton = (Button) rootView.findViewById(R.id.btnActiveCardsets);
                    final Button inActiveCardboxesButton = (Button) rootView.findViewById(R.id.btnInActiveCardsets);
                    if (activeCardboxesButton != null && activeCardboxesButton.getVisibility() == View.VISIBLE) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(activeCardboxesButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.activeCardsetsExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("activeCardsets")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    if (inActiveCardboxesButton != null && inActiveCardboxesButton.getVisibility() == View.VISIBLE) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(inActiveCardboxesButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.inActiveCardsetsExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("inActiveCardsets")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    if (addCardsetButton != null) {
                        sequence1.addSequenceItem(
                                new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(addCardsetButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.addCardsetButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("addCardsetButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .build()
                        );
                    }
                    // Starting the sequence shows only those items whose single-use ids have not
                    // yet been used.
                    sequence1.start();
                }
            }
        });
    }

}
