package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.sync.CardSyncAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import app.db.CardDatabase;

/** Job 6: configure a run, rate the cards, read the results, repeat the unknown one; the answers reach the server. */
public class StudyTest extends AppTestCase {
    static final String AUTHORITY = "com.belvifen.cards.sync.cards";

    @Test
    public void studyRunRatesCardsRepeatsTheUnknownAndSyncsTheAnswers() throws Exception {
        TestSupport.call("PUT", "register", "", "", "{\"userdata\":[{\"username\":\"studier\",\"email\":\"studier@example.com\",\"password\":\"pw12\"}]}");
        String box = body(TestSupport.call("GET", "createbox", "studier", "pw12", null)).get("boxId").getAsString();
        JsonObject made = body(TestSupport.call("PUT", "changesbothsides", "studier", "pw12", "{\"update\":{\"cardboxes\":[{\"cardBoxNbr\":\"" + box
                + "\",\"cardBoxName\":\"Capitals\"}]},\"add\":{\"cards\":[" + card(box, 1, "France", "Paris") + "," + card(box, 2, "Spain", "Madrid")
                + "," + card(box, 3, "Italy", "Rome") + "]}}"));
        String[] ids = new String[3];
        for (JsonElement m : made.getAsJsonArray("mapTmpCardNbr")) {
            int n = Integer.parseInt(m.getAsJsonObject().get("cardNbr_tmp").getAsString().substring("client_card_".length()));
            ids[n - 1] = m.getAsJsonObject().get("cardNbr").getAsString();
        }

        AppPrefs.saveLogin(ctx, "studier", "pw12");
        ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        runRequestedSync(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        assertEquals(3, db.countCardsInBox(box));

        // configure: all cards of the set, sides flipped
        ActivityStudyConfig config = Robolectric.buildActivity(ActivityStudyConfig.class,
                new Intent(ctx, ActivityStudyConfig.class).putExtra("cardBox", box)).setup().get();
        ((Spinner) config.findViewById(R.id.studyModeSpinner)).setSelection(1);
        idle(0);
        config.findViewById(R.id.studyExtrasReverseCheckbox).performClick();
        assertEquals("3", text(config, R.id.studyConfigCardsCount));
        config.findViewById(R.id.lernplan_button_repeat).performClick();
        CardLearnPagerActivity pager = TestSupport.next(config, CardLearnPagerActivity.class);

        String front = Shadows.shadowOf((WebView) page(pager, ids[0]).findViewById(R.id.card_textWeb)).getLastLoadDataWithBaseURL().data;
        assertTrue(front.contains("Paris") && !front.contains("France"));
        answer(pager, ids[0], R.id.btnNo);
        answer(pager, ids[1], R.id.btnPartially);
        answer(pager, ids[2], R.id.btnYes);

        assertTrue(text(pager, R.id.knownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.partiallyKnownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.notKnownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.totalLearned).startsWith("3 "));
        TestSupport.waitUntil("the answers stored", () -> db.getSyncItems().size() == 3 && db.getCard(ids[2]).knownInPlannedRow == 1
                && db.getCard(ids[0]).timesNotKnown == 1 && db.getCard(ids[1]).timesHalfKnown == 1);
        Card known = db.getCard(ids[2]);
        assertEquals(AppPrefs.getSavedProfile(ctx).firstAddition, known.daystowait);

        // repeat the one not known
        assertEquals(View.VISIBLE, pager.findViewById(R.id.button_repeat_not_known_ones).getVisibility());
        pager.findViewById(R.id.button_repeat_not_known_ones).performClick();
        idle(0);
        answer(pager, ids[0], R.id.btnYes);
        assertTrue(text(pager, R.id.knownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.totalLearned).startsWith("1 "));
        assertEquals(View.GONE, pager.findViewById(R.id.button_repeat_not_known_ones).getVisibility());
        TestSupport.waitUntil("the repeat stored", () -> db.getSyncItems().size() == 4 && db.getCard(ids[0]).timesKnown == 1);

        // back on the home screen the next sync hands every answer to the server, which reaches the same levels
        home.pause().resume();
        runRequestedSync(ctx);
        assertEquals(0, db.getSyncItems().size());
        assertNotEquals(0, AppPrefs.getLongValue(ctx, "lastSuccessfulSync"));
        Map<String, JsonObject> server = serverCards("studier", "pw12");
        assertEquals(1, server.get(ids[0]).get("timesNotKnown").getAsInt());
        assertEquals(1, server.get(ids[0]).get("timesKnown").getAsInt());
        assertEquals(0, server.get(ids[0]).get("knownInPlannedRow").getAsInt());
        assertEquals(1, server.get(ids[1]).get("timesHalfKnown").getAsInt());
        assertEquals(1, server.get(ids[2]).get("knownInPlannedRow").getAsInt());
    }

    private static String card(String box, int n, String question, String answer) {
        return "{\"cardNbr_tmp\":\"client_card_" + n + "\",\"cardBoxNbr\":\"" + box + "\",\"orderIndex\":" + n + ",\"question\":\"" + question
                + "\",\"answer\":\"" + answer + "\"}";
    }

    private static void answer(CardLearnPagerActivity pager, String cardNbr, int button) {
        page(pager, cardNbr).findViewById(button).performClick();
        idle(300);
    }

    private static View page(CardLearnPagerActivity pager, String cardNbr) {
        View page = pager.findViewById(R.id.viewpager).findViewWithTag("card_" + cardNbr);
        if (page == null) {
            fail("no page for card " + cardNbr);
        }
        return page;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static JsonObject body(String answer) {
        return JsonParser.parseString(answer.substring(answer.indexOf(' ') + 1)).getAsJsonObject();
    }

    /** The cards and their learning state as the server holds them for the user. */
    static Map<String, JsonObject> serverCards(String user, String password) throws Exception {
        Map<String, JsonObject> cards = new HashMap<>();
        for (JsonElement c : body(TestSupport.call("PUT", "changesbothsides", user, password, "{}")).getAsJsonArray("syncCards")) {
            cards.put(c.getAsJsonObject().get("cardNbr").getAsString(), c.getAsJsonObject());
        }
        return cards;
    }

    /**
     * What Android does with a requested sync: runs the app's sync adapter on a background thread,
     * while the main looper delivers the network answers.
     */
    static void runRequestedSync(Context ctx) throws Exception {
        Account account = AppPrefs.getSyncAccount(ctx);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue("a sync was requested", status != null && status.syncRequests > 0);
        status.syncRequests = 0;
        Thread t = new Thread(() -> new CardSyncAdapter(ctx, true).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult()));
        t.start();
        TestSupport.waitUntil("the sync", () -> !t.isAlive());
    }
}
