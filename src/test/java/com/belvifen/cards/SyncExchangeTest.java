/*
 * Tests the exchange between CardDatabase and the test server; each sync is run by
 * runRequestedSyncByService after a login or a refresh click. The first test makes a set, a card
 * and an answer on the app's screens and sees the numbers made on the app replaced by server
 * numbers. freshInstall then wipes the database, preferences, account and singletons, and a new
 * login loads everything back. The second test deletes on both sides. The third changes a local
 * level so the checksums differ, and checks that one sync clears lastSuccessfulSync and the next
 * reloads everything.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.createSet;
import static com.belvifen.cards.AppSteps.editHtml;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSyncByService;
import static com.belvifen.cards.AppSteps.serverCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;

import app.db.CardDatabase;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The sync exchange: temporary ids, deletions, the checksum, a full reload, and the round trip to a fresh install. */
public class SyncExchangeTest extends AppTestCase {

    @Test
    public void aSetACardAndAnAnswerMadeOnTheAppComeBackToAFreshInstall() throws Exception {
        register("sx_trip");
        // launchAs logs in, and the first sync loads the still empty account.
        ActivityMain main = launchAs(ctx, "sx_trip");
        runRequestedSyncByService(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);

        // newSet saves the set through the set screen. The following sync replaces the category's
        // number made on the app with a server number, and a failed check reports that number.
        String box = newSet("Trip set", "Verbs");
        runRequestedSyncByService(ctx);
        String category = db.getBoxCategories(box).get(0).categoryId;
        assertFalse(category, category.startsWith("client"));

        // Opens the card screen in creating mode, handing it the CardBox object read from the
        // database rather than only its number.
        ActivityEditCard cardScreen = Robolectric.buildActivity(ActivityEditCard.class, new Intent(ctx, ActivityEditCard.class)
                .putExtra("cardBox", db.getBox(box)).putExtra("mode", "creating")).setup().get();
        editHtml(cardScreen, cardScreen.findViewById(R.id.editCardQuestionView), "<p>Trip question</p>");
        editHtml(cardScreen, cardScreen.findViewById(R.id.editCardAnswerView), "<p>Trip answer</p>");
        clickActionButton(cardScreen, R.string.icon_save);
        // Before any sync, the saved card has a number made on the app, starting with
        // client_card_.
        assertTrue(db.getCardsForBox(Long.parseLong(box), false).get(0).cardNbr.startsWith("client_card_"));
        runRequestedSyncByService(ctx);
        // After the sync, the same card, still the set's only one, has the number the server gave
        // it.
        String card = db.getCardsForBox(Long.parseLong(box), false).get(0).cardNbr;
        assertFalse(card, card.startsWith("client"));

        CardLearnPagerActivity study = Robolectric.buildActivity(CardLearnPagerActivity.class, new Intent(ctx, CardLearnPagerActivity.class)
                .putExtra("cardBox", box).putExtra("maxNumberOfCards", 10)).setup().get();
        ShadowLooper.idleMainLooper();
        study.findViewById(R.id.btnYes).performClick();
        // Polls until the answer has raised the card's level and left data waiting to be synced.
        TestSupport.waitUntil("the answer", () -> db.getCard(card).knownInPlannedRow == 1 && db.hasDataToSync());
        // The refresh button requests the sync that is run next, which carries the answer to the
        // server.
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        assertEquals(1, serverCards("sx_trip", "question").get("<p>Trip question</p>").get("knownInPlannedRow").getAsInt());

        // a fresh install of the app, logged in as the same user
        freshInstall(ctx);
        launchAs(ctx, "sx_trip");
        runRequestedSyncByService(ctx);
        CardDatabase fresh = CardDatabase.getInstance(ctx);
        // Everything here comes from the server alone, with the set's, category's and card's
        // numbers unchanged.
        assertEquals("Trip set", fresh.getBox(box).cardBoxName);
        assertEquals("Verbs", fresh.getBoxCategories(box).get(0).categoryName);
        assertEquals(category, fresh.getBoxCategories(box).get(0).categoryId);
        Card back = fresh.getCard(card);
        assertEquals("<p>Trip question</p>", back.question);
        assertEquals("<p>Trip answer</p>", back.answer);
        assertEquals(1, back.knownInPlannedRow);
        // The level and timesKnown come from the single answer given before the reinstall.
        assertEquals(1, back.timesKnown);
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        register("sx_del");
        // createSet makes sets directly on the server: three cards in Deletions and one in Gone
        // set, four in all, as checked below.
        String box = createSet("sx_del", "Deletions", "Keep", "Gone here", "Gone there");
        String other = createSet("sx_del", "Gone set", "In gone set");
        ActivityMain main = launchAs(ctx, "sx_del");
        runRequestedSyncByService(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        Map<String, JsonObject> server = serverCards("sx_del", "question");
        assertEquals(4, server.size());

        // on the app: the card screen's delete button
        CardPagerActivity pager = Robolectric.buildActivity(CardPagerActivity.class, new Intent(ctx, CardPagerActivity.class)
                .putExtra("boxID", box).putExtra("order", "fixedOrder").putExtra("filter", "all")
                .putExtra("cardID", server.get("Gone here").get("cardNbr").getAsString())).setup().get();
        clickActionButton(pager, R.string.icon_trash);
        // The delete must be confirmed in the dialog; after that the pager finishes.
        answerDialog(ctx.getString(R.string.delete_card_really), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());
        // on another client: a card and a whole set
        ask("GET", "deletecard/" + server.get("Gone there").get("cardNbr").getAsString(), "sx_del", null);
        ask("PUT", "changesbothsides", "sx_del", "{\"delete\":{\"cardboxes\":[" + other + "]}}");

        // A single sync sends the app's deletion and receives the server's two, so both sides are
        // left with only Keep.
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        assertEquals(new HashSet<>(Arrays.asList("Keep")), serverCards("sx_del", "question").keySet());
        List<Card> local = db.getCardsForBox(Long.parseLong(box), false);
        assertEquals(1, local.size());
        assertEquals("Keep", local.get(0).question);
        // Set other is gone locally, together with its card.
        assertNull(db.getBox(other));
        assertEquals(0, db.getCardsForBox(Long.parseLong(other), false).size());
    }

    @Test
    public void aChecksumMismatchLeadsToAFullReload() throws Exception {
        register("sx_sum");
        createSet("sx_sum", "Checksum set", "Sum one", "Sum two");
        String card = serverCards("sx_sum", "question").get("Sum one").get("cardNbr").getAsString();
        // A known answer recorded on the server before the app's first sync gives the card level
        // 1, the value the reload restores at the end.
        ask("PUT", "changesbothsides", "sx_sum", "{\"statistics\":[{\"cardNbr\":\"" + card + "\",\"known\":1,\"dateTimeOfQuery\":\""
                + System.currentTimeMillis() / 1000 + "\"}]}");
        ActivityMain main = launchAs(ctx, "sx_sum");
        runRequestedSyncByService(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        // the checksums agree: the sync's time stamp is kept for the next delta
        long since = AppPrefs.getLongValue(ctx, "lastSuccessfulSync");
        assertTrue(since > 0);
        // An empty changesbothsides request answers the server's checksum, which must equal the
        // one over the local cards.
        assertEquals(ask("PUT", "changesbothsides", "sx_sum", "{}").get("checksum").getAsString(), db.getChecksumOfLocalCards());

        // a level the server does not know of
        ContentValues level = new ContentValues();
        // The level is written straight into the database. Level 3 differs from the server's 1, so
        // the checksums no longer agree.
        level.put("knownInPlannedRow", 3);
        db.updateCard(level, db.getCard(card));
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        // After the mismatch, lastSuccessfulSync is reset to 0 instead of holding a time for the
        // next delta.
        assertEquals(0, AppPrefs.getLongValue(ctx, "lastSuccessfulSync"));

        // the next sync starts from an empty database and loads everything again
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        // The reload restores the server's level 1, keeps the single set and records a new sync
        // time.
        assertEquals(1, db.getCard(card).knownInPlannedRow);
        assertEquals(1, db.getAllBoxes(false).size());
        assertTrue(AppPrefs.getLongValue(ctx, "lastSuccessfulSync") > 0);
    }

    // ---- the sync exchange's own steps ----

    /** Makes a card set on the set screen, as the overview's add button opens it; answers its number. */
    static String newSet(String name, String categories) throws Exception {
        // Built without extras, the set screen is in the mode for a new set, as the overview's add
        // button opens it.
        ActivityEditCardBox screen = Robolectric.buildActivity(ActivityEditCardBox.class).setup().get();
        ((TextView) screen.findViewById(R.id.txtName)).setText(name);
        ((TextView) screen.findViewById(R.id.txtCategories)).setText(categories);
        clickActionButton(screen, R.string.icon_save);
        // Saving finishes the screen, possibly after work off the main thread, so the test waits
        // for that before searching.
        TestSupport.waitUntil("the new set", screen::isFinishing);
        // Sets are looked up by name and the first match is answered; if no set has the name, an
        // AssertionError is thrown.
        for (CardBox b : CardDatabase.getInstance(screen).getAllBoxes(false)) {
            if (b.cardBoxName.equals(name)) {
                return b.cardBoxNbr;
            }
        }
        throw new AssertionError("no set " + name);
    }

    /** What a new install has: no app data, no account; the app's process starts again. */
    static void freshInstall(Context ctx) throws Exception {
        // Removing the sync account makes the next login set it up again, as on a new device.
        AccountManager.get(ctx).removeAccountExplicitly(AppPrefs.getSyncAccount(ctx));
        // The database is closed before its file is deleted. forgetApp drops the static instances
        // so that getInstance later makes a new one.
        CardDatabase.getInstance(ctx).close();
        TestSupport.forgetApp();
        // Deletes the database file and clears both preference files; commit writes the changes
        // before the method returns.
        ctx.deleteDatabase("belvifenDB3");
        ctx.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        // what the application class does when the process starts
        CardDatabase.getInstance(ctx).openWritableDatabase();
    }
}
