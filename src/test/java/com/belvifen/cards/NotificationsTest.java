/*
 * Drives the notifications screen and the newsfeed drawer against the in-process server. Other
 * users are registered and act through TestSupport.call on the server's HTTP API to send friend
 * requests, invitations and applications. The app's main screen is then opened as the receiving
 * user, the bell opens ActivityNotifications, and a row's yes or no button is clicked. Each
 * outcome is checked twice: in the UI (toast, row removed from the list) and by querying the
 * server again. notifications() sets the screen field, so it has to run before anything reads
 * activities started from that screen.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.AUTHORITY;
import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.befriend;
import static com.belvifen.cards.AppSteps.createBox;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.text;
import static com.belvifen.cards.AppSteps.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityNotifications;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.core.AppPrefs;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Notifications, each kind with its buttons, and the newsfeed drawer. */
public class NotificationsTest extends AppTestCase {
    /**
     * Set by notifications(); aGrantedUseIsSyncedAndItsOkOpensTheSet reads it to find the activity
     * that OK starts.
     */
    private ActivityNotifications screen;

    @Test
    public void friendRequestsArriveAsNotificationsToAcceptOrDeny() throws Exception {
        // The receiver is registered first, so that the two others can address their friend
        // requests to an existing user.
        register("notes1a");
        for (String other : new String[]{"notes1b", "notes1c"}) {
            register(other);
            TestSupport.call("PUT", "requestfriendship", other, PASSWORD, "{\"userId\":\"notes1a\"}");
        }
        ListView list = notifications(mainAs(ctx, "notes1a").get());

        answer(list, "notes1b wants to be your friend.", R.id.notificationYesOption, "You are now friends with notes1b.");
        answer(list, "notes1c wants to be your friend.", R.id.notificationNoOption, "The friend request was declined.");

        String friends = TestSupport.call("GET", "friends", "notes1a", PASSWORD, null);
        assertTrue(friends.contains("notes1b"));
        assertFalse(friends.contains("notes1c"));
    }

    @Test
    public void sharedSetsAreAcceptedOrDenied() throws Exception {
        register("notes2a");
        int shells = invite("notes2b", "Shells", "notes2a", false);
        int stones = invite("notes2c", "Stones", "notes2a", false);
        ListView list = notifications(mainAs(ctx, "notes2a").get());

        answer(list, "notes2b invites you to learn Shells.", R.id.notificationYesOption, "You now learn Shells.");
        answer(list, "notes2c invites you to learn Stones.", R.id.notificationNoOption, "The invitation was declined.");

        // TestSupport.call returns the status code followed by the body, so the prefix tells
        // accepted (200) from refused (403) access.
        assertTrue(TestSupport.call("GET", "colearners/" + shells, "notes2a", PASSWORD, null).startsWith("200"));
        assertTrue(TestSupport.call("GET", "colearners/" + stones, "notes2a", PASSWORD, null).startsWith("403"));
    }

    @Test
    public void askingToUseASetIsGrantedOrDenied() throws Exception {
        // The box is created by its owner, and apply() registers each applicant before activating
        // the box as that user.
        int secrets = createBox("notes3a", "Secrets", "M", "Y");
        apply("notes3b", secrets);
        apply("notes3c", secrets);
        ListView list = notifications(mainAs(ctx, "notes3a").get());

        answer(list, "notes3b asks to use Secrets.", R.id.notificationYesOption, "notes3b may now use Secrets.");
        answer(list, "notes3c asks to use Secrets.", R.id.notificationNoOption, "The request was declined.");

        assertTrue(TestSupport.call("GET", "colearners/" + secrets, "notes3b", PASSWORD, null).startsWith("200"));
        assertTrue(TestSupport.call("GET", "colearners/" + secrets, "notes3c", PASSWORD, null).startsWith("403"));
    }

    @Test
    public void aGrantedUseIsSyncedAndItsOkOpensTheSet() throws Exception {
        int diary = createBox("notes4a", "Diary", "M", "Y");
        apply("notes4b", diary);
        // The owner grants use directly over the API. notes4b only learns of it through a sync,
        // which is why runRequestedSync runs before the screen opens.
        TestSupport.call("GET", "allowuseofcardbox/" + diary + "/" + userId("notes4b"), "notes4a", PASSWORD, null);
        ActivityMain main = mainAs(ctx, "notes4b").get();
        runRequestedSync(ctx);
        ListView list = notifications(main);

        View row = row(list, "You may now use Diary.");
        // This kind of notification has no Yes button; its No button acts as OK.
        assertEquals(View.GONE, row.findViewById(R.id.notificationYesOption).getVisibility());
        // At least one sync request must have been issued for the app's account and authority.
        assertTrue(ShadowContentResolver.getStatus(AppPrefs.getSyncAccount(ctx), AUTHORITY).syncRequests > 0);
        row.findViewById(R.id.notificationNoOption).performClick();

        // OK opens the set itself: ActivityCardbox, with the box id passed as a string extra.
        Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityCardbox.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(diary), open.getStringExtra("cardBox"));
        TestSupport.waitUntil("the dismissal", () -> list.getAdapter().getCount() == 0);
        // The dismissal also reaches the server: notes4b's notifications there no longer mention
        // Diary.
        assertFalse(TestSupport.call("GET", "getnotifications", "notes4b", PASSWORD, null).contains("Diary"));
    }

    @Test
    public void courseInvitationsAndApplicationsHaveTheirButtons() throws Exception {
        register("notes5c");
        // Here both invitations are courses, and the user's own Physics box is also made a course
        // before two others apply to it.
        int algebra = invite("notes5a", "Algebra", "notes5c", true);
        invite("notes5e", "Geometry", "notes5c", true);
        int physics = createBox("notes5c", "Physics", "M", "Y");
        makeCourse(physics);
        apply("notes5b", physics);
        apply("notes5d", physics);
        ListView list = notifications(mainAs(ctx, "notes5c").get());

        answer(list, "notes5a invites you to learn Algebra.", R.id.notificationYesOption, "You now learn Algebra.");
        // Declining course items is checked only by the row leaving the list, so no toast text is
        // passed.
        answer(list, "notes5e invites you to learn Geometry.", R.id.notificationNoOption, null);
        answer(list, "notes5b asks to use Physics.", R.id.notificationYesOption, "notes5b may now use Physics.");
        answer(list, "notes5d asks to use Physics.", R.id.notificationNoOption, null);

        assertTrue(TestSupport.call("GET", "colearners/" + algebra, "notes5c", PASSWORD, null).contains("notes5a"));
        assertTrue(TestSupport.call("GET", "colearners/" + physics, "notes5b", PASSWORD, null).startsWith("200"));
        // Once all four items are answered, the server holds no notifications for notes5c at all.
        assertEquals("200 {\"notifications\":[]}", TestSupport.call("GET", "getnotifications", "notes5c", PASSWORD, null));
    }

    @Test
    public void newsfeedDrawerShowsFriendsNewsAndOpensTheirProfile() throws Exception {
        befriend("notes6a", "notes6b");
        ActivityMain main = mainAs(ctx, "notes6a").get();
        // The drawer fragment is captured before the click, so the wait below can detect that it
        // was replaced.
        Fragment before = main.getFragmentManager().findFragmentById(R.id.right_drawer);

        clickActionButton(main, R.string.icon_bullhorn);

        TestSupport.waitUntil("the drawer's newsfeed", () -> main.getFragmentManager().findFragmentById(R.id.right_drawer) != before);
        LinearLayout feed = main.getFragmentManager().findFragmentById(R.id.right_drawer).getView().findViewById(R.id.containerNewsfeed);
        TestSupport.waitUntil("the news", () -> feed.getChildCount() > 0);
        // The feed fills asynchronously, so its first child is read only after the second wait.
        assertEquals("notes6a and notes6b are now friends.", text(feed.getChildAt(0), R.id.txtFeed));
        feed.getChildAt(0).performClick();
        ActivityProfile profile = TestSupport.next(main, ActivityProfile.class);
        // The profile is opened with notes6a's numeric id, passed as a string extra.
        assertEquals(String.valueOf(userId("notes6a")), profile.getIntent().getStringExtra("userId"));
    }

    /** The notifications screen, opened with the bell on the home screen. */
    private ListView notifications(ActivityMain main) throws Exception {
        // The notifications screen is the next activity main starts, and its list adapter appears
        // only once loading finishes, hence the wait below.
        clickActionButton(main, R.string.icon_bell);
        screen = TestSupport.next(main, ActivityNotifications.class);
        ListView list = screen.findViewById(R.id.notificationList);
        TestSupport.waitUntil("the notifications", () -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter with no view to reuse, so its buttons
            // carry the listeners the adapter sets.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(text(row, R.id.notificationText))) {
                return row;
            }
        }
        // A missing text fails the test and names the notification that was looked for.
        throw new AssertionError("no notification " + text);
    }

    /** Clicks a button of a notification; the server's answer shows as a toast and the notification leaves the list. */
    private static void answer(ListView list, String text, int button, String answer) throws Exception {
        // Counting before the click lets the wait confirm that exactly one row left the list. A
        // null answer skips the toast check.
        int before = list.getAdapter().getCount();
        row(list, text).findViewById(button).performClick();
        TestSupport.waitUntil("the answer to " + text, () -> list.getAdapter().getCount() == before - 1);
        if (answer != null) {
            assertEquals(answer, ShadowToast.getTextOfLatestToast());
        }
    }

    /** A card set that its owner invites the user to, from another client. */
    private static int invite(String owner, String name, String user, boolean course) throws Exception {
        // The box is created by the owner, marked as a course if asked, and only then offered to
        // the user through the invite call. Its id is returned for later access checks.
        int box = createBox(owner, name, "M", "N");
        if (course) {
            makeCourse(box);
        }
        TestSupport.call("PUT", "invite", owner, PASSWORD, "{\"user\":\"" + user + "\",\"boxId\":\"" + box + "\"}");
        return box;
    }

    /** Another user asks to use a set, activating it with their client. */
    private static void apply(String user, int box) throws Exception {
        register(user);
        // Activating someone else's box as a new user is what produces the "asks to use"
        // notification for its owner.
        TestSupport.call("GET", "activatebox/" + box, user, PASSWORD, null);
    }

    /**
     * Courses are made on the card service's website, which the replacement server lacks; the
     * test marks the set as a course in the server's store.
     */
    private static void makeCourse(int box) throws Exception {
        // Follows the server's private fields api, st, d and boxes down to the stored set.
        // get(box) autoboxes the id to an Integer, so a map with other key types yields null.
        Object store = field(field(TestSupport.server(), "api"), "st");
        Object set = ((Map<?, ?>) field(field(store, "d"), "boxes")).get(box);
        Field course = set.getClass().getDeclaredField("course");
        course.setAccessible(true);
        course.setBoolean(set, true);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones, and setAccessible lets private fields be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
