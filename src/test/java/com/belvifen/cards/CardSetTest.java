/*
 * Drives the card-set screens under Robolectric and checks both the local CardDatabase and the
 * server's copy after a sync. Each test registers its own user through AppSteps, gets sets either
 * from the server API or by filling in the edit form, and logs in on the login form to reach home.
 * From there it taps rows and action buttons and answers dialogs. It waits for list and activity
 * changes with TestSupport.waitUntil and calls runRequestedSync before reading the server. The
 * helpers read card questions from the opened set's list, find a category in a spinner and open a
 * set from its home row.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.api;
import static com.belvifen.cards.AppSteps.awaitDialog;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.createSet;
import static com.belvifen.cards.AppSteps.dialogSays;
import static com.belvifen.cards.AppSteps.logInOnForm;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.reply;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.serverSet;
import static com.belvifen.cards.AppSteps.text;
import static com.belvifen.cards.HomeTest.setNames;
import static com.belvifen.cards.HomeTest.setRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityInvite;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.db.CardDatabase;

/** Card sets: create within the server's limit, edit, activate, deactivate, delete, and the opened set. */
public class CardSetTest extends AppTestCase {

    /**
     * A free user creates sets until the server's limit is reached. The toast counts the free sets
     * left, a set taken on another device makes the save fail, and with none left a pro offer
     * appears instead of the edit screen.
     */
    @Test
    public void createSetWithinTheServersLimit() throws Exception {
        register("sets1");
        ActivityMain main = logInOnForm(ctx, "sets1").get();
        // With no sets yet, home shows its empty-state container.
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerNoCardsets).getVisibility());

        main.findViewById(R.id.btnCreateCardset).performClick();
        // The test waits for the edit screen to be started before reading the toast, which by then
        // must name two free sets.
        TestSupport.waitUntil("the limit", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(main.getString(R.string.free_max_two_cardsets), ShadowToast.getTextOfLatestToast());
        ActivityEditCardBox edit = TestSupport.next(main, ActivityEditCardBox.class);
        ((EditText) edit.findViewById(R.id.txtName)).setText("Capitals");
        ((EditText) edit.findViewById(R.id.txtDesc)).setText("Europe");
        ((EditText) edit.findViewById(R.id.txtCategories)).setText("West, East, North");
        ((Spinner) edit.findViewById(R.id.spinnerTtsQuestion)).setSelection(5);
        ((Spinner) edit.findViewById(R.id.spinnerTtsAnswer)).setSelection(7);
        clickActionButton(edit, R.string.icon_save);
        // Saving finishes the edit screen asynchronously. The screen it starts next is the opened
        // set, whose "cardBox" extra carries the new set's number.
        TestSupport.waitUntil("the new set", () -> edit.isFinishing());

        ActivityCardbox opened = TestSupport.next(edit, ActivityCardbox.class);
        String nbr = opened.getIntent().getStringExtra("cardBox");
        CardBox box = CardDatabase.getInstance(ctx).getBox(nbr);
        assertEquals("Capitals", box.cardBoxName);
        // Spinner positions 5 and 7 were chosen above; they are stored as en_GB and fr_FR.
        assertEquals("en_GB", box.questionLanguage);
        assertEquals("fr_FR", box.answerLanguage);
        // The new set is read from the server after this sync pushes it.
        runRequestedSync(ctx);
        JsonObject onServer = serverSet("sets1", nbr);
        assertEquals("Capitals", onServer.get("cardBoxName").getAsString());
        assertEquals("Europe", onServer.get("cardBoxDescriptionMobile").getAsString());
        assertEquals("fr_FR", onServer.get("answerLanguage").getAsString());
        // the categories typed together each keep their own id, on the server and in the app after the sync
        List<String> names = new ArrayList<>();
        onServer.getAsJsonArray("categories").forEach(c -> names.add(c.getAsJsonObject().get("categoryName").getAsString()));
        assertEquals(List.of("West", "East", "North"), names);
        List<String> inApp = new ArrayList<>();
        CardDatabase.getInstance(ctx).getBoxCategories(nbr).forEach(c -> inApp.add(c.categoryName));
        // The app reads the categories back as East, North, West, unlike the typed order the
        // server keeps.
        assertEquals(List.of("East", "North", "West"), inApp);

        // The last free set is taken on another device while this one is being filled in: refused.
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        TestSupport.waitUntil("the limit", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        // Once one set exists, the toast names one free set left.
        assertEquals(main.getString(R.string.free_max_one_cardset), ShadowToast.getTextOfLatestToast());
        ActivityEditCardBox late = TestSupport.next(main, ActivityEditCardBox.class);
        // The server's createbox takes the last free set while the form is still open, so the save
        // that follows must be refused.
        api("createbox", "sets1", null);
        ((EditText) late.findViewById(R.id.txtName)).setText("Late");
        clickActionButton(late, R.string.icon_save);
        TestSupport.waitUntil("the refusal", () -> late.getString(R.string.box_could_not_be_created).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(late.isFinishing());
        // The refused save leaves the form open and stores no second set locally.
        assertEquals(1, CardDatabase.getInstance(ctx).getBoxesCount());

        // With no free set left, creating is refused with the offer to go pro.
        ShadowToast.reset();
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        awaitDialog(main.getString(R.string.popup_become_pro_user_cardboxes_msg));
        // The toasts were reset before this click, so this text comes from it and not from the
        // earlier refusal, which showed the same message. No edit screen is started.
        assertEquals(main.getString(R.string.box_could_not_be_created), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /**
     * A set made through the API is opened, edited through every field and spinner, and its
     * changes are read back from the server.
     */
    @Test
    public void editNameDescriptionOptionsAndLanguages() throws Exception {
        register("sets2");
        String nbr = createSet("sets2", "Draft", "France");
        ActivityController<ActivityMain> home = logInOnForm(ctx, "sets2");
        ActivityCardbox opened = open(home.get(), "Draft");
        // Home is paused while the set and its edit screen are on top, and resumed before the
        // requested sync runs.
        home.pause();

        clickActionButton(opened, R.string.icon_edit);
        ActivityEditCardBox edit = TestSupport.next(opened, ActivityEditCardBox.class);
        assertEquals("Draft", text(edit, R.id.txtName));
        // A set made through createSet shows the question voice at spinner position 8 before
        // editing.
        assertEquals(8, ((Spinner) edit.findViewById(R.id.spinnerTtsQuestion)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.txtName)).setText("Capitals");
        ((EditText) edit.findViewById(R.id.txtDesc)).setText("Europe");
        ((Spinner) edit.findViewById(R.id.spinnerViewOption)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spinnerApplyOption)).setSelection(0);
        ((Spinner) edit.findViewById(R.id.spinnerInviteOption)).setSelection(0);
        ((Spinner) edit.findViewById(R.id.spinnerEditOption)).setSelection(0);
        ((Spinner) edit.findViewById(R.id.spinnerAddOption)).setSelection(0);
        ((Spinner) edit.findViewById(R.id.spinnerTtsQuestion)).setSelection(5);
        ((Spinner) edit.findViewById(R.id.spinnerTtsAnswer)).setSelection(7);
        clickActionButton(edit, R.string.icon_save);
        // Saving finishes the edit screen at once and writes the new name locally before any sync.
        assertTrue(edit.isFinishing());
        assertEquals("Capitals", CardDatabase.getInstance(ctx).getBox(nbr).cardBoxName);

        // Back on home, the pending change is synced.
        home.resume();
        runRequestedSync(ctx);
        JsonObject onServer = serverSet("sets2", nbr);
        assertEquals("Capitals", onServer.get("cardBoxName").getAsString());
        assertEquals("Europe", onServer.get("cardBoxDescriptionMobile").getAsString());
        // Position 2 of the view spinner arrives as "E". Position 0 arrives as "Y" for the apply
        // and add options but as "E" for invite and edit, so each spinner maps its positions on
        // its own.
        assertEquals("E", onServer.get("viewOption").getAsString());
        assertEquals("Y", onServer.get("applyOption").getAsString());
        assertEquals("E", onServer.get("inviteOption").getAsString());
        assertEquals("E", onServer.get("editOption").getAsString());
        assertEquals("Y", onServer.get("addOption").getAsString());
        assertEquals("en_GB", onServer.get("questionLanguage").getAsString());
        assertEquals("fr_FR", onServer.get("answerLanguage").getAsString());
    }

    /**
     * A long click on a home row, answered positively, deactivates the set: it leaves the list, is
     * gone locally after the sync and is listed by the server's inactivecardboxes. A plain click
     * on it in the inactive list activates it again.
     */
    @Test
    public void deactivateFromTheListAndActivateFromTheInactiveSets() throws Exception {
        register("sets3");
        String alpha = createSet("sets3", "Alpha", "a1");
        createSet("sets3", "Beta", "b1");
        ActivityMain main = logInOnForm(ctx, "sets3").get();
        TestSupport.waitUntil("the sets", () -> setNames(main).size() == 2);

        setRow(main, "Alpha").performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the deactivation", () -> setNames(main).size() == 1);
        assertEquals(main.getString(R.string.deactivatingCardboxSucceeded), ShadowToast.getTextOfLatestToast());
        runRequestedSync(ctx);
        assertFalse(CardDatabase.getInstance(ctx).cardBoxExists(alpha));
        assertEquals(alpha, api("inactivecardboxes", "sets3", null).getAsJsonArray("cardboxes").get(0).getAsJsonObject().get("cardBoxNbr").getAsString());

        main.findViewById(R.id.btnInActiveCardsets).performClick();
        TestSupport.waitUntil("the inactive set", () -> setNames(main).equals(List.of("Alpha")));
        setRow(main, "Alpha").performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the activation", () -> setNames(main).isEmpty());
        assertEquals("The card set was activated.", ShadowToast.getTextOfLatestToast());
        runRequestedSync(ctx);
        // After the sync the set is stored locally again, and the active list shows both sets in
        // the order Alpha, Beta.
        assertTrue(CardDatabase.getInstance(ctx).cardBoxExists(alpha));
        main.findViewById(R.id.btnActiveCardsets).performClick();
        assertEquals(List.of("Alpha", "Beta"), setNames(main));
    }

    /**
     * The row views are taken once, before any deactivation. The second deactivation therefore
     * goes through a row view captured before Alpha left the list, and both sets must still leave
     * it.
     */
    @Test
    public void twoSetsDeactivatedInTurnBothLeaveTheList() throws Exception {
        register("sets6");
        createSet("sets6", "Alpha", "a1");
        createSet("sets6", "Beta", "b1");
        ActivityMain main = logInOnForm(ctx, "sets6").get();
        TestSupport.waitUntil("the sets", () -> setNames(main).size() == 2);
        ListView list = main.findViewById(R.id.overview_container_cardboxes);
        // populateItems makes the ListView create its child views under Robolectric, which the
        // loop below reads.
        Shadows.shadowOf(list).populateItems();
        View alpha = null, beta = null;
        // A row titled "Alpha" gives alpha and any other titled row gives beta; rows without that
        // title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.fragment_cardbox_title);
            if (title != null && text(list.getChildAt(i), R.id.fragment_cardbox_title).equals("Alpha")) {
                alpha = list.getChildAt(i);
            } else if (title != null) {
                beta = list.getChildAt(i);
            }
        }

        // performLongClick answers true only when a listener handled the long click.
        assertTrue(alpha.performLongClick());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the first deactivation", () -> setNames(main).size() == 1);
        assertTrue(beta.performLongClick());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the second deactivation", () -> setNames(main).isEmpty());
    }

    /**
     * Deactivating the opened set finishes it after the dialog, and after the sync the set is gone
     * locally and from the server. Deleting the second set finishes its screen at once.
     */
    @Test
    public void deactivateAndDeleteAnOpenedSet() throws Exception {
        register("sets4");
        String alpha = createSet("sets4", "Alpha", "a1");
        String beta = createSet("sets4", "Beta", "b1");
        ActivityController<ActivityMain> home = logInOnForm(ctx, "sets4");
        ActivityMain main = home.get();

        ActivityCardbox opened = open(main, "Alpha");
        clickActionButton(opened, R.string.icon_ban_circle);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the deactivation", () -> opened.isFinishing());
        assertEquals(main.getString(R.string.deactivatingCardboxSucceeded), ShadowToast.getTextOfLatestToast());
        runRequestedSync(ctx);
        assertFalse(CardDatabase.getInstance(ctx).cardBoxExists(alpha));
        // Once deactivated, the set no longer comes back from serverSet.
        assertNull(serverSet("sets4", alpha));

        ActivityCardbox second = open(main, "Beta");
        home.pause();
        clickActionButton(second, R.string.icon_trash);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        // getAllBoxesSmall("0") is already empty before any sync, so the delete is applied locally
        // first.
        assertTrue(CardDatabase.getInstance(ctx).getAllBoxesSmall("0").isEmpty());
        home.resume();
        runRequestedSync(ctx);
        assertFalse(CardDatabase.getInstance(ctx).cardBoxExists(beta));
        assertNull(serverSet("sets4", beta));
        // Only the deactivated Alpha is listed as inactive; the deleted set is not.
        assertEquals(1, api("inactivecardboxes", "sets4", null).getAsJsonArray("cardboxes").size());
    }

    /**
     * The set and three cards come from the server API. createbox gives the number, and
     * changesbothsides names the set and adds cards with client numbers, order indexes, one
     * favourite and two categories.
     */
    @Test
    public void openedSetListsItsCardsOrderedFilteredAndByCategory() throws Exception {
        register("sets5");
        String nbr = api("createbox", "sets5", null).get("boxId").getAsString();
        // 'N' is a placeholder, replaced by the number createbox returned before the request is
        // sent.
        api("changesbothsides", "sets5", ("{'update':{'cardboxes':[{'cardBoxNbr':'N','cardBoxName':'Capitals'}]},'add':{'cards':["
                + "{'cardNbr_tmp':'client_1','cardBoxNbr':'N','question':'Spain','answer':'Madrid','orderIndex':1,'categories':[{'categoryId':'client_w','categoryName':'West'}]},"
                + "{'cardNbr_tmp':'client_2','cardBoxNbr':'N','question':'France','answer':'Paris','orderIndex':2,'favorite':true,'categories':[{'categoryId':'client_w','categoryName':'West'}]},"
                + "{'cardNbr_tmp':'client_3','cardBoxNbr':'N','question':'Poland','answer':'Warsaw','orderIndex':3,'categories':[{'categoryId':'client_e','categoryName':'East'}]}]}}")
                .replace("'N'", "'" + nbr + "'"));
        ActivityCardbox opened = open(logInOnForm(ctx, "sets5").get(), "Capitals");

        TestSupport.waitUntil("the cards", () -> questions(opened).size() == 3);
        // With no order chosen, the list follows orderIndex: Spain 1, France 2, Poland 3.
        assertEquals(List.of("Spain", "France", "Poland"), questions(opened));
        assertEquals("Capitals", text(opened, R.id.cardbox_txt_lernplan));
        Spinner order = opened.findViewById(R.id.cardsOrderBy);
        Spinner filter = opened.findViewById(R.id.cardsFilter);
        Spinner category = opened.findViewById(R.id.cardsCategories);
        // Order position 6 sorts by question, giving France, Poland, Spain, and is saved as
        // "alphabet" for this set.
        order.setSelection(6);
        TestSupport.waitUntil("the alphabetical order", () -> questions(opened).equals(List.of("France", "Poland", "Spain")));
        // Filter position 4 keeps only France, the one card sent with favorite true.
        filter.setSelection(4);
        TestSupport.waitUntil("the favourites", () -> questions(opened).equals(List.of("France")));
        // Filter position 1 shows all cards again and is saved as "all", so only the category East
        // narrows the list to Poland.
        filter.setSelection(1);
        category.setSelection(categoryPosition(category, "East"));
        TestSupport.waitUntil("the category East", () -> questions(opened).equals(List.of("Poland")));
        assertEquals("alphabet", AppPrefs.getStringPref(ctx, "cardbox_order_" + nbr, ""));
        assertEquals("all", AppPrefs.getStringPref(ctx, "cardbox_filter_" + nbr, ""));
    }

    /**
     * Another user is invited through the API and accepts, so the set has two learners. The info
     * panel, the co-learner grid, the invite screen and the share link are then checked.
     */
    @Test
    public void openedSetShowsInfoCoLearnersInviteAndShareLink() throws Exception {
        register("sets6");
        register("sets6b");
        String nbr = createSet("sets6", "Capitals", "France", "Spain");
        String other = api("getprofile", "sets6b", null).get("userId").getAsString();
        reply("POST", "invite", "sets6", "{\"boxId\":\"" + nbr + "\",\"userId\":\"" + other + "\"}");
        reply("POST", "acceptsharedcardbox/" + nbr, "sets6b", null);
        ActivityCardbox opened = open(logInOnForm(ctx, "sets6").get(), "Capitals");

        opened.findViewById(R.id.btnCardboxInfo).performClick();
        assertEquals(View.VISIBLE, opened.findViewById(R.id.containerInfo).getVisibility());
        assertEquals(View.GONE, opened.findViewById(R.id.containerCardList).getVisibility());
        assertEquals("2", text(opened, R.id.cardbox_numOfCards));
        assertEquals("2", text(opened, R.id.cardbox_numOfLearners));
        // The creation line ends with the creator's name after a comma.
        assertTrue(text(opened, R.id.cardbox_created).endsWith(", sets6"));

        opened.findViewById(R.id.btnColearners).performClick();
        GridView colearners = opened.findViewById(R.id.colearnersGridView);
        // The grid holds one co-learner: the invited user, whose id the profile screen receives.
        TestSupport.waitUntil("the co-learners", () -> colearners.getAdapter() != null && colearners.getAdapter().getCount() == 1);
        colearners.performItemClick(null, 0, 0);
        assertEquals(other, TestSupport.next(opened, ActivityProfile.class).getIntent().getStringExtra("userId"));

        clickActionButton(opened, R.string.icon_user_plus);
        assertEquals(nbr, TestSupport.next(opened, ActivityInvite.class).getIntent().getStringExtra("boxId"));

        // Only members may see the set, so its creator is told so and then shares a link to join it.
        clickActionButton(opened, R.string.icon_share_alt);
        assertTrue(dialogSays(opened.getString(R.string.shareLinkExplanation_privateNoApplyCreator)));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the link", () -> Shadows.shadowOf(opened).peekNextStartedActivity() != null);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does. Its
        // text must be a join link ending in hex digits.
        Intent share = Shadows.shadowOf(opened).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("http://.*/join/[0-9a-f]+"));
    }

    /**
     * Each row view is built from the adapter with no view to reuse, and its question text is
     * read. Before an adapter is set the list is empty, so waitUntil can poll this early.
     */
    static List<String> questions(ActivityCardbox opened) {
        ListView list = opened.findViewById(R.id.listOfCards);
        List<String> questions = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            questions.add(text(list.getAdapter().getView(i, null, list), R.id.card_question));
        }
        return questions;
    }

    /**
     * Spinner items are Category objects matched by name; a missing name fails the test with an
     * AssertionError that names it.
     */
    static int categoryPosition(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Category) spinner.getItemAtPosition(i)).categoryName.equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Taps the set's row on home and follows to the opened set. */
    static ActivityCardbox open(ActivityMain main, String name) throws Exception {
        // Home fills its list asynchronously, so the row is waited for before the click.
        TestSupport.waitUntil("the set " + name, () -> setNames(main).contains(name));
        setRow(main, name).performClick();
        return TestSupport.next(main, ActivityCardbox.class);
    }
}
