/*
 * Robolectric tests that drive the friends, find-friends, profile, invite and ranking screens as a
 * signed-in user against the test server, then check both what the screens show and what the
 * server answers. Each test first sets up users, friendships or sets through AppSteps calls. It
 * then opens a screen, either through the main menu (friendsScreen) or by building the activity
 * from an Intent with an extra. Adapters and views that load in the background are awaited with
 * TestSupport.waitUntil, and each screen opened by a click is picked up with TestSupport.next.
 * Each test works with its own user names.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.actionButton;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.awaitDialog;
import static com.belvifen.cards.AppSteps.befriend;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.clickMenu;
import static com.belvifen.cards.AppSteps.createBox;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.text;
import static com.belvifen.cards.AppSteps.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvifen.cards.activity.ActivityFindFriends;
import com.belvifen.cards.activity.ActivityFriends;
import com.belvifen.cards.activity.ActivityInvite;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.activity.ActivityRanking;
import com.belvifen.cards.core.AppPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

/** People: friends, finding users and asking for friendship, profiles, cancelling, invitations, the ranking. */
public class PeopleTest extends AppTestCase {

    @Test
    public void friendsScreenListsFriendsAndOpensAFriendsProfileWithTheirSets() throws Exception {
        // people1b gets a set so that the friend's profile has a set row to check after the header
        // row.
        befriend("people1a", "people1b");
        createBox("people1b", "Birds of Europe", "E", "N");
        ActivityFriends friends = friendsScreen("people1a");

        GridView grid = friends.findViewById(R.id.friendsGridView);
        // The adapter appears only once the friends have loaded, so it is awaited before getView
        // is called on it.
        TestSupport.waitUntil("the friends", () -> grid.getAdapter() != null);
        // The only friend, people1b, sits at position 0.
        assertEquals("people1b", text(grid.getAdapter().getView(0, null, grid), R.id.userName));
        Shadows.shadowOf(grid).performItemClick(0);

        // TestSupport.next returns the activity that the item click started.
        ActivityProfile profile = TestSupport.next(friends, ActivityProfile.class);
        ListView sets = profile.findViewById(R.id.profile_container_cardboxes);
        TestSupport.waitUntil("the profile", () -> sets.getAdapter() != null);
        // Row 0 of the profile list is the user's header with the name, and row 1 is the first
        // set.
        assertEquals("people1b", text(sets.getAdapter().getView(0, null, sets), R.id.profile_text_username));
        assertEquals("Birds of Europe", text(sets.getAdapter().getView(1, null, sets), R.id.fragment_cardbox_title));
        // A profile of a friend offers the icon_user_times button, the same one
        // cancelAFriendshipOnTheFriendsProfile presses.
        assertTrue(actionButton(profile, R.string.icon_user_times) != null);
    }

    @Test
    public void findAUserAndAskForFriendship() throws Exception {
        // Both names hold "people2", and the count of 2 expected for "ple2" below matches these
        // two users.
        register("people2b");
        register("people2c");
        ActivityFriends friends = friendsScreen("people2a");
        // A user without friends sees the noFriendsButtons group, which holds btnFindFriends.
        TestSupport.waitUntil("the buttons for no friends", () -> friends.findViewById(R.id.noFriendsButtons).getVisibility() == View.VISIBLE);
        friends.findViewById(R.id.btnFindFriends).performClick();
        ActivityFindFriends find = TestSupport.next(friends, ActivityFindFriends.class);

        AutoCompleteTextView search = find.findViewById(R.id.userComplete);
        search.setText("people2");
        // Advances the main looper's clock by 300 ms, so that work the text change posted with a
        // delay can run before the adapter is polled.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TestSupport.waitUntil("the matches", () -> search.getAdapter().getCount() > 0);
        assertEquals("people2b", search.getAdapter().getItem(0).toString());
        // typing on narrows the loaded users to those whose name holds the text
        int[] shown = {-1};
        ((Filterable) search.getAdapter()).getFilter().filter("PLE2b", count -> shown[0] = count);
        // The one-element array lets the filter's callback lambda store the count. Upper-case
        // "PLE2b" is expected to give exactly 1 match, people2b, so the test relies on matching
        // that ignores case.
        TestSupport.waitUntil("the filtered matches", () -> shown[0] == 1);
        // shorter text again brings back the loaded users the longer text left out
        ((Filterable) search.getAdapter()).getFilter().filter("ple2", count -> shown[0] = count);
        // "ple2" again gives 2, people2b and people2c.
        TestSupport.waitUntil("the matches again", () -> shown[0] == 2);
        // The host's windows have no window focus and lay out no popup, so the list of matches is opened and its row made here.
        search.showDropDown();
        // The popup that showDropDown just opened is the latest one, and its ListView holds the
        // matches.
        ListView matches = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicking row 0 (position 0, id 0) chooses people2b and opens that user's profile.
        matches.performItemClick(matches.getAdapter().getView(0, null, matches), 0, 0);

        ActivityProfile profile = TestSupport.next(find, ActivityProfile.class);
        // A profile of someone who is not yet a friend offers icon_user_plus instead of
        // icon_user_times.
        TestSupport.waitUntil("the profile", () -> actionButton(profile, R.string.icon_user_plus) != null);
        clickActionButton(profile, R.string.icon_user_plus);
        // The positive button confirms the friend request in the dialog that the button opened.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        awaitDialog("A friend request was sent to people2b.");
        // The request is checked on the server by reading people2b's notifications with people2b's
        // own login.
        assertTrue(TestSupport.call("GET", "getnotifications", "people2b", PASSWORD, null).contains("people2a wants to be your friend."));
    }

    @Test
    public void cancelAFriendshipOnTheFriendsProfile() throws Exception {
        befriend("people3a", "people3b");
        // Signs in people3a, then builds the profile directly, passing people3b's numeric id as a
        // string extra.
        mainAs(ctx, "people3a");
        ActivityProfile profile = Robolectric.buildActivity(ActivityProfile.class,
                new Intent(ctx, ActivityProfile.class).putExtra("userId", String.valueOf(userId("people3b")))).setup().get();

        TestSupport.waitUntil("the profile", () -> actionButton(profile, R.string.icon_user_times) != null);
        clickActionButton(profile, R.string.icon_user_times);
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        awaitDialog("people3b is no longer your friend.");
        // The server's friend list of people3a must no longer name people3b.
        assertFalse(TestSupport.call("GET", "friends", "people3a", PASSWORD, null).contains("people3b"));
    }

    @Test
    public void inviteSomebodyToTheApp() throws Exception {
        ActivityFriends friends = friendsScreen("people4a");
        // On the friends screen, icon_user_plus opens ActivityInvite rather than a profile.
        clickActionButton(friends, R.string.icon_user_plus);
        ActivityInvite invite = TestSupport.next(friends, ActivityInvite.class);

        ((EditText) invite.findViewById(R.id.txtInviteMail)).setText("newcomer4@example.com");
        // With no boxId extra, the button sends an app invitation to the typed address.
        invite.findViewById(R.id.btnInvite).performClick();

        awaitDialog("An invitation was sent to newcomer4@example.com.");
    }

    @Test
    public void inviteAFriendToASet() throws Exception {
        befriend("people5a", "people5b");
        // createBox returns the set's id, which is passed as a string extra to the invite screen.
        int box = createBox("people5a", "Knots", "M", "N");
        mainAs(ctx, "people5a");
        // Runs the sync requested by the sign-in before ActivityInvite is built; the invite button
        // then names the set, "Knots".
        runRequestedSync(ctx);
        ActivityInvite invite = Robolectric.buildActivity(ActivityInvite.class,
                new Intent(ctx, ActivityInvite.class).putExtra("boxId", String.valueOf(box))).setup().get();

        // With a boxId extra, the button reads buttonInviteToCardset formatted with the set's
        // name.
        assertEquals(invite.getString(R.string.buttonInviteToCardset, "Knots"), text(invite, R.id.btnInvite));
        GridView grid = invite.findViewById(R.id.friendsGridView);
        TestSupport.waitUntil("the friends", () -> grid.getAdapter() != null);
        // Tapping the only friend fills the address field with that friend's user name rather than
        // a mail address.
        Shadows.shadowOf(grid).performItemClick(0);
        assertEquals("people5b", text(invite, R.id.txtInviteMail));
        invite.findViewById(R.id.btnInvite).performClick();

        awaitDialog("people5b was invited to Knots.");
        assertTrue(TestSupport.call("GET", "getnotifications", "people5b", PASSWORD, null).contains("people5a invites you to learn Knots."));
    }

    @Test
    public void rankingListsYouAndYourFriends() throws Exception {
        befriend("people6a", "people6b");
        ActivityFriends friends = friendsScreen("people6a");
        clickActionButton(friends, R.string.icon_trophy);
        ActivityRanking ranking = TestSupport.next(friends, ActivityRanking.class);

        LinearLayout rows = ranking.findViewById(R.id.rankingContainer);
        // The ranking rows are added after the data loads, so the test waits until the last child
        // holds a userName view. It then reads the last two children, since rows above them do not
        // belong to users.
        TestSupport.waitUntil("the ranking", () -> rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.userName) != null);
        View first = rows.getChildAt(rows.getChildCount() - 2);
        View second = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("1 people6a", text(first, R.id.userPosition) + " " + text(first, R.id.userName));
        assertEquals("2 people6b", text(second, R.id.userPosition) + " " + text(second, R.id.userName));

        // The explanation is shown by default (default true below). One click hides it and stores
        // false in showStudyPointsExplanation.
        ranking.findViewById(R.id.showHideStudyPointsExplanation).performClick();
        assertEquals(View.GONE, ranking.findViewById(R.id.studyPointsExplanation).getVisibility());
        assertFalse(AppPrefs.getBooleanPrefWithDefault(ranking, "showStudyPointsExplanation", true));
    }

    /**
     * Registers the user, opens the home screen signed in as that user, and follows the menu to
     * ActivityFriends.
     */
    private ActivityFriends friendsScreen(String user) throws Exception {
        register(user);
        ActivityMain main = mainAs(ctx, user).get();
        clickMenu(main, R.string.menu_friends);
        return TestSupport.next(main, ActivityFriends.class);
    }
}
