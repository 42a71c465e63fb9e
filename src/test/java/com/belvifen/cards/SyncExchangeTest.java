package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityEditHtml;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.sync.CardSyncService;

import app.db.CardDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/** The sync exchange: temporary ids, deletions, the checksum, a full reload, and the round trip to a fresh install. */
public class SyncExchangeTest extends AppTestCase {
    static final String AUTHORITY = "com.belvifen.cards.sync.cards";
    static final String PASSWORD = "pw12";

    @Test
    public void aSetACardAndAnAnswerMadeOnTheAppComeBackToAFreshInstall() throws Exception {
        register("sx_trip");
        ActivityMain main = login(ctx, "sx_trip");
        runRequestedSync(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);

        String box = newSet("Trip set", "Verbs");
        runRequestedSync(ctx);
        String category = db.getBoxCategories(box).get(0).categoryId;
        assertFalse(category, category.startsWith("client"));

        ActivityEditCard cardScreen = Robolectric.buildActivity(ActivityEditCard.class, new Intent(ctx, ActivityEditCard.class)
                .putExtra("cardBox", db.getBox(box)).putExtra("mode", "creating")).setup().get();
        editHtml(cardScreen, R.id.editCardQuestionView, "<p>Trip question</p>");
        editHtml(cardScreen, R.id.editCardAnswerView, "<p>Trip answer</p>");
        actionButton(cardScreen, R.string.icon_save);
        assertTrue(db.getCardsForBox(Long.parseLong(box), false).get(0).cardNbr.startsWith("client_card_"));
        runRequestedSync(ctx);
        String card = db.getCardsForBox(Long.parseLong(box), false).get(0).cardNbr;
        assertFalse(card, card.startsWith("client"));

        CardLearnPagerActivity study = Robolectric.buildActivity(CardLearnPagerActivity.class, new Intent(ctx, CardLearnPagerActivity.class)
                .putExtra("cardBox", box).putExtra("maxNumberOfCards", 10)).setup().get();
        ShadowLooper.idleMainLooper();
        study.findViewById(R.id.btnYes).performClick();
        TestSupport.waitUntil("the answer", () -> db.getCard(card).knownInPlannedRow == 1 && db.hasDataToSync());
        actionButton(main, R.string.icon_refresh);
        runRequestedSync(ctx);
        assertEquals(1, serverCards("sx_trip").get("<p>Trip question</p>").get("knownInPlannedRow").getAsInt());

        // a fresh install of the app, logged in as the same user
        freshInstall(ctx);
        login(ctx, "sx_trip");
        runRequestedSync(ctx);
        CardDatabase fresh = CardDatabase.getInstance(ctx);
        assertEquals("Trip set", fresh.getBox(box).cardBoxName);
        assertEquals("Verbs", fresh.getBoxCategories(box).get(0).categoryName);
        assertEquals(category, fresh.getBoxCategories(box).get(0).categoryId);
        Card back = fresh.getCard(card);
        assertEquals("<p>Trip question</p>", back.question);
        assertEquals("<p>Trip answer</p>", back.answer);
        assertEquals(1, back.knownInPlannedRow);
        assertEquals(1, back.timesKnown);
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        register("sx_del");
        String box = serverSet("sx_del", "Deletions", "Keep", "Gone here", "Gone there");
        String other = serverSet("sx_del", "Gone set", "In gone set");
        ActivityMain main = login(ctx, "sx_del");
        runRequestedSync(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        Map<String, JsonObject> server = serverCards("sx_del");
        assertEquals(4, server.size());

        // on the app: the card screen's delete button
        CardPagerActivity pager = Robolectric.buildActivity(CardPagerActivity.class, new Intent(ctx, CardPagerActivity.class)
                .putExtra("boxID", box).putExtra("order", "fixedOrder").putExtra("filter", "all")
                .putExtra("cardID", server.get("Gone here").get("cardNbr").getAsString())).setup().get();
        actionButton(pager, R.string.icon_trash);
        SettingsTest.clickDialog(ctx.getString(R.string.delete_card_really), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());
        // on another client: a card and a whole set
        ask("GET", "deletecard/" + server.get("Gone there").get("cardNbr").getAsString(), "sx_del", null);
        ask("PUT", "changesbothsides", "sx_del", "{\"delete\":{\"cardboxes\":[" + other + "]}}");

        actionButton(main, R.string.icon_refresh);
        runRequestedSync(ctx);
        assertEquals(new HashSet<>(Arrays.asList("Keep")), serverCards("sx_del").keySet());
        List<Card> local = db.getCardsForBox(Long.parseLong(box), false);
        assertEquals(1, local.size());
        assertEquals("Keep", local.get(0).question);
        assertNull(db.getBox(other));
        assertEquals(0, db.getCardsForBox(Long.parseLong(other), false).size());
    }

    @Test
    public void aChecksumMismatchLeadsToAFullReload() throws Exception {
        register("sx_sum");
        serverSet("sx_sum", "Checksum set", "Sum one", "Sum two");
        String card = serverCards("sx_sum").get("Sum one").get("cardNbr").getAsString();
        ask("PUT", "changesbothsides", "sx_sum", "{\"statistics\":[{\"cardNbr\":\"" + card + "\",\"known\":1,\"dateTimeOfQuery\":\""
                + System.currentTimeMillis() / 1000 + "\"}]}");
        ActivityMain main = login(ctx, "sx_sum");
        runRequestedSync(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        // the checksums agree: the sync's time stamp is kept for the next delta
        long since = AppPrefs.getLongValue(ctx, "lastSuccessfulSync");
        assertTrue(since > 0);
        assertEquals(ask("PUT", "changesbothsides", "sx_sum", "{}").get("checksum").getAsString(), db.getChecksumOfLocalCards());

        // a level the server does not know of
        ContentValues level = new ContentValues();
        level.put("knownInPlannedRow", 3);
        db.updateCard(level, db.getCard(card));
        actionButton(main, R.string.icon_refresh);
        runRequestedSync(ctx);
        assertEquals(0, AppPrefs.getLongValue(ctx, "lastSuccessfulSync"));

        // the next sync starts from an empty database and loads everything again
        actionButton(main, R.string.icon_refresh);
        runRequestedSync(ctx);
        assertEquals(1, db.getCard(card).knownInPlannedRow);
        assertEquals(1, db.getAllBoxes(false).size());
        assertTrue(AppPrefs.getLongValue(ctx, "lastSuccessfulSync") > 0);
    }

    // ---- what the tests of the sync, the settings and the background jobs share ----

    /** Registers a user through the server's API, as the register screen would. */
    static void register(String user) throws Exception {
        String r = TestSupport.call("PUT", "register", "", "", "{\"userdata\":[{\"username\":\"" + user
                + "\",\"email\":\"" + user + "@example.com\",\"password\":\"" + PASSWORD + "\"}]}");
        assertTrue(r, r.startsWith("200") && r.contains("\"ok\""));
    }

    /** Starts the app with a stored login, the way it starts after a login: ActivityLogin goes on to ActivityMain. */
    static ActivityMain login(Context ctx, String user) throws Exception {
        AppPrefs.saveLogin(ctx, user, PASSWORD);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ActivityMain main = TestSupport.next(login, ActivityMain.class);
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        return main;
    }

    /** A server answer as JSON, asked as the user from another client. */
    static JsonObject ask(String method, String path, String user, String body) throws Exception {
        String r = TestSupport.call(method, path, user, PASSWORD, body);
        assertTrue(r, r.startsWith("200 "));
        return JsonParser.parseString(r.substring(4)).getAsJsonObject();
    }

    /** Creates a card set with cards on the server as another client of the user would; answers the set's number. */
    static String serverSet(String user, String name, String... questions) throws Exception {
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

    /** The user's cards as the server holds them (a full sync answer), by question. */
    static Map<String, JsonObject> serverCards(String user) throws Exception {
        Map<String, JsonObject> cards = new HashMap<>();
        for (JsonElement e : ask("PUT", "changesbothsides", user, "{}").getAsJsonArray("syncCards")) {
            cards.put(e.getAsJsonObject().get("question").getAsString(), e.getAsJsonObject());
        }
        return cards;
    }

    /**
     * Runs the sync that the app requested, as Android would: binds the app's CardSyncService and
     * starts its sync adapter, then waits until the adapter reports the end.
     */
    static void runRequestedSync(Context ctx) throws Exception {
        Account account = AppPrefs.getSyncAccount(ctx);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue("the app requested no sync", status != null && status.syncRequests > 0);
        status.syncRequests = 0;
        // the service keeps its adapter in a static field; a fresh app gets a fresh adapter
        Field adapter = CardSyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        IBinder binder = Robolectric.setupService(CardSyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        SyncResult[] done = new SyncResult[1];
        // the sync framework calls the adapter as the system
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done[0] = result;
            }
        }, AUTHORITY, account, status.syncExtras);
        ShadowBinder.reset();
        TestSupport.waitUntil("the end of the sync", () -> done[0] != null);
        ShadowLooper.idleMainLooper();
        assertFalse("sync result " + done[0], done[0].hasError());
    }

    /** Makes a card set on the set screen, as the overview's add button opens it; answers its number. */
    static String newSet(String name, String categories) throws Exception {
        ActivityEditCardBox screen = Robolectric.buildActivity(ActivityEditCardBox.class).setup().get();
        ((TextView) screen.findViewById(R.id.txtName)).setText(name);
        ((TextView) screen.findViewById(R.id.txtCategories)).setText(categories);
        actionButton(screen, R.string.icon_save);
        TestSupport.waitUntil("the new set", screen::isFinishing);
        for (CardBox b : CardDatabase.getInstance(screen).getAllBoxes(false)) {
            if (b.cardBoxName.equals(name)) {
                return b.cardBoxNbr;
            }
        }
        throw new AssertionError("no set " + name);
    }

    /** Edits one side of the card in the HTML editor that a tap on it opens. */
    static void editHtml(ActivityEditCard cardScreen, int side, String html) {
        long now = SystemClock.uptimeMillis();
        cardScreen.findViewById(side).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent request = Shadows.shadowOf(cardScreen).peekNextStartedActivityForResult().intent;
        ActivityEditHtml editor = TestSupport.next(cardScreen, ActivityEditHtml.class);
        ((EditText) editor.findViewById(R.id.editHtmlText)).setText(html);
        editor.findViewById(R.id.editHtmlSave).performClick();
        Shadows.shadowOf(cardScreen).receiveResult(request, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** What a new install has: no app data, no account; the app's process starts again. */
    static void freshInstall(Context ctx) throws Exception {
        AccountManager.get(ctx).removeAccountExplicitly(AppPrefs.getSyncAccount(ctx));
        CardDatabase.getInstance(ctx).close();
        TestSupport.forgetApp();
        ctx.deleteDatabase("belvifenDB3");
        ctx.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        // what the application class does when the process starts
        CardDatabase.getInstance(ctx).openWritableDatabase();
    }

    /** Clicks the row of the drawer menu with the given label. */
    static void menu(ActivityMain main, int label) {
        View row = withText(main.findViewById(R.id.left_drawer), main.getString(label));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the action-bar button that shows the given icon. */
    static void actionButton(BaseCardActivity activity, int icon) {
        View bar = activity.getSupportActionBar().getCustomView().findViewById(R.id.containerActionBarButtons);
        View button = withText(bar, activity.getString(icon));
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
