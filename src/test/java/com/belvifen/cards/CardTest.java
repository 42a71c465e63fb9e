package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.MotionEvent;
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
import com.belvifen.cards.activity.ActivityEditHtml;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.sync.CardSyncAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.CardDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4, cards: create a card in a box (question, answer and multiple choice through the HTML
 * editor, categories, keywords), leave a new card unsaved, browse the cards with favourite and
 * selected-for-learning, edit and delete from the pager, search.
 */
public class CardTest extends AppTestCase {
    static final String AUTHORITY = "com.belvifen.cards.sync.cards";
    static final String PW = "pw12";

    @Test
    public void createCardWithMultipleChoiceCategoriesAndKeywords() throws Exception {
        String user = "cardnew";
        String box = register(user);
        TestSupport.server().setPlayStoreVerification(true);
        try {
            TestSupport.call("PUT", "orderFromPlayStore", user, PW,
                    "{\"purchaseData\":{\"orderId\":\"o-cardnew\",\"productId\":\"lingua_verbs_lease_1m\"},\"purchaseSignature\":\"s\"}");
        } finally {
            TestSupport.server().setPlayStoreVerification(false);
        }
        String category = json(TestSupport.call("PUT", "createcategory/" + box, user, PW, "{\"categoryName\":\"Europe\"}"))
                .get("categoryId").getAsString();
        login(ctx, user);

        ActivityCardbox cardbox = openBox(box);
        cardbox.findViewById(R.id.floating_add_card_button).performClick();
        ActivityEditCard edit = follow(cardbox, ActivityEditCard.class);
        String cardNbr = ((Card) edit.getIntent().getSerializableExtra("card")).cardNbr;

        editHtml(edit, edit.findViewById(R.id.editCardQuestionView), "<b>France</b>");
        editHtml(edit, edit.findViewById(R.id.editCardAnswerView), "Paris");
        ((CheckBox) edit.findViewById(R.id.checkMC)).setChecked(true);
        edit.findViewById(R.id.btnAddMC).performClick();
        edit.findViewById(R.id.btnAddMC).performClick();
        ViewGroup answers = edit.findViewById(R.id.containerMCAnwers);
        editHtml(edit, answers.getChildAt(0).findViewById(R.id.mc_answer), "Paris");
        editHtml(edit, answers.getChildAt(1).findViewById(R.id.mc_answer), "Lyon");
        answers.getChildAt(0).findViewById(R.id.mc_correct).performClick();

        edit.findViewById(R.id.lblCategories).performClick();
        ActivityEditCardCategories categories = follow(edit, ActivityEditCardCategories.class);
        row(categories.findViewById(R.id.list_of_categories), 0).performClick();
        categories.onBackPressed();
        Shadows.shadowOf(edit).receiveResult(categories.getIntent(), Shadows.shadowOf(categories).getResultCode(),
                Shadows.shadowOf(categories).getResultIntent());
        ((EditText) edit.findViewById(R.id.cardKeywords)).setText("capital, city");
        actionButton(edit, R.string.icon_save).performClick();

        assertTrue(edit.isFinishing());
        Card saved = CardDatabase.getInstance(ctx).getCard(cardNbr);
        assertEquals("<b>France</b>", saved.question);
        assertTrue(saved.multipleChoice);
        assertEquals("Europe", saved.categories.get(0).categoryName);
        assertEquals(2, CardDatabase.getInstance(ctx).getCardKeywords(cardNbr).size());
        assertTrue(syncRequested(ctx));
        runSync(ctx);

        JsonObject onServer = serverCard(user, cardNbr);
        assertEquals("<b>France</b>", onServer.get("question").getAsString());
        assertEquals("Paris", onServer.get("answer").getAsString());
        assertTrue(onServer.get("multipleChoice").getAsBoolean());
        JsonObject first = onServer.getAsJsonArray("multipleChoiceAnswers").get(0).getAsJsonObject();
        assertEquals("Paris", first.get("text").getAsString());
        assertTrue(first.get("correct").getAsBoolean());
        assertEquals("Lyon", onServer.getAsJsonArray("multipleChoiceAnswers").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(category, onServer.getAsJsonArray("categories").get(0).getAsJsonObject().get("categoryId").getAsString());
        assertEquals("capital", onServer.getAsJsonArray("keywords").get(0).getAsJsonObject().get("keywordText").getAsString());
    }

    @Test
    public void leavingANewCardUnsavedRemovesTheServersCard() throws Exception {
        String user = "cardleave";
        String box = register(user);
        login(ctx, user);

        ActivityCardbox cardbox = openBox(box);
        cardbox.findViewById(R.id.floating_add_card_button).performClick();
        ActivityEditCard edit = follow(cardbox, ActivityEditCard.class);
        String cardNbr = ((Card) edit.getIntent().getSerializableExtra("card")).cardNbr;
        assertNotNull(serverCard(user, cardNbr));

        edit.onBackPressed();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(edit.isFinishing());
        TestSupport.waitUntil("the server's card removed", () -> serverCardOrNull(user, cardNbr) == null);
        runSync(ctx);
        assertNull(CardDatabase.getInstance(ctx).getCard(cardNbr));
    }

    @Test
    public void multipleChoiceIsForProUsersOnly() throws Exception {
        String user = "cardfree";
        String box = register(user);
        login(ctx, user);

        ActivityEditCard edit = Robolectric.buildActivity(ActivityEditCard.class, new Intent(ctx, ActivityEditCard.class)
                .putExtra("cardBox", CardDatabase.getInstance(ctx).getBox(box)).putExtra("mode", "creating")).setup().get();
        CheckBox multipleChoice = edit.findViewById(R.id.checkMC);
        multipleChoice.setChecked(true);

        assertFalse(multipleChoice.isChecked());
        assertEquals(View.GONE, edit.findViewById(R.id.containerAddMCButton).getVisibility());
        assertEquals(ctx.getString(R.string.popup_become_pro_user),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void browseTogglesFavouriteAndSelectedForLearning() throws Exception {
        String user = "cardbrowse";
        String box = register(user);
        String france = serverCardOf(user, box, "France", "Paris");
        serverCardOf(user, box, "Spain", "Madrid");
        login(ctx, user);

        ActivityCardbox cardbox = openBox(box);
        row(cardbox.findViewById(R.id.listOfCards), 0).findViewById(R.id.list_row_card_layout).performClick();
        CardPagerActivity pager = follow(cardbox, CardPagerActivity.class);
        View page = currentPage(pager);
        assertEquals("1", ((TextView) page.findViewById(R.id.fragment_cardinfo_number)).getText().toString());
        assertEquals("/ 2", ((TextView) page.findViewById(R.id.fragment_cardinfo_count)).getText().toString());

        page.findViewById(R.id.ic_favorite).performClick();
        page.findViewById(R.id.selectedForLearningSwitch).performClick();

        Card card = CardDatabase.getInstance(ctx).getCard(france);
        assertTrue(card.favorite);
        assertFalse(card.selectedForLearning);
        assertEquals(ctx.getString(R.string.inactive), ((TextView) page.findViewById(R.id.cardActiveIndicator)).getText().toString());
        runSync(ctx);
        JsonObject onServer = serverCard(user, france);
        assertTrue(onServer.get("favorite").getAsBoolean());
        assertFalse(onServer.get("selectedForLearning").getAsBoolean());
    }

    @Test
    public void editAndDeleteFromThePagerReachTheServer() throws Exception {
        String user = "cardedit";
        String box = register(user);
        String france = serverCardOf(user, box, "France", "Paris");
        String spain = serverCardOf(user, box, "Spain", "Madrid");
        login(ctx, user);

        ActivityCardbox cardbox = openBox(box);
        row(cardbox.findViewById(R.id.listOfCards), 0).findViewById(R.id.list_row_card_layout).performClick();
        CardPagerActivity pager = follow(cardbox, CardPagerActivity.class);
        currentPage(pager);
        actionButton(pager, R.string.icon_edit).performClick();
        ActivityEditCard edit = follow(pager, ActivityEditCard.class);
        editHtml(edit, edit.findViewById(R.id.editCardAnswerView), "Paris, on the Seine");
        actionButton(edit, R.string.icon_save).performClick();
        assertEquals("Paris, on the Seine", CardDatabase.getInstance(ctx).getCard(france).answer);

        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
        actionButton(pager, R.string.icon_trash).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());

        runSync(ctx);
        assertEquals("Paris, on the Seine", serverCard(user, france).get("answer").getAsString());
        assertNull(serverCardOrNull(user, spain));
        assertNull(CardDatabase.getInstance(ctx).getCard(spain));
    }

    @Test
    public void searchFindsCardsOfTheBox() throws Exception {
        String user = "cardsearch";
        String box = register(user);
        serverCardOf(user, box, "France", "Paris");
        serverCardOf(user, box, "Spain", "Madrid");
        serverCardOf(user, box, "Italy", "Rome");
        login(ctx, user);

        ActivityCardbox cardbox = openBox(box);
        actionButton(cardbox, R.string.icon_search).performClick();
        ActivitySearch search = follow(cardbox, ActivitySearch.class);
        ListView list = search.findViewById(R.id.listOfCards);
        assertEquals(3, list.getAdapter().getCount());

        TextView query = search.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("madr");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Spain", ((Card) list.getAdapter().getItem(0)).question);
        query.setText("");
        assertEquals(3, list.getAdapter().getCount());
    }

    // ---- what the tests share ----

    /** Registers a user on the server and gives them a box of their own; answers the box number. */
    static String register(String user) throws Exception {
        TestSupport.call("PUT", "register", "", "", "{\"userdata\":[{\"username\":\"" + user + "\",\"email\":\"" + user
                + "@example.com\",\"password\":\"" + PW + "\"}]}");
        return json(TestSupport.call("GET", "createbox", user, PW, null)).get("boxId").getAsString();
    }

    /** Logs in as the app does with a stored login (the home screen loads the profile and asks for a sync), then syncs. */
    static ActivityMain login(Context ctx, String user) throws Exception {
        AppPrefs.saveLogin(ctx, user, PW);
        ActivityMain main = TestSupport.next(Robolectric.buildActivity(ActivityLogin.class).setup().get(), ActivityMain.class);
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        syncRequested(ctx);
        runSync(ctx);
        return main;
    }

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

    /** A card made by another client of the same user (the server's sync API); answers its number. */
    static String serverCardOf(String user, String box, String question, String answer) throws Exception {
        String tmp = "client_card_" + question;
        JsonObject content = json(TestSupport.call("PUT", "changesbothsides", user, PW, "{\"add\":{\"cards\":[{\"cardNbr_tmp\":\"" + tmp
                + "\",\"cardBoxNbr\":\"" + box + "\",\"question\":\"" + question + "\",\"answer\":\"" + answer + "\"}]}}"));
        for (JsonElement m : content.getAsJsonArray("mapTmpCardNbr")) {
            if (m.getAsJsonObject().get("cardNbr_tmp").getAsString().equals(tmp)) {
                return m.getAsJsonObject().get("cardNbr").getAsString();
            }
        }
        throw new AssertionError("no card made for " + question);
    }

    static JsonObject serverCard(String user, String cardNbr) throws Exception {
        JsonObject card = serverCardOrNull(user, cardNbr);
        assertNotNull("card " + cardNbr + " on the server", card);
        return card;
    }

    /** The user's card as a full sync gives it to another client; null if absent or deleted. */
    static JsonObject serverCardOrNull(String user, String cardNbr) {
        try {
            for (JsonElement e : json(TestSupport.call("PUT", "changesbothsides", user, PW, "{}")).getAsJsonArray("syncCards")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("cardNbr").getAsString().equals(cardNbr) && !(c.has("deleted") && c.get("deleted").getAsBoolean())) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject json(String reply) {
        assertTrue(reply, reply.startsWith("200 "));
        return JsonParser.parseString(reply.substring(4)).getAsJsonObject();
    }

    /** The box screen, once its card list has loaded. */
    ActivityCardbox openBox(String box) throws Exception {
        ActivityCardbox cardbox = Robolectric.buildActivity(ActivityCardbox.class,
                new Intent(ctx, ActivityCardbox.class).putExtra("cardBox", box)).setup().get();
        ListView list = cardbox.findViewById(R.id.listOfCards);
        TestSupport.waitUntil("the card list", () -> list.getAdapter() != null);
        return cardbox;
    }

    /** Waits for the activity that the given one starts (perhaps after a server answer) and starts it. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        TestSupport.waitUntil(expected.getSimpleName(), () -> {
            Intent next = Shadows.shadowOf(from).peekNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(expected.getName())) {
                Shadows.shadowOf(from).getNextStartedActivity();
                next = Shadows.shadowOf(from).peekNextStartedActivity();
            }
            return next != null;
        });
        return TestSupport.next(from, expected);
    }

    /** Taps a button of the dialog shown last. */
    static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A row of a list, laid out as on screen. */
    static View row(ListView list, int i) {
        Shadows.shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /** The button with the given icon that the activity put into its action bar. */
    static View actionButton(androidx.appcompat.app.AppCompatActivity activity, int icon) {
        ViewGroup buttons = activity.getSupportActionBar().getCustomView().findViewById(R.id.containerActionBarButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView text = buttons.getChildAt(i).findViewById(R.id.abMenuButtonIcon);
            if (text.getText().toString().equals(activity.getString(icon))) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no action button " + activity.getString(icon));
    }

    /** Taps an HTML view of the card editor, types the HTML in ActivityEditHtml, saves, and hands the result back. */
    static void editHtml(ActivityEditCard edit, View target, String html) throws Exception {
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ActivityEditHtml editor = follow(edit, ActivityEditHtml.class);
        ((EditText) editor.findViewById(R.id.editHtmlText)).setText(html);
        editor.findViewById(R.id.editHtmlSave).performClick();
        assertTrue(editor.isFinishing());
        Shadows.shadowOf(edit).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(),
                Shadows.shadowOf(editor).getResultIntent());
    }

    /** The page the pager shows, once its fragment is resumed. */
    static View currentPage(FragmentActivity pager) throws Exception {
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
