/*
 * Drives study runs end to end against the test server. A user with a set is registered, cards are
 * added through changesbothsides, and mainAs logs in so that the requested sync copies the cards
 * into CardDatabase. ActivityStudyConfig then starts CardLearnPagerActivity. answer clicks a
 * rating button on the page tagged with the card's number and advances the main looper by 300 ms.
 * The first test follows the answers into the database's sync items and, after another sync, onto
 * the server; the others check multiple-choice touch handling and a run whose set or card is
 * missing.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.registerWithSet;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.serverCards;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.db.CardDatabase;

/** Configure a run, rate the cards, read the results, repeat the unknown one; the answers reach the server. */
public class StudyTest extends AppTestCase {

    @Test
    public void studyRunRatesCardsRepeatsTheUnknownAndSyncsTheAnswers() throws Exception {
        // registerWithSet answers the number of the set it made for the new user.
        String box = registerWithSet("studier");
        // Adds three cards with orderIndex 1 to 3 and names the set. The answer's mapTmpCardNbr
        // pairs each client_card_n with the number the server gave it.
        JsonObject made = ask("PUT", "changesbothsides", "studier", "{\"update\":{\"cardboxes\":[{\"cardBoxNbr\":\"" + box
                + "\",\"cardBoxName\":\"Capitals\"}]},\"add\":{\"cards\":[" + card(box, 1, "France", "Paris") + "," + card(box, 2, "Spain", "Madrid")
                + "," + card(box, 3, "Italy", "Rome") + "]}}");
        // After cardIds, ids[0] is France, ids[1] is Spain and ids[2] is Italy, whatever order the
        // server lists them in.
        String[] ids = cardIds(made);

        // The controller is kept so that the home screen can be paused and resumed later, which
        // leads to the final sync.
        ActivityController<ActivityMain> home = mainAs(ctx, "studier");
        // The sync requested at login copies the three cards into the local database, as the count
        // below checks.
        runRequestedSync(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        assertEquals(3, db.countCardsInBox(box));

        // configure: all cards of the set, sides flipped
        ActivityStudyConfig config = Robolectric.buildActivity(ActivityStudyConfig.class,
                new Intent(ctx, ActivityStudyConfig.class).putExtra("cardBox", box)).setup().get();
        ((Spinner) config.findViewById(R.id.studyModeSpinner)).setSelection(1);
        // idle(0) runs only the main-looper tasks already due, such as the spinner's selection
        // callback, so that the chosen mode applies before the checkbox is clicked and the count
        // is read.
        idle(0);
        config.findViewById(R.id.studyExtrasReverseCheckbox).performClick();
        assertEquals("3", text(config, R.id.studyConfigCardsCount));
        config.findViewById(R.id.lernplan_button_repeat).performClick();
        // The repeat button starts the pager; next builds the pager from the intent that the
        // button started.
        CardLearnPagerActivity pager = TestSupport.next(config, CardLearnPagerActivity.class);

        // With the sides flipped, the front shows the answer: the WebView's last loaded HTML
        // contains Paris but not France.
        String front = Shadows.shadowOf((WebView) page(pager, ids[0]).findViewById(R.id.card_textWeb)).getLastLoadDataWithBaseURL().data;
        assertTrue(front.contains("Paris") && !front.contains("France"));
        // Gives each rating once: no for France, partially for Spain and yes for Italy. The 300 ms
        // idle after each answer lets the pager move on to the next card.
        answer(pager, ids[0], R.id.btnNo);
        answer(pager, ids[1], R.id.btnPartially);
        answer(pager, ids[2], R.id.btnYes);

        // Each result text starts with its number followed by a space, so "1 " cannot be confused
        // with "10". The run gave one answer of each kind, three in all.
        assertTrue(text(pager, R.id.knownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.partiallyKnownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.notKnownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.totalLearned).startsWith("3 "));
        // The answers are stored off the main thread, so the test polls until there is one sync
        // item per answer and each card's counter has changed.
        TestSupport.waitUntil("the answers stored", () -> db.getSyncItems().size() == 3 && db.getCard(ids[2]).knownInPlannedRow == 1
                && db.getCard(ids[0]).timesNotKnown == 1 && db.getCard(ids[1]).timesHalfKnown == 1);
        Card known = db.getCard(ids[2]);
        // Italy, known for the first time, must wait the number of days set in the profile's
        // firstAddition.
        assertEquals(AppPrefs.getSavedProfile(ctx).firstAddition, known.daystowait);

        // repeat the one not known
        assertEquals(View.VISIBLE, pager.findViewById(R.id.button_repeat_not_known_ones).getVisibility());
        // The repeat run holds only the card that was not known, ids[0], so a single answer
        // completes it.
        pager.findViewById(R.id.button_repeat_not_known_ones).performClick();
        idle(0);
        answer(pager, ids[0], R.id.btnYes);
        assertTrue(text(pager, R.id.knownCount).startsWith("1 "));
        assertTrue(text(pager, R.id.totalLearned).startsWith("1 "));
        // No unknown card is left after the repeat, so the repeat button is hidden.
        assertEquals(View.GONE, pager.findViewById(R.id.button_repeat_not_known_ones).getVisibility());
        // The repeat's answer adds a fourth sync item and France's first known answer.
        TestSupport.waitUntil("the repeat stored", () -> db.getSyncItems().size() == 4 && db.getCard(ids[0]).timesKnown == 1);

        // back on the home screen the next sync hands every answer to the server, which reaches the same levels
        home.pause().resume();
        runRequestedSync(ctx);
        // A successful sync empties the queue of sync items and records a nonzero
        // lastSuccessfulSync time.
        assertEquals(0, db.getSyncItems().size());
        assertNotEquals(0, AppPrefs.getLongValue(ctx, "lastSuccessfulSync"));
        Map<String, JsonObject> server = serverCards("studier", "cardNbr");
        // France was not known and then known in the repeat, so both counters are 1 while its
        // level stays 0. Spain has one partial answer, and Italy reaches level 1.
        assertEquals(1, server.get(ids[0]).get("timesNotKnown").getAsInt());
        assertEquals(1, server.get(ids[0]).get("timesKnown").getAsInt());
        assertEquals(0, server.get(ids[0]).get("knownInPlannedRow").getAsInt());
        assertEquals(1, server.get(ids[1]).get("timesHalfKnown").getAsInt());
        assertEquals(1, server.get(ids[2]).get("knownInPlannedRow").getAsInt());
    }

    @Test
    public void aDragOverAChoiceLeavesItAndATapTicksIt() throws Exception {
        String box = registerWithSet("chooser");
        // A single multiple-choice card with two choices, of which Paris is the correct one.
        JsonObject made = ask("PUT", "changesbothsides", "chooser", "{\"add\":{\"cards\":[{\"cardNbr_tmp\":\"client_card_1\",\"cardBoxNbr\":\""
                + box + "\",\"question\":\"France\",\"answer\":\"Paris\",\"multipleChoice\":true,\"multipleChoiceAnswers\":"
                + "[{\"text\":\"Paris\",\"correct\":true},{\"text\":\"Lyon\",\"correct\":false}]}]}}");
        // There is only one card, so its number is read directly from the first entry of
        // mapTmpCardNbr.
        String id = made.getAsJsonArray("mapTmpCardNbr").get(0).getAsJsonObject().get("cardNbr").getAsString();
        mainAs(ctx, "chooser");
        runRequestedSync(ctx);
        CardLearnPagerActivity pager = runOfAllCards(box);
        // The first child of containerMC is the row of the first choice, which holds its text and
        // its tick box.
        View choice = ((ViewGroup) page(pager, id).findViewById(R.id.containerMC)).getChildAt(0);
        View text = choice.findViewById(R.id.card_answerbox_text);

        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The sequence
        // is a press at y=10, a move to y=300 and a release there, which is a 290-pixel drag that
        // must leave the choice unticked.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        assertFalse(ticked(choice));
        // A press and a release at the same point make a tap, and a tap must tick the choice.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        assertTrue(ticked(choice));
    }

    @Test
    public void aRunOfAMissingSetOrCardEndsWithoutACrash() throws Exception {
        String box = registerWithSet("missing");
        JsonObject made = ask("PUT", "changesbothsides", "missing", "{\"add\":{\"cards\":[" + card(box, 1, "France", "Paris") + ","
                + card(box, 2, "Spain", "Madrid") + "," + card(box, 3, "Italy", "Rome") + "]}}");
        String[] ids = cardIds(made);
        mainAs(ctx, "missing");
        runRequestedSync(ctx);
        CardLearnPagerActivity noSet = Robolectric.buildActivity(CardLearnPagerActivity.class,
                new Intent(ctx, CardLearnPagerActivity.class).putExtra("cardBox", "99999")).setup().get();
        assertTrue(noSet.isFinishing());

        CardLearnPagerActivity pager = runOfAllCards(box);
        // a sync took the last card away while the run was open
        CardDatabase.getInstance(ctx).deleteCardsWhere("cardNbr=?", new String[]{ids[2]});
        // Answering the first card after the deletion must not crash, and the results count that
        // one answer.
        answer(pager, ids[0], R.id.btnYes);
        assertTrue(text(pager, R.id.totalLearned).startsWith("1 "));
    }

    /** The numbers the server gave the cards client_card_1, client_card_2, ..., in that order. */
    private static String[] cardIds(JsonObject made) {
        // The array is sized by the number of map entries. Each entry is placed by the n in its
        // client_card_n, so the numbers must run from 1 up to the count; any other n throws.
        String[] ids = new String[made.getAsJsonArray("mapTmpCardNbr").size()];
        for (JsonElement m : made.getAsJsonArray("mapTmpCardNbr")) {
            // For example, "client_card_3" gives n = 3, so its server number goes into ids[2].
            int n = Integer.parseInt(m.getAsJsonObject().get("cardNbr_tmp").getAsString().substring("client_card_".length()));
            ids[n - 1] = m.getAsJsonObject().get("cardNbr").getAsString();
        }
        return ids;
    }

    /** A study run over all cards of the set, started from its study setup. */
    private CardLearnPagerActivity runOfAllCards(String box) throws Exception {
        ActivityStudyConfig config = Robolectric.buildActivity(ActivityStudyConfig.class,
                new Intent(ctx, ActivityStudyConfig.class).putExtra("cardBox", box)).setup().get();
        ((Spinner) config.findViewById(R.id.studyModeSpinner)).setSelection(1);
        idle(0);
        config.findViewById(R.id.lernplan_button_repeat).performClick();
        return TestSupport.next(config, CardLearnPagerActivity.class);
    }

    private static boolean ticked(View choice) {
        // A choice row may show either a check box or a radio button, and either one being checked
        // counts as ticked.
        return ((CompoundButton) choice.findViewById(R.id.card_answerbox)).isChecked()
                || ((CompoundButton) choice.findViewById(R.id.card_radiobutton)).isChecked();
    }

    private static String card(String box, int n, String question, String answer) {
        // Builds the JSON for one card: the temporary number client_card_n, which cardIds reads
        // back, and orderIndex n, which keeps the run in the order France, Spain, Italy.
        return "{\"cardNbr_tmp\":\"client_card_" + n + "\",\"cardBoxNbr\":\"" + box + "\",\"orderIndex\":" + n + ",\"question\":\"" + question
                + "\",\"answer\":\"" + answer + "\"}";
    }

    private static void answer(CardLearnPagerActivity pager, String cardNbr, int button) {
        page(pager, cardNbr).findViewById(button).performClick();
        // Advancing the clock by 300 ms lets the pager's delayed steps after a rating run before
        // the next page is looked up.
        idle(300);
    }

    private static View page(CardLearnPagerActivity pager, String cardNbr) {
        // The pages carry the tag "card_" plus the card number. The test fails with that number if
        // the page has not been created.
        View page = pager.findViewById(R.id.viewpager).findViewWithTag("card_" + cardNbr);
        if (page == null) {
            fail("no page for card " + cardNbr);
        }
        return page;
    }

    static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every task that
        // falls due within that time; with 0 it runs only the tasks already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
