/*
 * Drives the card screens of a set under Robolectric against the test server, checking each card
 * in the local CardDatabase and in the server's full sync. Each test registers a user with a set,
 * adds any cards through the server's changesbothsides call, launches the app as that user and
 * syncs before opening the set. From the set it goes to the edit screen, the card pager or search,
 * acts there, and syncs again when the server's copy is checked. serverCardOf creates cards and
 * maps their client numbers, serverCard and serverCardOrNull look cards up by number, and openBox
 * and currentPage wait for their screens to load.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.category;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.editHtml;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.registerWithSet;
import static com.belvifen.cards.AppSteps.row;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.runSync;
import static com.belvifen.cards.AppSteps.serverCards;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.ActivityEditCardCategories;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.model.Card;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.db.CardDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cards: create a card in a box (question, answer and multiple choice through the HTML
 * editor, categories, keywords), leave a new card unsaved, browse the cards with favourite and
 * selected-for-learning, edit and delete from the pager, search.
 */
public class CardTest extends AppTestCase {

    /**
     * A pro card with two choices, a category and two keywords is saved from the edit screen and
     * then shown in the pager.
     */
    @Test
    public void createCardWithMultipleChoiceCategoriesAndKeywords() throws Exception {
        String user = "cardnew";
        String box = registerWithSet(user);
        // Purchase verification is switched on only around the order call. The finally block
        // switches it off even when the call fails, so later calls see it off.
        TestSupport.server().setPlayStoreVerification(true);
        try {
            TestSupport.call("PUT", "orderFromPlayStore", user, PASSWORD,
                    "{\"purchaseData\":{\"orderId\":\"o-cardnew\",\"productId\":\"lingua_verbs_lease_1m\"},\"purchaseSignature\":\"s\"}");
        } finally {
            TestSupport.server().setPlayStoreVerification(false);
        }
        // The category is made on the server; the sync after launch brings it to the app.
        String category = category(user, box, "Europe");
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityCardbox cardbox = openBox(box);
        cardbox.findViewById(R.id.floating_add_card_button).performClick();
        ActivityEditCard edit = TestSupport.follow(cardbox, ActivityEditCard.class);
        // The card passed to the edit screen already has its number, and the saved card is later
        // looked up by it.
        String cardNbr = ((Card) edit.getIntent().getSerializableExtra("card")).cardNbr;

        editHtml(edit, edit.findViewById(R.id.editCardQuestionView), "<b>France</b>");
        editHtml(edit, edit.findViewById(R.id.editCardAnswerView), "Paris");
        ((CheckBox) edit.findViewById(R.id.checkMC)).setChecked(true);
        edit.findViewById(R.id.btnAddMC).performClick();
        // Two clicks add two answer rows, filled as Paris and Lyon, and only the first is marked
        // correct.
        edit.findViewById(R.id.btnAddMC).performClick();
        ViewGroup answers = edit.findViewById(R.id.containerMCAnwers);
        editHtml(edit, answers.getChildAt(0).findViewById(R.id.mc_answer), "Paris");
        editHtml(edit, answers.getChildAt(1).findViewById(R.id.mc_answer), "Lyon");
        answers.getChildAt(0).findViewById(R.id.mc_correct).performClick();

        edit.findViewById(R.id.lblCategories).performClick();
        ActivityEditCardCategories categories = TestSupport.follow(edit, ActivityEditCardCategories.class);
        row(categories.findViewById(R.id.list_of_categories), 0).performClick();
        categories.onBackPressed();
        // The categories screen's result is handed to the edit screen by hand, using the request
        // intent, result code and result intent it set on finishing.
        Shadows.shadowOf(edit).receiveResult(categories.getIntent(), Shadows.shadowOf(categories).getResultCode(),
                Shadows.shadowOf(categories).getResultIntent());
        ((EditText) edit.findViewById(R.id.cardKeywords)).setText("capital, city");
        clickActionButton(edit, R.string.icon_save);

        assertTrue(edit.isFinishing());
        Card saved = CardDatabase.getInstance(ctx).getCard(cardNbr);
        assertEquals("<b>France</b>", saved.question);
        assertTrue(saved.multipleChoice);
        assertEquals("Europe", saved.categories.get(0).categoryName);
        // The keywords typed as "capital, city" are stored as two.
        assertEquals(2, CardDatabase.getInstance(ctx).getCardKeywords(cardNbr).size());
        runRequestedSync(ctx);

        JsonObject onServer = serverCard(user, cardNbr);
        assertEquals("<b>France</b>", onServer.get("question").getAsString());
        assertEquals("Paris", onServer.get("answer").getAsString());
        assertTrue(onServer.get("multipleChoice").getAsBoolean());
        JsonObject first = onServer.getAsJsonArray("multipleChoiceAnswers").get(0).getAsJsonObject();
        assertEquals("Paris", first.get("text").getAsString());
        assertTrue(first.get("correct").getAsBoolean());
        assertEquals("Lyon", onServer.getAsJsonArray("multipleChoiceAnswers").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(category, onServer.getAsJsonArray("categories").get(0).getAsJsonObject().get("categoryId").getAsString());
        // On the server, keywords are objects with keywordText, kept in typed order.
        assertEquals("capital", onServer.getAsJsonArray("keywords").get(0).getAsJsonObject().get("keywordText").getAsString());

        // the viewer shows the choices, not the answer side beside them
        cardbox = openBox(box);
        row(cardbox.findViewById(R.id.listOfCards), 0).findViewById(R.id.list_row_card_layout).performClick();
        // The first row opens the pager on the new card.
        View page = currentPage(TestSupport.follow(cardbox, CardPagerActivity.class));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.containerMC)).getChildCount());
        assertEquals(View.GONE, page.findViewById(R.id.card_answerWeb).getVisibility());
    }

    /**
     * A new card is on the server as soon as the edit screen opens. Leaving it and declining the
     * dialog removes it from the server, and the next sync removes it locally.
     */
    @Test
    public void leavingANewCardUnsavedRemovesTheServersCard() throws Exception {
        String user = "cardleave";
        String box = registerWithSet(user);
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityCardbox cardbox = openBox(box);
        cardbox.findViewById(R.id.floating_add_card_button).performClick();
        ActivityEditCard edit = TestSupport.follow(cardbox, ActivityEditCard.class);
        String cardNbr = ((Card) edit.getIntent().getSerializableExtra("card")).cardNbr;
        assertNotNull(serverCard(user, cardNbr));

        edit.onBackPressed();
        // The negative button leaves without saving.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(edit.isFinishing());
        // The test polls until the card is gone from the server, and only then does the sync carry
        // the removal into the store.
        TestSupport.waitUntil("the server's card removed", () -> serverCardOrNull(user, cardNbr) == null);
        runSync(ctx);
        assertNull(CardDatabase.getInstance(ctx).getCard(cardNbr));
    }

    /**
     * For a free user, ticking multiple choice is undone, the add-answer button stays hidden and
     * the pro popup is the latest dialog.
     */
    @Test
    public void multipleChoiceIsForProUsersOnly() throws Exception {
        String user = "cardfree";
        String box = registerWithSet(user);
        launchAs(ctx, user);
        runRequestedSync(ctx);

        // The edit screen is built directly from an intent holding the set and mode "creating".
        ActivityEditCard edit = Robolectric.buildActivity(ActivityEditCard.class, new Intent(ctx, ActivityEditCard.class)
                .putExtra("cardBox", CardDatabase.getInstance(ctx).getBox(box)).putExtra("mode", "creating")).setup().get();
        CheckBox multipleChoice = edit.findViewById(R.id.checkMC);
        multipleChoice.setChecked(true);

        assertFalse(multipleChoice.isChecked());
        assertEquals(View.GONE, edit.findViewById(R.id.containerAddMCButton).getVisibility());
        assertEquals(ctx.getString(R.string.popup_become_pro_user),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * France is the first card made on the server and is opened from row 0. Both toggles on its
     * page are stored at once, and the next sync pushes them.
     */
    @Test
    public void browseTogglesFavouriteAndSelectedForLearning() throws Exception {
        String user = "cardbrowse";
        String box = registerWithSet(user);
        String france = serverCardOf(user, box, "France", "Paris");
        serverCardOf(user, box, "Spain", "Madrid");
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityCardbox cardbox = openBox(box);
        row(cardbox.findViewById(R.id.listOfCards), 0).findViewById(R.id.list_row_card_layout).performClick();
        CardPagerActivity pager = TestSupport.follow(cardbox, CardPagerActivity.class);
        View page = currentPage(pager);
        assertEquals("1", text(page, R.id.fragment_cardinfo_number));
        // The page shows its position as "1" and the count as "/ 2".
        assertEquals("/ 2", text(page, R.id.fragment_cardinfo_count));

        page.findViewById(R.id.ic_favorite).performClick();
        page.findViewById(R.id.selectedForLearningSwitch).performClick();

        Card card = CardDatabase.getInstance(ctx).getCard(france);
        assertTrue(card.favorite);
        assertFalse(card.selectedForLearning);
        // Turning learning off also switches the page's indicator to the inactive text.
        assertEquals(ctx.getString(R.string.inactive), text(page, R.id.cardActiveIndicator));
        runSync(ctx);
        JsonObject onServer = serverCard(user, france);
        assertTrue(onServer.get("favorite").getAsBoolean());
        assertFalse(onServer.get("selectedForLearning").getAsBoolean());
    }

    /**
     * The answer edited from the pager is stored on save. Moving to page 1 (Spain) and confirming
     * the delete finishes the pager, and one sync sends both changes.
     */
    @Test
    public void editAndDeleteFromThePagerReachTheServer() throws Exception {
        String user = "cardedit";
        String box = registerWithSet(user);
        String france = serverCardOf(user, box, "France", "Paris");
        String spain = serverCardOf(user, box, "Spain", "Madrid");
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityCardbox cardbox = openBox(box);
        row(cardbox.findViewById(R.id.listOfCards), 0).findViewById(R.id.list_row_card_layout).performClick();
        CardPagerActivity pager = TestSupport.follow(cardbox, CardPagerActivity.class);
        currentPage(pager);
        clickActionButton(pager, R.string.icon_edit);
        ActivityEditCard edit = TestSupport.follow(pager, ActivityEditCard.class);
        editHtml(edit, edit.findViewById(R.id.editCardAnswerView), "Paris, on the Seine");
        clickActionButton(edit, R.string.icon_save);
        assertEquals("Paris, on the Seine", CardDatabase.getInstance(ctx).getCard(france).answer);

        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
        clickActionButton(pager, R.string.icon_trash);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting finishes the pager at once, before any sync.
        assertTrue(pager.isFinishing());

        runSync(ctx);
        assertEquals("Paris, on the Seine", serverCard(user, france).get("answer").getAsString());
        assertNull(serverCardOrNull(user, spain));
        assertNull(CardDatabase.getInstance(ctx).getCard(spain));
    }

    /**
     * Search starts with all three cards and filters as the query changes. "madr" matches only the
     * answer Madrid, so case is ignored and answers are searched too; an empty query shows all
     * three again.
     */
    @Test
    public void searchFindsCardsOfTheBox() throws Exception {
        String user = "cardsearch";
        String box = registerWithSet(user);
        serverCardOf(user, box, "France", "Paris");
        serverCardOf(user, box, "Spain", "Madrid");
        serverCardOf(user, box, "Italy", "Rome");
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityCardbox cardbox = openBox(box);
        clickActionButton(cardbox, R.string.icon_search);
        ActivitySearch search = TestSupport.follow(cardbox, ActivitySearch.class);
        ListView list = search.findViewById(R.id.listOfCards);
        assertEquals(3, list.getAdapter().getCount());

        // The query field is the SearchView's text view, found through the window's decor view.
        TextView query = search.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("madr");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Spain", ((Card) list.getAdapter().getItem(0)).question);
        query.setText("");
        assertEquals(3, list.getAdapter().getCount());
    }

    // ---- what the tests share ----

    /** A card made by another client of the same user (the server's sync API); answers its number. */
    static String serverCardOf(String user, String box, String question, String answer) {
        // The client number is "client_card_" plus the question, and the response's mapTmpCardNbr
        // pairs it with the server's number. The question and answer are pasted into the JSON text
        // as is.
        String tmp = "client_card_" + question;
        JsonObject content = ask("PUT", "changesbothsides", user, "{\"add\":{\"cards\":[{\"cardNbr_tmp\":\"" + tmp
                + "\",\"cardBoxNbr\":\"" + box + "\",\"question\":\"" + question + "\",\"answer\":\"" + answer + "\"}]}}");
        for (JsonElement m : content.getAsJsonArray("mapTmpCardNbr")) {
            if (m.getAsJsonObject().get("cardNbr_tmp").getAsString().equals(tmp)) {
                return m.getAsJsonObject().get("cardNbr").getAsString();
            }
        }
        // If no pairing exists for the client number, the test fails.
        throw new AssertionError("no card made for " + question);
    }

    static JsonObject serverCard(String user, String cardNbr) {
        JsonObject card = serverCardOrNull(user, cardNbr);
        assertNotNull("card " + cardNbr + " on the server", card);
        return card;
    }

    /** The user's card as a full sync gives it to another client; null if absent or deleted. */
    static JsonObject serverCardOrNull(String user, String cardNbr) {
        // serverCards indexes the full sync's cards by cardNbr; a card with deleted true counts as
        // absent.
        JsonObject c = serverCards(user, "cardNbr").get(cardNbr);
        return c == null || (c.has("deleted") && c.get("deleted").getAsBoolean()) ? null : c;
    }

    /** The box screen, once its card list has loaded. */
    ActivityCardbox openBox(String box) throws Exception {
        ActivityCardbox cardbox = Robolectric.buildActivity(ActivityCardbox.class,
                new Intent(ctx, ActivityCardbox.class).putExtra("cardBox", box)).setup().get();
        ListView list = cardbox.findViewById(R.id.listOfCards);
        // The adapter is set once the card list has loaded, so waiting for it avoids reading an
        // empty screen.
        TestSupport.waitUntil("the card list", () -> list.getAdapter() != null);
        return cardbox;
    }

    /** The page the pager shows, once its fragment is resumed. */
    static View currentPage(FragmentActivity pager) throws Exception {
        // First waits until a page fragment is resumed. The fragment manager can hold more pages
        // than the one shown, so the page is chosen by its cardPos argument matching the pager's
        // current item; if none matches, the test fails.
        TestSupport.waitUntil("the card page", () -> !pager.getSupportFragmentManager().getFragments().isEmpty()
                && pager.getSupportFragmentManager().getFragments().get(0).isResumed());
        androidx.viewpager.widget.ViewPager vp = pager.findViewById(R.id.viewpager);
        for (androidx.fragment.app.Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("cardPos") == vp.getCurrentItem()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + vp.getCurrentItem());
    }
}
