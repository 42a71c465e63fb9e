/*
 * Tests category and folder screens against the test server by driving activities built with
 * Robolectric, then checking the list on screen, the local CardDatabase and the server's copy
 * after a sync. Each test first registers a user, launches the app as that user and runs the sync
 * the launch requests, so local data exists before a screen is built. Dialogs are answered through
 * the latest AlertDialog, and changes made on the device are read back from the server with a
 * changesbothsides request. The private helpers look rows, folder keys and category flags up by
 * name or id and fail the test when a lookup a test depends on finds nothing.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.category;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.registerWithSet;
import static com.belvifen.cards.AppSteps.row;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.runSync;
import static com.belvifen.cards.AppSteps.serverSet;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvifen.cards.activity.ActivityCategories;
import com.belvifen.cards.activity.ActivityEditCardCategories;
import com.belvifen.cards.activity.ActivityFolders;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.db.CardDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Categories and folders: create a category of a box, preselect categories for study, and
 * create, rename and delete folders.
 */
public class CategoryFolderTest extends AppTestCase {

    @Test
    public void createCategoryOfABox() throws Exception {
        String user = "cfcategory";
        // registerWithSet returns the number of the user's box, which the screen gets through the
        // "cardBoxNbr" extra.
        String box = registerWithSet(user);
        launchAs(ctx, user);
        // The sync must run before the screen is built, or the box would not be in the local
        // database yet.
        runRequestedSync(ctx);

        ActivityEditCardCategories categories = Robolectric.buildActivity(ActivityEditCardCategories.class,
                new Intent(ctx, ActivityEditCardCategories.class).putExtra("cardBoxNbr", box)).setup().get();
        ListView list = categories.findViewById(R.id.list_of_categories);
        // A fresh box has no categories, so the single row checked later can only be the one
        // created here.
        assertEquals(0, list.getAdapter().getCount());
        categories.findViewById(R.id.floating_add_category_button).performClick();
        typeAndAnswer("Verbs", DialogInterface.BUTTON_POSITIVE);

        // The adapter fills after the create request returns, so the test polls rather than
        // reading the count at once.
        TestSupport.waitUntil("the new category", () -> list.getAdapter().getCount() == 1);
        assertEquals("Verbs", text(row(list, 0), R.id.category_name));
        // The id the local database holds must match the server's, so the category was created on
        // the server and not only on the device.
        String id = CardDatabase.getInstance(ctx).getBoxCategories(box).get(0).categoryId;
        JsonObject onServer = serverCategories(user, box).get(0).getAsJsonObject();
        assertEquals(id, onServer.get("categoryId").getAsString());
        assertEquals("Verbs", onServer.get("categoryName").getAsString());
    }

    @Test
    public void preselectCategoriesForStudy() throws Exception {
        String user = "cfpreselect";
        String box = registerWithSet(user);
        String west = category(user, box, "West");
        String east = category(user, box, "East");
        // Three cards in one request: France and Spain in West, Poland in East, which is why the
        // count reads 3 at first and 2 once East is deselected.
        ask("PUT", "changesbothsides", user, "{\"add\":{\"cards\":["
                + card(box, "France", west) + "," + card(box, "Spain", west) + "," + card(box, "Poland", east) + "]}}");
        launchAs(ctx, user);
        runRequestedSync(ctx);

        ActivityStudyConfig config = Robolectric.buildActivity(ActivityStudyConfig.class,
                new Intent(ctx, ActivityStudyConfig.class).putExtra("cardBox", box)).setup().get();
        TextView count = config.findViewById(R.id.studyConfigCardsCount);
        // Only the second argument changes in this test: 3 while both categories are preselected,
        // 2 after Poland's category is dropped.
        assertEquals(String.format(ctx.getString(R.string.studyScheduleNumOfCards), "0", "3"), count.getText().toString());
        config.findViewById(R.id.categoriesOptions).performClick();
        ActivityCategories categories = TestSupport.follow(config, ActivityCategories.class);
        categories.findViewById(R.id.unselectAllCategories).performClick();
        // Each click is checked in the local database, not on screen, so the preselection is
        // stored as soon as it is clicked.
        assertFalse(preselected(box, west) || preselected(box, east));
        categories.findViewById(R.id.selectAllCategories).performClick();
        assertTrue(preselected(box, west) && preselected(box, east));
        ListView list = categories.findViewById(R.id.list_of_categories);
        // East was created after West yet sits in row 0, so the list is expected in name order.
        assertEquals("East", text(row(list, 0), R.id.category_name));
        row(list, 0).performClick();
        assertFalse(preselected(box, east));
        assertTrue(preselected(box, west));

        categories.onBackPressed();
        // The categories screen's result is handed to the study screen by hand, since two
        // activities built apart are not linked; the count is refreshed only from this result.
        Shadows.shadowOf(config).receiveResult(categories.getIntent(), Shadows.shadowOf(categories).getResultCode(), null);
        assertEquals(String.format(ctx.getString(R.string.studyScheduleNumOfCards), "0", "2"), count.getText().toString());
        // A second sync pushes the local preselection to the server before the server's categories
        // are read.
        runSync(ctx);
        for (JsonElement e : serverCategories(user, box)) {
            JsonObject c = e.getAsJsonObject();
            // Each server category must be preselected exactly when it is West: true for West,
            // false for East.
            assertEquals(c.get("categoryId").getAsString().equals(west), c.get("preselected").getAsBoolean());
        }
    }

    @Test
    public void createRenameAndDeleteFolders() throws Exception {
        String user = "cffolders";
        ActivityFolders folders = foldersScreen(user);
        ListView list = folders.findViewById(R.id.list_of_folders);
        // The count is taken first because the new user may already have folders; the checks below
        // count relative to it.
        int before = list.getAdapter().getCount();
        folders.findViewById(R.id.floating_add_folder_button).performClick();
        typeAndAnswer("Languages", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the new folder", () -> list.getAdapter().getCount() == before + 1);
        // The key is read from the local database by name and then used to find the same folder on
        // the server.
        String key = folderKey("Languages");
        assertEquals("Languages", serverFolders(user).get(key));

        rowNamed(list, "Languages").performClick();
        typeAndAnswer("Science", DialogInterface.BUTTON_POSITIVE);
        // The wait ends only when the name Science maps to the original key, so the rename kept
        // the folder and did not make a new one.
        TestSupport.waitUntil("the renamed folder", () -> key.equals(folderKey("Science")));
        assertEquals("Science", text(rowNamed(list, "Science"), R.id.folder_name));
        assertEquals("Science", serverFolders(user).get(key));

        rowNamed(list, "Science").performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // folderKey returns null once no local folder has that name, which marks the deletion as
        // done.
        TestSupport.waitUntil("the folder deleted", () -> folderKey("Science") == null);
        assertEquals(before, list.getAdapter().getCount());
        assertFalse(serverFolders(user).containsKey(key));
    }

    @Test
    public void aFolderRowBoundBeforeAnotherDeletionDeletesItsOwnFolder() throws Exception {
        ActivityFolders folders = foldersScreen("cftwofolders");
        ListView list = folders.findViewById(R.id.list_of_folders);
        // Two folders are made so that one can be deleted while a row bound to the other is still
        // held.
        for (String name : new String[]{"History", "Maths"}) {
            int count = list.getAdapter().getCount();
            folders.findViewById(R.id.floating_add_folder_button).performClick();
            typeAndAnswer(name, DialogInterface.BUTTON_POSITIVE);
            TestSupport.waitUntil("the folder " + name, () -> list.getAdapter().getCount() == count + 1);
        }
        int count = list.getAdapter().getCount();
        // Both row views are captured before any deletion; after the first delete the list
        // shrinks, and `last` is then a view bound before that change.
        android.view.View first = row(list, count - 2), last = row(list, count - 1);
        String lastName = text(last, R.id.folder_name);

        first.performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // count − 1 shows the first delete removed one folder, e.g. 2 new folders on top of 0 give
        // 2, then 1.
        TestSupport.waitUntil("the first folder deleted", () -> list.getAdapter().getCount() == count - 1);
        last.performLongClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The held row must delete the folder whose name it showed, not whatever folder now sits
        // at its old position.
        TestSupport.waitUntil("the last folder deleted", () -> folderKey(lastName) == null);
        // With both gone the list is back to count − 2.
        assertEquals(count - 2, list.getAdapter().getCount());
    }

    /** The folder screen of a new user whose data the app has synced. */
    private ActivityFolders foldersScreen(String user) throws Exception {
        register(user);
        launchAs(ctx, user);
        runRequestedSync(ctx);
        // The activity is built only after the sync, so its list is filled from data already
        // synced.
        return Robolectric.buildActivity(ActivityFolders.class).setup().get();
    }

    /** Types into the text field of the dialog shown last and taps one of its buttons. */
    private static void typeAndAnswer(String text, int button) {
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        answerDialog(button);
    }

    /**
     * Matches on the folder_name text and returns the first row found; a missing name fails the
     * test with an AssertionError.
     */
    private static android.view.View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.folder_name).equals(name)) {
                return row(list, i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads the local folders, not the server's; returns the first folder with that name, or null
     * when there is none.
     */
    private String folderKey(String name) {
        for (Folder f : CardDatabase.getInstance(ctx).getAllFolders()) {
            if (f.folderName.equals(name)) {
                return f.folderKey;
            }
        }
        return null;
    }

    /**
     * Reads the flag from the local database at the moment of the call; an unknown id fails the
     * test instead of returning false.
     */
    private boolean preselected(String box, String categoryId) {
        ArrayList<Category> categories = CardDatabase.getInstance(ctx).getBoxCategories(box);
        for (Category c : categories) {
            if (c.categoryId.equals(categoryId)) {
                return c.preselected;
            }
        }
        throw new AssertionError("no category " + categoryId);
    }

    /**
     * Builds a new card as JSON text; the question also forms the temporary card number, so
     * questions in one request must differ.
     */
    private static String card(String box, String question, String categoryId) {
        return "{\"cardNbr_tmp\":\"client_card_" + question + "\",\"cardBoxNbr\":\"" + box + "\",\"question\":\"" + question
                + "\",\"answer\":\"-\",\"categories\":[{\"categoryId\":\"" + categoryId + "\"}]}";
    }

    /** The box's categories as a full sync gives them to another client of the user. */
    private static JsonArray serverCategories(String user, String box) {
        JsonObject set = serverSet(user, box);
        // A null set fails with a message naming the box instead of a NullPointerException on the
        // next line.
        assertNotNull("box " + box + " on the server", set);
        return set.getAsJsonArray("categories");
    }

    /** The user's folders on the server, key to name. */
    private static java.util.Map<String, String> serverFolders(String user) {
        java.util.Map<String, String> folders = new java.util.HashMap<>();
        // An empty change set asks the server for the full state; only its folders array is read
        // into a key-to-name map.
        for (JsonElement e : ask("PUT", "changesbothsides", user, "{}").getAsJsonArray("folders")) {
            folders.put(e.getAsJsonObject().get("folderKey").getAsString(), e.getAsJsonObject().get("folderName").getAsString());
        }
        return folders;
    }
}
