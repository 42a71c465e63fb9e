/*
 * Checks the spaced-repetition rules against the real CardDatabase. Each test starts with box 100
 * and a profile whose JSON gives the wait in days per level (2, 4, 8, 16 … 365). Cards are
 * inserted at a level with a last-played time counted back from now. Tests then either save an
 * answer and read the stored card back, or ask the database for today's and tomorrow's counts and
 * study cursors. The profile is rewritten between cases to switch options such as the deactivation
 * level, always raising the level, lowering by one level, pro status and questions per day.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.util.HtmlUtils;

import org.junit.Before;
import org.junit.Test;

import app.db.CardDatabase;

/** The learning rules: how an answer moves a card's level and due date, and which cards count for today and tomorrow. */
public class LearningRulesTest extends AppTestCase {
    /**
     * Seconds per day. lastPlannedPlayedTs is in unix seconds, and card() subtracts daysAgo * DAY
     * from unixTime().
     */
    private static final int DAY = 86400;
    /**
     * Marks a card that was never played: card() gives it timestamp 0, the all-zero date and
     * timesKnown 0.
     */
    private static final int NEVER = -1;
    private CardDatabase db;

    /**
     * Runs before each test, so each one starts with box 100 (no own schedule) and the base
     * profile.
     */
    @Before
    public void oneBox() {
        db = CardDatabase.getInstance(ctx);
        box("100", false);
        profile("");
    }

    /**
     * Due card: level 2 waits 4 days and was played 10 days ago, so a known answer moves it to
     * level 3 with thirdAddition's 8 days, and deactivateCardFromLevel 3 takes it out of learning.
     * Early card: played 1 day ago, so it is not due yet; only timesKnown rises (1 to 2) and the
     * timestamp stays. Fresh card: goes to level 1 with 2 days.
     */
    @Test
    public void knownRaisesTheLevelWhenDueAndDeactivatesFromTheSetLevel() throws Exception {
        profile(",\"deactivateCardFromLevel\":3");
        Card due = answer(card("1", 2, 10, 0, true), 1);
        Card early = answer(card("2", 2, 1, 0, true), 1);
        Card fresh = answer(card("3", 0, NEVER, 0, true), 1);

        assertEquals(3, due.knownInPlannedRow);
        assertEquals(8, due.daystowait);
        assertTrue(due.lastPlannedPlayedTs > HtmlUtils.unixTime() - 60);
        assertFalse(due.selectedForLearning);
        assertEquals(1, due.knownInRow);
        assertEquals(1, due.knownLastTime);
        assertEquals(2, early.knownInPlannedRow);
        assertEquals(2, early.timesKnown);
        assertTrue(early.lastPlannedPlayedTs < HtmlUtils.unixTime() - DAY + 60);
        assertTrue(early.selectedForLearning);
        assertEquals(1, fresh.knownInPlannedRow);
        assertEquals(2, fresh.daystowait);

        // With increaseStudyLevelAlways, a level-1 card played just now still rises to level 2
        // although it is not due.
        profile(",\"increaseStudyLevelAlways\":true");
        assertEquals(2, answer(card("4", 1, 0, 0, true), 1).knownInPlannedRow);
    }

    @Test
    public void notKnownAndPartlyKnownLowerTheLevel() throws Exception {
        // Answer codes as used here are 0 not known, 1 known and 2 partly known. Not known drops
        // the card to level 0 with 1 day. Partly known lowers 4 to 3 and uses that level's 8 days,
        // and at level 0 the card stays at 0.
        Card notKnown = answer(card("1", 4, 20, 0, true), 0);
        Card partly = answer(card("2", 4, 20, 0, true), 2);
        Card partlyAtZero = answer(card("3", 0, 2, 0, true), 2);

        assertEquals(0, notKnown.knownInPlannedRow);
        assertEquals(1, notKnown.daystowait);
        assertEquals(1, notKnown.timesNotKnown);
        assertTrue(notKnown.lastPlannedPlayedTs > HtmlUtils.unixTime() - 60);
        assertEquals(3, partly.knownInPlannedRow);
        assertEquals(8, partly.daystowait);
        assertEquals(1, partly.timesHalfKnown);
        assertEquals(2, partly.knownLastTime);
        assertEquals(0, partlyAtZero.knownInPlannedRow);

        // downgradeOneLevel makes a wrong answer lower the level by one only (4 to 3), and level 0
        // stays at 0.
        profile(",\"downgradeOneLevel\":true");
        assertEquals(3, answer(card("4", 4, 20, 0, true), 0).knownInPlannedRow);
        assertEquals(0, answer(card("5", 0, 2, 0, true), 0).knownInPlannedRow);
    }

    @Test
    public void todayCountsDueCardsAndTomorrowTheCardsDueNext() throws Exception {
        card("1", 0, 1, 0, true);   // due: waits 1 day, played yesterday
        card("2", 1, 5, 0, true);   // overdue
        card("3", 1, 1, 0, true);   // due tomorrow: waits 2 days
        card("4", 0, 0, 0, true);   // played today: due tomorrow
        card("5", 0, 1, 1, true);   // a day's delay: due tomorrow
        card("6", 2, 1, 0, true);   // due in 3 days
        card("7", 0, NEVER, 0, true);  // new
        card("8", 1, 5, 0, false);  // not selected for learning
        box("200", true);
        card("9", 1, 5, 0, true);   // own schedule of 10 days, only for pro users

        // As asserted, today counts due cards without new ones: 1, 2 and 9, since box 200's own
        // schedule is ignored for a non-pro profile. Tomorrow counts 3, 4 and 5. For box 100,
        // cards 1 and 2 are due and card 7 is new, so the study cursor holds 3.
        assertEquals(3, CardDatabase.countCardsToday(ctx));
        assertEquals(3, CardDatabase.countCardsTomorrow(ctx));
        assertEquals(2, db.countLearnplanCardsToday(false, "0", "100", ""));
        assertEquals(1, db.countNewCardsToday(false, "0", "100", ""));
        try (Cursor plan = db.getStudyCardsCursorForBox("0", "100", false, 0, "", 0, 0)) {
            assertEquals(3, plan.getCount());
        }

        // A pro_till in the future turns on box 200's 10-day schedule, so card 9 (played 5 days
        // ago) is no longer due and today drops to 2. questionsPerDay 1 then caps both counts at
        // 1.
        profile(",\"pro_till\":\"2999-01-01\"");
        assertEquals(2, CardDatabase.countCardsToday(ctx));
        profile(",\"questionsPerDay\":1");
        assertEquals(1, CardDatabase.countCardsToday(ctx));
        assertEquals(1, CardDatabase.countCardsTomorrow(ctx));
    }

    @Test
    public void keywordAuditionKeepsTheCardsWithEveryChosenKeyword() throws Exception {
        Keyword verb = new Keyword("k1", "verb");
        Keyword past = new Keyword("k2", "past");
        card("1", 0, NEVER, 0, true);
        card("2", 0, NEVER, 0, true);
        card("3", 0, NEVER, 0, true);
        card("4", 0, NEVER, 0, true);
        db.saveKeywords("1", "100", new Keyword[]{verb});
        db.saveKeywords("2", "100", new Keyword[]{verb, past});
        db.saveKeywords("3", "100", new Keyword[]{past});
        db.addAuditionKeyword(verb, "100");
        db.addAuditionKeyword(past, "100");

        assertEquals(1, db.getCardsCountForBox("0", "100", true, 1, ""));
        assertEquals(4, db.getCardsCountForBox("0", "100", false, 1, ""));
        assertEquals(1, db.countNewCardsToday(true, "0", "100", ""));
        try (Cursor run = db.getStudyCardsCursorForBox("0", "100", true, 0, "", 0, 0)) {
            assertTrue(run.moveToFirst());
            assertEquals("2", run.getString(run.getColumnIndex("cardNbr")));
            assertEquals(1, run.getCount());
        }

        db.removeAuditionKeyword(past, "100");
        assertEquals(2, db.getCardsCountForBox("0", "100", true, 1, ""));
    }

    /**
     * The extra text goes in just before the closing brace, so it must begin with a comma. The
     * default pro_till of all zeros makes the profile non-pro.
     */
    private void profile(String extra) {
        AppPrefs.saveProfile(ctx, "{\"userName\":\"rules\",\"messages\":[],\"ssoUniName\":\"\",\"pro_till\":\"0000-00-00\",\"firstAddition\":2,"
                + "\"secondAddition\":4,\"thirdAddition\":8,\"fourthAddition\":16,\"fifthAddition\":32,\"sixthAddition\":64,\"seventhAddition\":90,"
                + "\"eighthAddition\":120,\"ninthAddition\":180,\"tenthAddition\":365" + extra + "}");
    }

    /**
     * firstAddition 10 is the box's own interval. The tests above only see it take effect when
     * customScheduleActive is set and the profile is pro.
     */
    private void box(String nbr, boolean ownSchedule) {
        ContentValues v = new ContentValues();
        v.put("cardBoxNbr", nbr);
        v.put("cardBoxName", "Box " + nbr);
        v.put("folderKey", "0");
        v.put("deleted", 0);
        v.put("updated", 0);
        v.put("customScheduleActive", ownSchedule);
        v.put("firstAddition", 10);
        db.addCardBox(v);
    }

    /** A card at a level, last planned-played some days ago (or never), as a sync stores it. */
    private Card card(String nbr, int level, int daysAgo, int delay, boolean selected) {
        Card c = new Card();
        c.cardNbr = nbr;
        // The box is chosen by number: only card "9" goes to box 200, so that box must be created
        // before card 9 is inserted.
        c.cardBoxNbr = nbr.equals("9") ? "200" : "100";
        c.knownInPlannedRow = level;
        c.delay = delay;
        c.selectedForLearning = selected;
        c.lastPlannedPlayedTs = daysAgo == NEVER ? 0 : HtmlUtils.unixTime() - daysAgo * DAY;
        c.lastPlannedPlayed = daysAgo == NEVER ? "0000-00-00 00:00:00" : "2000-01-01 00:00:00";
        // A played card starts with timesKnown 1, so answer() has a non-zero counter sum to
        // compare against.
        c.timesKnown = daysAgo == NEVER ? 0 : 1;
        db.insertCard(c, 0);
        return db.getCard(nbr);
    }

    /** Saves an answer as the study screen does and reads the card back once it is stored. */
    private Card answer(Card c, int known) throws Exception {
        // The counters are summed before saving because the stored card is polled for afterwards.
        // The sum grows by one for any answer code, so its rise shows the write has landed. For
        // the early card, timesKnown goes from 1 to 2.
        int before = c.timesKnown + c.timesNotKnown + c.timesHalfKnown;
        db.saveKnownCardData(known, 0, c);
        TestSupport.waitUntil("the answer stored", () -> {
            Card now = db.getCard(c.cardNbr);
            return now.timesKnown + now.timesNotKnown + now.timesHalfKnown > before;
        });
        return db.getCard(c.cardNbr);
    }
}
