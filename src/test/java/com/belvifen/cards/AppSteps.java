package com.belvifen.cards;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SyncResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.sync.CardSyncAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Steps the job tests share: users and their data made by other clients through the server's API,
 * the home screen of a stored login, the app's menu rows and action-bar buttons, its dialogs, and
 * running a sync that the app requested.
 */
final class AppSteps {
    static final String PASSWORD = "pw12";

    private AppSteps() {
    }

    static void register(String user) throws Exception {
        TestSupport.call("PUT", "register", "", "",
                "{\"userdata\":[{\"username\":\"" + user + "\",\"email\":\"" + user + "@example.com\",\"password\":\"" + PASSWORD + "\"}]}");
    }

    /** The home screen of a registered user whose login is stored, once the app has loaded the profile. */
    static ActivityMain mainAs(Context ctx, String user) throws Exception {
        register(user);
        AppPrefs.saveLogin(ctx, user, PASSWORD);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        return main;
    }

    static int userId(String user) throws Exception {
        return number(TestSupport.call("GET", "getprofile", user, PASSWORD, null), "userId");
    }

    /** Two users who are friends, as their other clients made them. */
    static void befriend(String a, String b) throws Exception {
        register(a);
        register(b);
        TestSupport.call("PUT", "requestfriendship", a, PASSWORD, "{\"userId\":\"" + b + "\"}");
        TestSupport.call("GET", "acceptfriendship/" + userId(a), b, PASSWORD, null);
    }

    /** A card set made with another client: view option E lets everybody see it, apply option Y lets others ask to use it. */
    static int createBox(String user, String name, String viewOption, String applyOption) throws Exception {
        register(user);
        int box = number(TestSupport.call("PUT", "createbox", user, PASSWORD, "{}"), "boxId");
        TestSupport.call("PUT", "changesbothsides", user, PASSWORD, "{\"update\":{\"cardboxes\":[{\"cardBoxNbr\":\"" + box
                + "\",\"cardBoxName\":\"" + name + "\",\"viewOption\":\"" + viewOption + "\",\"applyOption\":\"" + applyOption + "\"}]}}");
        return box;
    }

    /** The first number that a server answer gives under the key. */
    static int number(String answer, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(answer);
        assertTrue(answer, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The row of the left drawer's menu with the given label. */
    static View menuRow(ActivityMain main, int label) {
        for (int container : new int[]{R.id.menuContainerTop, R.id.menuContainerBottom}) {
            ViewGroup rows = main.findViewById(R.id.left_drawer).findViewById(container);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (main.getString(label).equals(text(rows.getChildAt(i), R.id.menu_item_label))) {
                    return rows.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no menu row " + main.getString(label));
    }

    /** The action-bar button that shows the given icon, or null. */
    static View actionButton(BaseCardActivity activity, int icon) {
        ViewGroup buttons = activity.getSupportActionBar().getCustomView().findViewById(R.id.containerActionBarButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (activity.getString(icon).equals(text(buttons.getChildAt(i), R.id.abMenuButtonIcon))) {
                return buttons.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean dialogSays(String message) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && message.equals(String.valueOf(Shadows.shadowOf(latest).getMessage()));
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** What Android does with a requested sync: runs the app's sync adapter on its own thread; none is active then. */
    static void runRequestedSync(Context ctx) throws Exception {
        Account account = AppPrefs.getSyncAccount(ctx);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.belvifen.cards.sync.cards");
        assertTrue("a sync was requested", status != null && status.syncRequests > 0);
        status.syncRequests = 0;
        Thread sync = new Thread(() -> new CardSyncAdapter(ctx, true).onPerformSync(account, status.syncExtras,
                "com.belvifen.cards.sync.cards", null, new SyncResult()));
        sync.start();
        TestSupport.waitUntil("the sync", () -> !sync.isAlive());
    }
}
