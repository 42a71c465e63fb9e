package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.createSet;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSyncByService;
import static com.belvifen.cards.AppSteps.serverCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;

import app.db.CardDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;

/**
 * The server replays the answers the app sends with the sync by the app's own rules: the levels
 * and the checksum it answers are those of the app's CardDatabase.saveKnownCardData.
 */
public class ServerReplayTest extends AppTestCase {
    private static final String USER = "rp_user";
    private Map<String, JsonObject> cards;

    @Test
    public void theReplayGivesTheAppsLevelsAndChecksum() throws Exception {
        register(USER);
        createSet(USER, "Replay set", "A", "B", "C", "D");
        ActivityMain main = launchAs(ctx, USER);
        runRequestedSyncByService(ctx);
        cards = serverCards(USER, "question");

        // the profile as registered: a known card goes up only when it is due
        answer("A", 1);
        answer("B", 1);
        answer("B", 2);
        answer("C", 1);
        answer("C", 1);
        answer("D", 1);
        answer("D", 0);
        syncAndCompare(main, "A", 1, "B", 0, "C", 1, "D", 0);

        // always one level up; a partly known card goes one level down
        setProfile("increaseStudyLevelAlways");
        answer("A", 1);
        answer("A", 2);
        answer("C", 1);
        answer("C", 0);
        answer("D", 1);
        syncAndCompare(main, "A", 1, "B", 0, "C", 0, "D", 1);

        // and one level down for a card not known
        setProfile("downgradeOneLevel");
        answer("D", 1);
        answer("D", 0);
        syncAndCompare(main, "A", 1, "B", 0, "C", 0, "D", 1);
    }

    /**
     * Turns a study setting on as the settings screen does. The server replays the answers of a
     * sync with the setting it has then, and keeps one answer per card, result and second.
     */
    private void setProfile(String key) throws Exception {
        AppPrefs.setProfileBoolean(ctx, key, true);
        TestSupport.waitUntil("the setting on the server", () -> ask("GET", "getprofile", USER, null).get(key).getAsBoolean());
        long second = HtmlUtils.unixTime();
        TestSupport.waitUntil("the next second", () -> HtmlUtils.unixTime() > second);
    }

    /** An answer as the study screen's buttons give it: recorded for the server, then applied to the card. */
    private void answer(String question, int known) throws Exception {
        CardDatabase db = CardDatabase.getInstance(ctx);
        String nbr = cards.get(question).get("cardNbr").getAsString();
        Card card = db.getCard(nbr);
        int answers = card.timesKnown + card.timesNotKnown + card.timesHalfKnown;
        SyncHelper.syncCardStatus(ctx, card, known);
        db.saveKnownCardData(known, 0, card);
        TestSupport.waitUntil("the answer", () -> {
            Card c = db.getCard(nbr);
            return c.timesKnown + c.timesNotKnown + c.timesHalfKnown == answers + 1;
        });
    }

    private void syncAndCompare(ActivityMain main, Object... levels) throws Exception {
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        JsonObject server = ask("PUT", "changesbothsides", USER, "{}");
        for (int i = 0; i < levels.length; i += 2) {
            String nbr = cards.get(levels[i]).get("cardNbr").getAsString();
            assertEquals("level of " + levels[i], levels[i + 1], db.getCard(nbr).knownInPlannedRow);
            for (JsonElement e : server.getAsJsonArray("syncCards")) {
                if (e.getAsJsonObject().get("cardNbr").getAsString().equals(nbr)) {
                    assertEquals("server level of " + levels[i], levels[i + 1], e.getAsJsonObject().get("knownInPlannedRow").getAsInt());
                }
            }
        }
        assertEquals(server.get("checksum").getAsString(), db.getChecksumOfLocalCards());
        // the app compared the checksums itself and keeps its delta
        assertTrue(AppPrefs.getLongValue(ctx, "lastSuccessfulSync") > 0);
    }
}
