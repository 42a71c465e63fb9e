/*
 * Hosts the main screen: a drawer layout with a left menu fragment and a right newsfeed fragment
 * around a content frame whose fragment is swapped as the user navigates. Menu picks arrive in
 * onPositionChanged, which either replaces the content fragment or starts another activity.
 * Purchases go through a bound in-app billing service: purchaseItem and purchaseLease ask it for a
 * buy intent, the result returns to onActivityResult under request code 1001, which hands the
 * purchase to verifyPurchase for a server post and then consumes it. onCreate routes launch extras
 * to the shop or starts sync and profile loading, and it stores the Firebase token. The billing
 * service is bound in onResume and unbound in onPause and onDestroy while a connection is held.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.fragments.AboutFragment;
import com.belvifen.cards.fragments.CardPositionListener;
import com.belvifen.cards.fragments.FaqFragment;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.fragments.LoginDialogFragment;
import com.belvifen.cards.fragments.MainMenuFragment;
import com.belvifen.cards.fragments.NewsfeedFragment;
import com.belvifen.cards.fragments.OverviewFragment;
import com.belvifen.cards.fragments.PublisherListFragment;
import com.belvifen.cards.fragments.PublisherShopFragment;
import com.belvifen.cards.fragments.SettingsFragment;
import com.belvifen.cards.fragments.ShopItemDetailsFragment;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.sync.ImageDownloader;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ActivityMain extends BaseCardActivity implements CardPositionListener {
    /**
     * Null until billingConnection's onServiceConnected runs, since binding is asynchronous. A
     * purchase call made before then throws inside its try block, and that exception is only
     * recorded and logged.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    /**
     * bindBillingService passes this same instance to bindService on every resume, and onPause and
     * onDestroy pass it to unbindService.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("billing service connected.");
            // asInterface turns the raw binder into the proxy whose getBuyIntent and
            // consumePurchase calls are used by the purchase methods and onActivityResult.
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.d("billing service disconnected.");
            // With the field cleared, onPause and onDestroy skip their unbindService calls.
            billingService = null;
        }
    };
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private LinearLayout leftDrawer;
    private LinearLayout rightDrawer;
    /**
     * Replaced by a new instance on every showLeftDrawer call, so it holds the most recently
     * installed menu.
     */
    private MainMenuFragment leftDrawerFragment;
    private FirebaseAnalytics analytics;
    /**
     * Assigned only in showHome. showCardBoxes declares a local variable with the same name, so
     * opening the card set list leaves this field pointing at the home instance.
     */
    public OverviewFragment boxesFragment;

    /**
     * The content frame is replaced and the transaction goes on the back stack, so Back returns to
     * the screen that was shown before.
     */
    private void showSettings() {
        SettingsFragment settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().addToBackStack("settings")
                .replace(R.id.content_frame, settingsFragment, "settings").commit();
    }

    private void showStatistics() {
        // The arguments bundle stays empty, so the statistics fragment gets no parameters from
        // here.
        FragmentStatistics stats = new FragmentStatistics();
        Bundle data = new Bundle();
        stats.setArguments(data);
        getFragmentManager().beginTransaction()
                .addToBackStack("stats")
                .replace(R.id.content_frame, stats).commit();
    }

    private void openInvite() {
        startActivity(new Intent(ActivityMain.this, ActivityInvite.class));
    }

    /**
     * Must run after setContentView. drawerLayout has to be assigned before setupDrawerToggle,
     * because the toggle's constructor receives it.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);
        setupDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayOptions(23);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
    }

    private void initEmpty() {
    }

    /**
     * Starts a second ActivityMain with gotoShopMerchant set to 0. The new instance's onCreate
     * reads that extra and calls showShop(0), and because 0 > -1 this opens showShopBoxes(0). The
     * current activity is not finished, so it stays below the new one.
     */
    private void restartForShop() {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("gotoShopMerchant", 0);
        startActivity(intent);
    }

    private void confirmLogout() {
        String msg = getString(R.string.logout_really);
        // The warning text changes when the local database still holds unsynced data. Either way,
        // logout happens only after the user confirms the dialog.
        CardDatabase db = CardDatabase.getInstance(asContext());
        if (db.hasDataToSync())
            msg = getString(R.string.logout_really_unsynced_content);
        DialogUtils.showYesNoDialog(this, getString(R.string.menu_logout), msg,
                getString(R.string.menu_logout), getString(R.string.cancel), new BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed)
                            AppPrefs.logout(ActivityMain.this);
                    }
                });
    }

    /**
     * Builds a mailto intent addressed to the feedback_mail resource, with the app version and
     * device details filled in. If the package lookup fails, versionName stays empty and buildnum
     * stays 0, and the subject reads "... v Build 0".
     */
    private void sendFeedback() {
        final Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        feedbackIntent.setData(Uri.parse("mailto:" + getString(R.string.feedback_mail)));
        int buildnum = 0;
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            buildnum = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(e.getStackTrace().toString());
        }

        feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject) + " v" + versionName + " Build " + buildnum);
        String deviceinfo = getString(R.string.feedback_vendor) + ": " + Build.MANUFACTURER + "\n";
        deviceinfo += getString(R.string.feedback_model) + ": " + Build.MODEL + "\n";
        deviceinfo += getString(R.string.feedback_android_version) + ": " + Build.VERSION.RELEASE + "\n";
        deviceinfo += getString(R.string.feedback_sdk_version) + ": " + Build.VERSION.SDK_INT;
        // feedback_text is a format string that takes two arguments: the stored login and the
        // multi-line device block built above.
        String text = getString(R.string.feedback_text, AppPrefs.getLogin(this), deviceinfo);
        feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        try {
            // ActivityNotFoundException is thrown when no installed app handles mailto. It is only
            // logged, so the user sees no message.
            startActivity(feedbackIntent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Posts the purchase JSON and its signature to orderFromPlayStoreUrl and stores the order
     * locally first. A purchaseData string that does not parse to a JSON object makes
     * getAsJsonObject throw out of this method, and the catch in onActivityResult handles it.
     * Returns as soon as the request is queued, without waiting for the server.
     */
    private void verifyPurchase(final String purchaseData, final String signature) {
        // must be converted to JSON as it otherwise will end up as a string!
        final JsonObject postData = new JsonObject();
        JsonElement item = new Gson().fromJson(purchaseData, JsonElement.class);
        JsonObject purchaseItem = item.getAsJsonObject();
        postData.add("purchaseData", purchaseItem);
        postData.add("purchaseSignature", new JsonPrimitive(signature));
        // store purchase for reference
        try {
            CardDatabase db = CardDatabase.getInstance(this);
            // A missing orderId or productId makes getAsString throw on a null element. The catch
            // below reports it, the order is not stored, and execution continues.
            String orderId = purchaseItem.get("orderId").getAsString();
            String productIdentifier = purchaseItem.get("productId").getAsString();
            db.insertOrder(orderId, productIdentifier, purchaseData, signature);
        } catch (Exception ex) {
            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception ignored) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(ex);
        }
        // Read again outside the try because the response listener needs it. If productId is
        // absent, this line throws, and the server request is never queued.
        final String productId = purchaseItem.get("productId").getAsString();

        AuthenticatedJsonRequest r = new AuthenticatedJsonRequest(this, postData, AppPrefs.orderFromPlayStoreUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // onCreate creates analytics only under this same opt-in check. If the profile has
                // changed since then, analytics can be null, and the resulting exception is caught
                // below.
                UserProfile p = AppPrefs.getSavedProfile(ActivityMain.this);
                if (p != null) {
                    if (p.enableGoogleAnalytics) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", productId);
                            bundle.putBoolean("success", true);
                            analytics.logEvent("purchase", bundle);
                        } catch (Exception ex) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                }

                // The success dialog appears whether or not analytics logging ran.
                DialogUtils.showDialog(ActivityMain.this, getString(R.string.purchase_successful));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {

                Timber.d("Error in answer from orderFromPlayStore.");
                Timber.d(arg0.getMessage());
                // Only a dialog is shown here. The purchase has already been consumed by
                // onActivityResult, because that method continues right after verifyPurchase
                // queues this request.
                DialogUtils.showDialog(ActivityMain.this, getString(R.string.purchase_not_checkable));


            }
        });

        // Requests go through ImageLoader's authenticated queue, the same queue activateCardBox
        // and loadLogin use.
        ImageLoader.getInstance(this).addAuthenticatedRequest(r);
    }

    private void bindBillingService() {
        Intent in = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService rejects implicit intents on current Android versions, so the target package
        // is set explicitly.
        in.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if it is not running. The connection result arrives
        // later through billingConnection, so billingService is still unset when this returns.
        bindService(in, billingConnection, Context.BIND_AUTO_CREATE);
    }

    private void openUniversityChooser() {
        startActivity(new Intent(ActivityMain.this, ActivityChooseUni.class));
    }

    @SuppressWarnings("deprecation")
    private void setupDrawerToggle() {
        // onDrawerOpened sets the menu title and rebuilds the left menu; onDrawerClosed restores the app name as the title.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                new Toolbar(this), R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.menu_title);
                // Each time the drawer opens, a new menu fragment is built, so the menu reflects
                // the current state.
                showLeftDrawer();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(R.string.app_name);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // getColor(int) is the deprecated Resources overload, which is why the method suppresses
        // deprecation warnings.
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.belvifen_actionbar_control_element_text));
    }

    private void showAbout() {
        AboutFragment aboutFragment = new AboutFragment();
        getFragmentManager().beginTransaction().addToBackStack("about")
                .replace(R.id.content_frame, aboutFragment).commit();
    }

    private void showCardBoxes() {
        FragmentManager fm = getFragmentManager();

        // This local variable shadows the boxesFragment field. Unlike showHome, it sets showHeader
        // to false and pushes the list onto the back stack.
        OverviewFragment boxesFragment = new OverviewFragment();
        Bundle data = new Bundle();
        data.putBoolean("showHeader", false);
        boxesFragment.setArguments(data);
        fm.beginTransaction().addToBackStack("boxeslist")
                .replace(R.id.content_frame, boxesFragment, "boxeslist").commit();
    }

    private void showFaq() {
        FaqFragment faqFragment = new FaqFragment();
        getFragmentManager().beginTransaction().addToBackStack("faq")
                .replace(R.id.content_frame, faqFragment).commit();
    }

    private void openFriends() {
        startActivity(new Intent(ActivityMain.this, ActivityFriends.class));

    }

    /**
     * Each call installs a new menu fragment and registers this activity, so menu picks reach
     * onPositionChanged. It runs on create, on every resume and in the drawer toggle's onDrawerOpened.
     */
    private void showLeftDrawer() {
        leftDrawerFragment = new MainMenuFragment();
        Bundle data = new Bundle();
        leftDrawerFragment.setArguments(data);
        leftDrawerFragment.setListener(this);
        getFragmentManager().beginTransaction().replace(R.id.left_drawer, leftDrawerFragment).commit();

    }

    /**
     * Called from onCreate and from toggleRightDrawer before every opening, so the newsfeed is
     * rebuilt each time it is shown.
     */
    private void showRightDrawer() {
        Fragment rightDrawerFragment = new NewsfeedFragment();
        Bundle data = new Bundle();
        rightDrawerFragment.setArguments(data);
        getFragmentManager().beginTransaction().replace(R.id.right_drawer, rightDrawerFragment).commit();
    }

    /**
     * Calling popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every back stack
     * entry. The home fragment is then added without a back stack entry, so Back from home leaves
     * the activity instead of returning to an earlier screen.
     */
    private void showHome() {
        FragmentManager fm = getFragmentManager();
        boxesFragment = new OverviewFragment();
        Bundle data = new Bundle();
        data.putBoolean("showHeader", true);
        boxesFragment.setArguments(data);
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_frame, boxesFragment).commit();
    }

    private void openRanking() {
        startActivity(new Intent(ActivityMain.this, ActivityRanking.class));
    }

    /**
     * A publisher index of zero or above goes straight to that publisher's shop boxes. For
     * example, showShop(2) calls showShopBoxes(2). Any negative value, such as the -1 sent by the
     * menu, opens the publisher list and passes the value on as its pending index.
     */
    public void showShop(int publisher) {
        if (publisher > -1) {
            showShopBoxes(publisher);
        } else {
            PublisherListFragment publisherFragment = new PublisherListFragment();
            publisherFragment.setPendingPublisherIndex(publisher);
            Bundle data = new Bundle();
            publisherFragment.setArguments(data);
            getFragmentManager().beginTransaction()
                    .addToBackStack("shop")
                    .replace(R.id.content_frame, publisherFragment, "shop").commit();
        }
    }

    /**
     * Reached from onCreate when the launch intent carries gotoCardset. The id is handed to the
     * publisher list as a pending box id rather than opening a detail screen directly.
     */
    public void showShopItem(int shopItemId) {
        PublisherListFragment publisherFragment = new PublisherListFragment();
        publisherFragment.setPendingBoxId(shopItemId);
        Bundle data = new Bundle();
        publisherFragment.setArguments(data);
        getFragmentManager().beginTransaction()
                .addToBackStack("shopItem")
                .replace(R.id.content_frame, publisherFragment, "shopItem").commit();
    }

    public void showShopBoxDetails(ShopItem shopItem) {
        Fragment shopboxfragment = new ShopItemDetailsFragment();
        Bundle data = new Bundle();
        // putSerializable compiles only because ShopItem is Serializable. The detail fragment
        // receives the object under the key "shopItem".
        data.putSerializable("shopItem", shopItem);
        shopboxfragment.setArguments(data);
        getFragmentManager().beginTransaction()
                .addToBackStack("shopboxdetails")
                .replace(R.id.content_frame, shopboxfragment, "shopboxdetails").commit();
    }

    public void showShopBoxes(int publisherId) {
        Fragment shopboxfragment = new PublisherShopFragment();
        Bundle data = new Bundle();
        // The int is boxed to Integer under "publisherNumber". showPublisherShopBoxes sends the
        // whole Publisher object under "publisher" instead, while both use the same fragment class
        // and the same back stack tag.
        data.putSerializable("publisherNumber", publisherId);
        shopboxfragment.setArguments(data);
        getFragmentManager().beginTransaction()
                .addToBackStack("shopboxes")
                .replace(R.id.content_frame, shopboxfragment, "shopboxes").commit();
    }

    public void showPublisherShopBoxes(Publisher publisher) {
        Fragment shopboxfragment = new PublisherShopFragment();
        Bundle data = new Bundle();
        data.putSerializable("publisher", publisher);
        shopboxfragment.setArguments(data);
        getFragmentManager().beginTransaction()
                .addToBackStack("shopboxes")
                .replace(R.id.content_frame, shopboxfragment, "shopboxes").commit();
    }

    /**
     * Builds the product id from box_id plus a suffix chosen by months. For example, box_id "abc"
     * with months 3 gives "abc_lease_3m", and months 12 gives "abc_lease_1y". Any other month
     * count leaves the suffix empty, so the product id equals box_id, just as in purchaseItem.
     */
    public void purchaseLease(String box_id, int months) {
        try {
            String tag = "";
            switch (months) {
                case 1:
                    tag = "_lease_1m";
                    break;
                case 3:
                    tag = "_lease_3m";
                    break;
                case 12:
                    tag = "_lease_1y";
                    break;
            }
            String productId = box_id + tag;
            Timber.d("### Intending to buy: " + productId);
            // Asks billing API version 3 for an in-app buy intent. The developer payload carries
            // the current time in milliseconds.
            Bundle buyIntentBundle = billingService.getBuyIntent(3,
                    getPackageName(), productId, "inapp", "belvifen_payload_" + System.currentTimeMillis());
            // get returns an Object that is unboxed to int here. If RESPONSE_CODE is missing, this
            // throws a NullPointerException, which the generic catch below handles.
            int responseCode = (int) buyIntentBundle.get("RESPONSE_CODE");

            // 7: item already owned
            if (responseCode == 7) {
                Timber.d("Bought this already. I need to consume it before buying again. Otherwise the pendingIntent will be null.");
                DialogUtils.showDialog(this, getString(R.string.purchase_already_bought));
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 1001 is the value onActivityResult checks to recognise a finished
                // purchase flow. The fill-in intent is empty and all flag arguments are 0.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
        }
    }

    public void toggleRightDrawer() {
        // Closing does not rebuild the newsfeed. Only opening calls showRightDrawer.
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else {
            showRightDrawer();
            drawerLayout.openDrawer(rightDrawer);
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // Both drawers close before any action is taken. The menu reports a string resource id,
        // not a list index, so an id that matches no branch just closes the drawers.
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        if (position == R.string.menu_cardsets) {
            showCardBoxes();
        } else if (position == R.string.menu_home) {
            showHome();
        } else if (position == R.string.menu_logout) {
            confirmLogout();
        } else if (position == R.string.menu_statistics) {
            showStatistics();
        } else if (position == R.string.menu_shop) {
            showShop(-1);
        } else if (position == R.string.menu_about) {
            showAbout();
        } else if (position == R.string.menu_faq) {
            showFaq();
        } else if (position == R.string.menu_settings) {
            showSettings();
        } else if (position == R.string.menu_feedback) {
            sendFeedback();
        } else if (position == R.string.menu_friends) {
            openFriends();
        } else if (position == R.string.menu_ranking) {
            openRanking();
        } else if (position == R.string.menu_upgrade || position == R.string.club_upgrade || position == R.string.pro_functions) {
            restartForShop();
        } else if (position == R.string.menu_invite) {
            openInvite();
        } else if (position == R.string.menu_university) {
            openUniversityChooser();
        }
    }

    /**
     * Same flow as purchaseLease, except box_id is used unchanged as the product id.
     */
    public void purchaseItem(String box_id) {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3,
                    getPackageName(), box_id, "inapp", "belvifen_payload_" + System.currentTimeMillis());
            int responseCode = (int) buyIntentBundle.get("RESPONSE_CODE");

            // 7: item already owned
            if (responseCode == 7) {
                Timber.d("Bought this already. I need to consume it before buying again. Otherwise the pendingIntent will be null.");
                DialogUtils.showDialog(this, getString(R.string.purchase_already_bought));
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001, the buy flow, is handled here. For that code, a result other
        // than RESULT_OK is only logged.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Timber.d("responseCode:" + responseCode + " -> purchaseData:" + purchaseData + " -> dataSignature:" + dataSignature);

            if (resultCode == Activity.RESULT_OK) {
                try {
                    verifyPurchase(purchaseData, dataSignature);
                } catch (Exception ex) {
                    // The dialog includes the billing response code taken from the result intent,
                    // which is 0 when that extra is missing.
                    DialogUtils.showDialog(this, getString(R.string.purchase_not_successful) + " " + getString(R.string.error) + ": " + responseCode);
                    try {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } catch (Exception ignored) {
                        Timber.e("Fabric was not yet initialized!");
                    }

                    Timber.e(ex);
                }
                // Runs even if verifyPurchase threw, and does not wait for the server response,
                // because verifyPurchase only queues its request. The purchase JSON is copied into
                // a string map, and only purchaseToken is used from it. Consuming the purchase
                // allows the same product id to be bought again.
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    Iterator<?> keys = jo.keys();
                    Map<String, String> jsonMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jo.getString(key);
                        jsonMap.put(key, value);
                    }
                    Timber.d(jsonMap.toString());
                    Timber.d("Will consume purchase with token %s", jsonMap.get("purchaseToken"));

                    // consume purchased item
                    int result = billingService.consumePurchase(3,
                            getPackageName(), jsonMap.get("purchaseToken"));

                    // The returned response code is only logged. Nothing acts on a failed
                    // consumption.
                    Timber.d("The consumption of the bought item resulted in the response code: %s", result);
                } catch (Exception ex) {
                    Timber.e("The purchased item could not be properly consumed and thus cannot be bought again from this Google Account.");
                    try {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } catch (Exception cex) {
                    }
                    Timber.e(ex);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("Creating Main.");
        super.onCreate(savedInstanceState);
        // analytics stays null when there is no saved profile or the user has not opted in. The
        // catches around analytics.logEvent rely on this.
        UserProfile p = AppPrefs.getSavedProfile(this);
        if (p != null) {
            if (p.enableGoogleAnalytics) {
                analytics = FirebaseAnalytics.getInstance(this);
                FirebaseCrashlytics.getInstance().setUserId(String.valueOf(p.userId));
            }
        }

        setContentView(R.layout.activity_main);
        initViews();

        // showHome clears the back stack before the drawers are filled. initViews must already
        // have run, because both calls use the layout's containers.
        showHome();
        showLeftDrawer();
        showRightDrawer();

        initEmpty();
        AppPrefs.resetNotifications(this);

        // check if activity was called for a shop purchase
        boolean gotoShopMerchant = getIntent().hasExtra("gotoShopMerchant");
        if (gotoShopMerchant) {
            int shopIdExtra = -1;
            if (getIntent().hasExtra("gotoShopMerchant"))
                shopIdExtra = (int) getIntent().getExtras().get("gotoShopMerchant");
            showShop(shopIdExtra);
        } else {
            boolean gotoShopItem = getIntent().hasExtra("gotoCardset");
            if (gotoShopItem) {
                int shopItemId = -1;
                if (getIntent().hasExtra("gotoCardset"))
                    shopItemId = (int) getIntent().getExtras().get("gotoCardset");
                showShopItem(shopItemId);
            } else {
                // Sync is prepared before loadLogin queues the profile request and before the sync
                // manager is attached to this activity.
                SyncHelper.prepareSync(this);

                loadLogin();

                CardSyncManager.getInstance().attachActivity(this, this, "0");

            }
        }
        // GET FIREBASE TOKEN
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Timber.d("getInstanceId failed" + task.getException().getMessage());
                    return;
                }
                // Get new Instance ID token
                String token = task.getResult().getToken();
                String msg = "***** New firebase token: " + token;
                AppPrefs.saveFirebaseToken(token, ActivityMain.this);
                Timber.d(msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect from the billing service
        if (billingService != null) {
            try {
                unbindService(billingConnection);
            } catch (IllegalArgumentException ex) {
                // billing service does not exist. Don't need to dc anything
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action bar actions click
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // disconnect from the billing service
        if (billingService != null) {
            try {
                unbindService(billingConnection);
            } catch (IllegalArgumentException ex) {
                // billing service does not exist. Don't need to dc anything
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 112 is handled. An empty grantResults array, which happens when the
        // request is interrupted, counts as denied.
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageDownloader task = new ImageDownloader(this);
                    // Once permission is granted, the download task starts right away.
                    task.execute();
                } else {
                    // Only the progress view's presence is checked. If either of the other two
                    // views is missing, the NullPointerException is caught inside the runnable.
                    // This callback already runs on the main thread, so runOnUiThread executes the
                    // runnable immediately.
                    if (findViewById(R.id.overview_progress_cardboxes) != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                    findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                    findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                } catch (Exception ex) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    } catch (Exception ignored) {
                                        Timber.e("Fabric was not yet initialized!");
                                    }
                                    Timber.e(ex);
                                }
                            }
                        });
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posting defers the denial dialog until after the current main-thread message
                    // has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showDialog(ActivityMain.this, getString(R.string.storage_writing_denied),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Binding happens before super.onResume on every resume, pairing with the unbind in
        // onPause. The left menu is also rebuilt here.
        bindBillingService();
        showLeftDrawer();
        super.onResume();
    }

    /**
     * Requests activateBoxUrl with box_id appended. On a success flag a sync starts at once.
     * Network errors show nothing to the user.
     */
    public void activateCardBox(String box_id) {
        // enqueue activation
        String activateUrl = AppPrefs.activateBoxUrl + box_id;
        AuthenticatedStringRequest r = new AuthenticatedStringRequest(this, activateUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String res) {
                // A response body without a success member makes getAsBoolean throw a
                // NullPointerException inside this listener.
                JsonObject body = new Gson().fromJson(res, JsonObject.class);
                boolean activateSuccess = body.get("success").getAsBoolean();
                if (activateSuccess) {
                    String activateTemplate = getString(R.string.activatingCardboxSucceeded);
                    HtmlUtils.showToast(activateTemplate, asContext());
                    // A successful activation triggers an immediate sync, so the new card box is
                    // fetched without waiting for the next scheduled run.
                    CardSyncManager.getInstance().refreshSync(asContext());
                } else {
                    String activateTemplate = getString(R.string.activatingCardboxFailed);
                    HtmlUtils.showToast(activateTemplate, asContext());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {

                // show no message

            }
        });
        ImageLoader.getInstance(asContext()).addAuthenticatedRequest(r);
    }

    /**
     * On a 401 the login dialog opens. Any other error offers a retry, including when arg0.networkResponse is
     * null and the status stays 0. Each retry enqueues a new request through this same method.
     */
    public void loadLogin() {
        AuthenticatedStringRequest r = new AuthenticatedStringRequest(this, AppPrefs.getProfileUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                // The progress bar exists only in some content layouts, which is why each lookup
                // here is null-checked.
                View view = findViewById(R.id.progressBar1);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                // saveProfile's return value decides the outcome. When it is false, the login
                // container is shown if present and a failure dialog appears.
                boolean isLoggedIn = AppPrefs.saveProfile(asContext(), res);
                if (!isLoggedIn) {
                    if (findViewById(R.id.containerLogin) != null) {
                        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                    }
                    DialogUtils.showDialog(asContext(), R.string.dialog_login_failed);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                View view = findViewById(R.id.progressBar1);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                try {
                    // Every error is recorded, including a 401 that only means the user must log
                    // in.
                    FirebaseCrashlytics.getInstance().recordException(arg0);
                } catch (Exception ex) {
                    Timber.e("Fabric was not yet initialized!");
                }
                Timber.e(arg0);
                int statusCode = 0;
                if (arg0.networkResponse != null) {
                    statusCode = arg0.networkResponse.statusCode;
                }
                // Only HTTP 401 opens the login dialog, under the fragment tag "auth".
                if (statusCode == 401) {
                    FragmentManager fm = getFragmentManager();
                    LoginDialogFragment loginDialog = new LoginDialogFragment();
                    loginDialog.show(fm, "auth");
                } else {
                    DialogUtils.showYesNoDialog(asContext(),
                            getString(R.string.msg_connection_error_title),
                            getString(R.string.msg_connection_error_msg),
                            getString(R.string.yes),
                            getString(R.string.no), new BooleanCallback() {

                                @Override
                                public void onResult(boolean value) {

                                    if (value) {
                                        // A retry enqueues a fresh profile request through this
                                        // same method. Repeated failures each bring up a new
                                        // prompt.
                                        loadLogin();
                                        Timber.d("Ja gewaehlt");
                                    } else {

                                        Timber.d("Nein gewaehlt");
                                    }
                                }
                            });
                }
            }
        });
        // Queued on the shared authenticated request queue. The listeners above run when the
        // response or error arrives.
        ImageLoader.getInstance(asContext()).addAuthenticatedRequest(r);
    }

}
