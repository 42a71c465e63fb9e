package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.ActivityEditHtml;
import com.belvifen.cards.activity.ActivityIntro;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.sync.CardSyncAdapter;
import com.belvifen.cards.sync.CardSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Steps the job tests share: users and their data made by other clients through the server's API,
 * logging in, the app's menu rows, action-bar buttons, lists and dialogs, and running a sync.
 */
final class AppSteps {
    static final String PASSWORD = "pw12";
    static final String AUTHORITY = "com.belvifen.cards.sync.cards";

    private AppSteps() {
    }

    // ---- the server, as the user's other clients use it ----

    /** Registers a user through the server's API, as the register screen would (again: the same user, accepted). */
    static void register(String user) throws Exception {
        String r = TestSupport.call("PUT", "register", "", "", "{\"userdata\":[{\"username\":\"" + user
                + "\",\"email\":\"" + user + "@example.com\",\"password\":\"" + PASSWORD + "\"}]}");
        assertTrue(r, r.startsWith("200") && r.contains("\"ok\""));
    }

    /** Registers a user and gives them an empty card set of their own; answers the set's number. */
    static String registerWithSet(String user) throws Exception {
        register(user);
        return ask("GET", "createbox", user, null).get("boxId").getAsString();
    }

    /** The body of a call as the user's other client makes it, which the server must answer with 200. */
    static String reply(String method, String path, String user, String body) {
        try {
            String r = TestSupport.call(method, path, user, PASSWORD, body);
            assertTrue(r, r.startsWith("200 "));
            return r.substring(4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server answer as JSON, asked as the user from another client. */
    static JsonObject ask(String method, String path, String user, String body) {
        return JsonParser.parseString(reply(method, path, user, body)).getAsJsonObject();
    }

    /** As ask, posted; single quotes in the body stand for double ones. */
    static JsonObject api(String path, String user, String body) {
        return ask("POST", path, user, body == null ? null : body.replace('\'', '"'));
    }

    static int userId(String user) {
        return ask("GET", "getprofile", user, null).get("userId").getAsInt();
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
        int box = ask("PUT", "createbox", user, "{}").get("boxId").getAsInt();
        ask("PUT", "changesbothsides", user, "{\"update\":{\"cardboxes\":[{\"cardBoxNbr\":\"" + box
                + "\",\"cardBoxName\":\"" + name + "\",\"viewOption\":\"" + viewOption + "\",\"applyOption\":\"" + applyOption + "\"}]}}");
        return box;
    }

    /** Creates a card set with cards on the server as another client of the user would; answers the set's number. */
    static String createSet(String user, String name, String... questions) {
        String box = ask("PUT", "createbox", user, null).get("boxId").getAsString();
        JsonObject set = new JsonObject();
        set.addProperty("cardBoxNbr", box);
        set.addProperty("cardBoxName", name);
        JsonArray cards = new JsonArray();
        for (int i = 0; i < questions.length; i++) {
            JsonObject card = new JsonObject();
            card.addProperty("cardNbr_tmp", "client_card_" + box + "_" + i);
            card.addProperty("cardBoxNbr", box);
            card.addProperty("question", questions[i]);
            card.addProperty("answer", "answer " + i);
            cards.add(card);
        }
        JsonObject body = JsonParser.parseString("{\"update\":{\"cardboxes\":[]},\"add\":{}}").getAsJsonObject();
        body.getAsJsonObject("update").getAsJsonArray("cardboxes").add(set);
        body.getAsJsonObject("add").add("cards", cards);
        ask("PUT", "changesbothsides", user, body.toString());
        return box;
    }

    /** A category of a set, made by another client of the user; answers its id. */
    static String category(String user, String box, String name) {
        return ask("PUT", "createcategory/" + box, user, "{\"categoryName\":\"" + name + "\"}").get("categoryId").getAsString();
    }

    /** The user's cards as the server holds them (a full sync answer), by the value of the given field. */
    static Map<String, JsonObject> serverCards(String user, String key) {
        Map<String, JsonObject> cards = new HashMap<>();
        for (JsonElement e : ask("PUT", "changesbothsides", user, "{}").getAsJsonArray("syncCards")) {
            cards.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
        }
        return cards;
    }

    /** The set as the server holds it for the user, or null. */
    static JsonObject serverSet(String user, String nbr) {
        for (JsonElement e : ask("PUT", "changesbothsides", user, "{}").getAsJsonArray("activecardboxes")) {
            if (e.getAsJsonObject().get("cardBoxNbr").getAsString().equals(nbr)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static long noonDaysAgo(int days) {
        return LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    // ---- logging in ----

    /** The launcher's login screen on a fresh install, with the intro it opens on its first start set aside. */
    static ActivityLogin loginScreen() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        TestSupport.waitUntil("the intro", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ActivityIntro.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        return login;
    }

    /** Fills in the login form and taps its button. */
    static void submitLogin(ActivityLogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.txtLogin)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs the user in on the login screen, opens home and runs the sync that its start requests. */
    static ActivityController<ActivityMain> logInOnForm(Context ctx, String user) throws Exception {
        ActivityLogin login = loginScreen();
        submitLogin(login, user, PASSWORD);
        TestSupport.waitUntil("the login", login::isFinishing);
        Intent started = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class, started).setup();
        runRequestedSync(ctx);
        return home;
    }

    /** Starts the app with a stored login, the way it starts after a login: ActivityLogin goes on to ActivityMain. */
    static ActivityMain launchAs(Context ctx, String user) throws Exception {
        AppPrefs.saveLogin(ctx, user, PASSWORD);
        ActivityMain main = TestSupport.next(Robolectric.buildActivity(ActivityLogin.class).setup().get(), ActivityMain.class);
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        return main;
    }

    /** The home screen opened straight with the stored login of a registered user, once it has loaded the profile. */
    static ActivityController<ActivityMain> mainAs(Context ctx, String user) throws Exception {
        AppPrefs.saveLogin(ctx, user, PASSWORD);
        ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        return home;
    }

    // ---- screens ----

    /** Clicks the row of the left drawer's menu with the given label. */
    static void clickMenu(ActivityMain main, int label) {
        for (int container : new int[]{R.id.menuContainerTop, R.id.menuContainerBottom}) {
            ViewGroup rows = main.findViewById(R.id.left_drawer).findViewById(container);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (main.getString(label).equals(text(rows.getChildAt(i), R.id.menu_item_label))) {
                    rows.getChildAt(i).performClick();
                    ShadowLooper.idleMainLooper();
                    return;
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

    /** Clicks the action-bar button that shows the given icon. */
    static void clickActionButton(BaseCardActivity activity, int icon) {
        View button = actionButton(activity, icon);
        assertNotNull("no action button " + activity.getString(icon), button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A row of a list, laid out as on screen. */
    static View row(ListView list, int i) {
        Shadows.shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /** Taps an HTML view of the card editor, types the HTML in ActivityEditHtml, saves, and hands the result back. */
    static void editHtml(ActivityEditCard edit, View target, String html) throws Exception {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ActivityEditHtml editor = TestSupport.follow(edit, ActivityEditHtml.class);
        ((EditText) editor.findViewById(R.id.editHtmlText)).setText(html);
        editor.findViewById(R.id.editHtmlSave).performClick();
        assertTrue(editor.isFinishing());
        Shadows.shadowOf(edit).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(),
                Shadows.shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    // ---- dialogs ----

    /** The message of the dialog shown last, while it shows, else null. */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    static boolean dialogSays(String message) {
        return message.equals(dialogMessage());
    }

    /** Waits until the dialog shown last says the message. */
    static void awaitDialog(String message) throws Exception {
        TestSupport.waitUntil("a dialog saying " + message, () -> dialogSays(message));
    }

    /** Taps a button of the dialog shown last. */
    static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the dialog that shows the message. */
    static void answerDialog(String message, int button) {
        assertEquals(message, dialogMessage());
        answerDialog(button);
    }

    // ---- the sync ----

    /** Whether the app asked for a sync of the cards authority since the last look. */
    static boolean syncRequested(Context ctx) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AppPrefs.getSyncAccount(ctx), AUTHORITY);
        boolean requested = status != null && status.syncRequests > 0;
        if (requested) {
            status.syncRequests = 0;
        }
        return requested;
    }

    /** What Android runs for a sync of the cards authority: the app's sync adapter, on a thread of its own. */
    static void runSync(Context ctx) throws Exception {
        Account account = AppPrefs.getSyncAccount(ctx);
        Thread sync = new Thread(() -> new CardSyncAdapter(ctx, true).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult()));
        sync.start();
        TestSupport.waitUntil("the sync", () -> !sync.isAlive());
    }

    /** What Android does with a requested sync: runs the app's sync adapter on its own thread; none is active then. */
    static void runRequestedSync(Context ctx) throws Exception {
        assertTrue("a sync was requested", syncRequested(ctx));
        runSync(ctx);
    }

    /**
     * Runs the sync that the app requested as the sync framework does: binds the app's
     * CardSyncService and starts its sync adapter as the system, then waits until the adapter
     * reports the end and its sync thread is gone.
     */
    static void runRequestedSyncByService(Context ctx) throws Exception {
        Account account = AppPrefs.getSyncAccount(ctx);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue("the app requested no sync", syncRequested(ctx));
        IBinder binder = Robolectric.setupService(CardSyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        SyncResult[] done = new SyncResult[1];
        Thread[] thread = new Thread[1];
        // the sync framework calls the adapter as the system
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                thread[0] = Thread.currentThread();
                done[0] = result;
            }
        }, AUTHORITY, account, status.syncExtras);
        ShadowBinder.reset();
        // the adapter takes the next sync only once the thread that reported has ended (unless it reported at once)
        TestSupport.waitUntil("the end of the sync", () -> done[0] != null && (thread[0] == Thread.currentThread() || !thread[0].isAlive()));
        ShadowLooper.idleMainLooper();
        assertFalse("sync result " + done[0], done[0].hasError());
    }
}
