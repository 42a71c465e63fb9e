/*
 * Tests the home overview against the test server: plan counts per day, card sets filtered by
 * folder, inactive sets, the refresh button, days in row and study points. Each test sets the
 * server's data up with api calls first, then logs in on the form so the app syncs that data, and
 * reads the result off ActivityMain. The static helpers at the end read set titles, set rows and
 * plan counts out of the home views, and other tests in the package use them as well. Answers are
 * dated with noonDaysAgo so that each counts toward a fixed day.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.AUTHORITY;
import static com.belvifen.cards.AppSteps.api;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.dialogSays;
import static com.belvifen.cards.AppSteps.logInOnForm;
import static com.belvifen.cards.AppSteps.noonDaysAgo;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityRanking;
import com.belvifen.cards.core.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The home overview: plan counts, card sets by folder, inactive sets, refresh, days in row and points. */
public class HomeTest extends AppTestCase {

    @Test
    public void homeShowsPlanCountsSetsByFolderDaysInRowAndPoints() throws Exception {
        register("home1");
        // createbox and createfolder answer with JSON whose new id is read as an int and then put
        // into later requests as text.
        int capitals = api("createbox", "home1", null).get("boxId").getAsInt();
        int anatomy = api("createbox", "home1", null).get("boxId").getAsInt();
        int folder = api("createfolder", "home1", "{'folderName':'Languages'}").get("folderKey").getAsInt();
        // Two cards known yesterday (due today), one known today (due tomorrow), one never studied.
        api("changesbothsides", "home1", "{'update':{'cardboxes':["
                + "{'cardBoxNbr':'" + capitals + "','cardBoxName':'Capitals','folderKey':'" + folder + "'},"
                + "{'cardBoxNbr':'" + anatomy + "','cardBoxName':'Anatomy'}]},"
                + "'add':{'cards':[{'cardNbr_tmp':'client_1','cardBoxNbr':'" + capitals + "','question':'France','answer':'Paris'},"
                + "{'cardNbr_tmp':'client_2','cardBoxNbr':'" + capitals + "','question':'Spain','answer':'Madrid'},"
                + "{'cardNbr_tmp':'client_3','cardBoxNbr':'" + anatomy + "','question':'Femur','answer':'Bone'},"
                + "{'cardNbr_tmp':'client_4','cardBoxNbr':'" + anatomy + "','question':'Skin','answer':'Organ'}]},"
                + "'statistics':[{'cardNbr':'client_1','known':1,'dateTimeOfQuery':'" + noonDaysAgo(1) + "'},"
                + "{'cardNbr':'client_2','known':1,'dateTimeOfQuery':'" + noonDaysAgo(1) + "'},"
                + "{'cardNbr':'client_3','known':1,'dateTimeOfQuery':'" + System.currentTimeMillis() / 1000 + "'}]}");

        // Logging in on the form triggers the first sync, so all of the server data above reaches
        // the device.
        ActivityMain main = logInOnForm(ctx, "home1").get();

        TestSupport.waitUntil("both sets listed", () -> setNames(main).size() == 2);
        // The sets are expected in name order, Anatomy before Capitals, whatever order they were
        // created in.
        assertEquals(List.of("Anatomy", "Capitals"), setNames(main));
        assertEquals("2", planCount(main, R.id.overview_container_today));
        assertEquals("1", planCount(main, R.id.overview_container_tomorrow));
        // Answers yesterday and today give 2 days in a row.
        assertEquals(main.getString(R.string.daysInRow) + " 2", text(main, R.id.overview_days_in_row));
        // Three known answers give 6 points; in the refresh test one answer gives 2, so the
        // expected values fit two points per known answer.
        assertEquals(main.getString(R.string.studyPoints) + " 6", text(main, R.id.overview_study_points));
        main.findViewById(R.id.overview_container_studyPoints).performClick();
        assertEquals(ActivityRanking.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Spinner folders = main.findViewById(R.id.folderSpinner);
        // The loop keeps the last position whose label is Languages; if none matched, languages
        // stays −1.
        int languages = -1;
        for (int i = 0; i < folders.getCount(); i++) {
            languages = folders.getItemAtPosition(i).toString().equals("Languages") ? i : languages;
        }
        folders.setSelection(languages);
        TestSupport.waitUntil("the folder's sets", () -> setNames(main).size() == 1);
        assertEquals(List.of("Capitals"), setNames(main));
        // The chosen folder's key is stored as text under "currentFolder", which is why the int
        // key is turned into a String here.
        assertEquals(String.valueOf(folder), AppPrefs.getStringPref(ctx, "currentFolder", "0"));
    }

    @Test
    public void inactiveSetsAreListedFromTheServer() throws Exception {
        register("home2");
        int old = api("createbox", "home2", null).get("boxId").getAsInt();
        api("changesbothsides", "home2", "{'update':{'cardboxes':[{'cardBoxNbr':'" + old + "','cardBoxName':'Old set'}]},"
                + "'add':{'cards':[{'cardNbr_tmp':'client_1','cardBoxNbr':'" + old + "','question':'q','answer':'a'}]}}");
        // The set is deactivated on the server before login, so the app learns of it only from the
        // server.
        api("deactivatebox/" + old, "home2", null);

        ActivityMain main = logInOnForm(ctx, "home2").get();

        // After login the app holds only the number of inactive sets; the list shows none until
        // they are asked for.
        assertEquals(1, (int) AppPrefs.getIntPref(ctx, "numOfInactiveCardboxes", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.overview_container_cardboxes).getVisibility());
        assertTrue(setNames(main).isEmpty());
        main.findViewById(R.id.btnInActiveCardsets).performClick();
        TestSupport.waitUntil("the inactive set", () -> setNames(main).size() == 1);
        assertEquals(List.of("Old set"), setNames(main));
        View row = setRow(main, "Old set");
        assertEquals(main.getString(R.string.cardboxActivate), text(row, R.id.fragment_cardbox_btn_text));
        // An inactive row offers Activate and shows the set's card count, 1 here.
        assertEquals("1", text(row, R.id.fragment_cardbox_cards_count));
    }

    @Test
    public void refreshSyncsAndLoadsYesterdaysCountAndMessages() throws Exception {
        register("home3");
        int mine = api("createbox", "home3", null).get("boxId").getAsInt();
        api("changesbothsides", "home3", "{'update':{'cardboxes':[{'cardBoxNbr':'" + mine + "','cardBoxName':'Mine'}]},"
                + "'add':{'cards':[{'cardNbr_tmp':'client_1','cardBoxNbr':'" + mine + "','question':'q','answer':'a'}]}}");
        ActivityMain main = logInOnForm(ctx, "home3").get();
        TestSupport.waitUntil("the set", () -> setNames(main).size() == 1);
        // Yesterday's count starts at 0, since no answer is dated yesterday yet.
        assertEquals("0", planCount(main, R.id.overview_container_yesterday));

        // Meanwhile, on another device: an answer dated yesterday and a bought set, which leaves a message.
        api("changesbothsides", "home3", "{'statistics':[{'cardNbr':'client_1','known':1,'dateTimeOfQuery':'" + noonDaysAgo(1) + "'}]}");
        // Verification is turned on only for the purchase and turned off in finally, so a failing
        // call still leaves the server as later tests expect.
        TestSupport.server().setPlayStoreVerification(true);
        try {
            api("orderFromPlayStore", "home3", "{'purchaseData':{'orderId':'home3-order','productId':'lingua_verbs'},'purchaseSignature':'s'}");
        } finally {
            TestSupport.server().setPlayStoreVerification(false);
        }

        // With sync on Wi-Fi only, a refresh off Wi-Fi is refused.
        AppPrefs.putBooleanValue(ctx, "syncWiFiOnly", true);
        clickActionButton(main, R.string.icon_refresh);
        assertEquals(main.getString(R.string.synchronizing_not_allowed_no_wlan), ShadowToast.getTextOfLatestToast());
        // The refused refresh must not queue a sync request for the app's account.
        assertEquals(0, ShadowContentResolver.getStatus(AppPrefs.getSyncAccount(ctx), AUTHORITY).syncRequests);
        // An active network that is connected Wi-Fi makes the next refresh allowed.
        Shadows.shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        clickActionButton(main, R.string.icon_refresh);
        // The answer dated yesterday on the other device brings cardsYesterday to 1.
        TestSupport.waitUntil("yesterday's answers", () -> AppPrefs.getLongValue(ctx, "cardsYesterday") == 1);
        // The refresh only requests a sync; running it here brings in the bought set and its
        // message.
        runRequestedSync(ctx);

        TestSupport.waitUntil("the bought set", () -> setNames(main).size() == 2);
        // The bought set sorts before Mine.
        assertEquals(List.of("Irregular English verbs", "Mine"), setNames(main));
        assertEquals("1", planCount(main, R.id.overview_container_yesterday));
        // One known answer gives 2 points.
        assertEquals(main.getString(R.string.studyPoints) + " 2", text(main, R.id.overview_study_points));
        assertTrue(dialogSays("Your purchase of Irregular English verbs was booked."));
    }

    // ---- the home screen as the job tests of home and card sets read it ----

    /** The titles of the card-set rows that home lists. */
    static List<String> setNames(ActivityMain main) {
        // A list with header views wraps its adapter in a HeaderViewListAdapter; without that
        // wrapper the method returns an empty list.
        ListView list = main.findViewById(R.id.overview_container_cardboxes);
        List<String> names = new ArrayList<>();
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            // Reading the wrapped adapter skips the header rows, so only card-set rows are named.
            ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // Each row is built fresh with no view to reuse, so sets not yet laid out on
                // screen are read as well.
                names.add(text(rows.getView(i, null, list), R.id.fragment_cardbox_title));
            }
        }
        return names;
    }

    /** The row of a listed card set, as the list shows it. */
    static View setRow(ActivityMain main, String name) {
        // Idling the main looper first lets pending list updates lay out their child views before
        // they are read.
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.overview_container_cardboxes);
        // Only rows on screen are searched, and children without a title view, such as headers,
        // are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.fragment_cardbox_title) != null
                    && text(list.getChildAt(i), R.id.fragment_cardbox_title).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * day is the id of one day's container, such as today or tomorrow; the count text inside it is
     * returned as shown.
     */
    static String planCount(Activity main, int day) {
        return text(main.findViewById(day), R.id.fragment_lernplan_txt_count);
    }
}
