/*
 * Drives the university screens under Robolectric against a test account. One test picks a
 * university from the chooser that ActivityMain opens, then checks the stored preferences and the
 * server profile. The other signs in with a demo account and opens a university's card sets. Both
 * reach the chooser through chooser(), which waits for the list's adapter, because the list may
 * still have no adapter when the activity has just started.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.belvifen.cards.activity.ActivityChooseUni;
import com.belvifen.cards.activity.ActivityListCardsetsOfUni;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** University: choosing one, and listing its sets, with the screens as ActivityMain opens them. */
public class UniversityTest extends AppTestCase {

    @Test
    public void chooseAUniversity() throws Exception {
        register("student1");
        ActivityMain main = mainAs(ctx, "student1").get();
        ActivityChooseUni choose = chooser(main);
        ListView unis = choose.findViewById(R.id.list_of_unis);
        // Each row's label joins the university name and its card count in parentheses; row 1 is
        // the university chosen later in this test.
        assertEquals("University of Examplestadt (5 Lernkarten)", text(unis.getAdapter().getView(1, null, unis), R.id.uni_name));

        // Row 2 has no card set yet, so the app shows only a toast and opens no confirmation
        // dialog.
        Shadows.shadowOf(unis).performItemClick(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Für die von Dir gewählte Uni besteht bisher noch kein Kartensatz."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Shadows.shadowOf(unis).performItemClick(1);
        // Row 1 first asks for confirmation; the positive button confirms the choice.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The chooser does not finish at once after the confirmation, so the checks below wait for
        // it before reading the preferences.
        TestSupport.waitUntil("the choice", choose::isFinishing);
        // The choice is kept locally as id and uuid, marks the data for a refresh, and reaches the
        // server, whose profile names the university.
        assertEquals(1, (int) AppPrefs.getIntPref(ctx, "uni_id", 0));
        assertEquals("uni-examplestadt", AppPrefs.getStringPref(ctx, "uni_uuid", "demo"));
        assertTrue(AppPrefs.needsRefresh(ctx));
        assertTrue(TestSupport.call("GET", "getprofile", "student1", PASSWORD, null).contains("\"ssoUniName\":\"University of Examplestadt\""));
    }

    @Test
    public void demoAccountListsAUniversitysSets() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The demo button creates an account; login finishes once signed in, and the next activity
        // it started is the home screen.
        login.findViewById(R.id.btnRegDemo).performClick();
        TestSupport.waitUntil("the home screen", () -> login.isFinishing());
        ActivityMain main = TestSupport.next(login, ActivityMain.class);

        ActivityChooseUni choose = chooser(main);
        // For the demo account, row 1 leads straight to the university's card-set list, with no
        // confirmation dialog answered.
        Shadows.shadowOf((ListView) choose.findViewById(R.id.list_of_unis)).performItemClick(1);

        ActivityListCardsetsOfUni sets = TestSupport.next(choose, ActivityListCardsetsOfUni.class);
        ListView list = sets.findViewById(R.id.list_of_cardboxes);
        // Three rows; rows 1 and 2 carry the two set titles checked below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Anatomy basics", text(list.getAdapter().getView(1, null, list), R.id.fragment_cardbox_title));
        assertEquals("Statistics 1", text(list.getAdapter().getView(2, null, list), R.id.fragment_cardbox_title));
    }

    /** The university chooser as ActivityMain opens it for its menu entry. */
    private static ActivityChooseUni chooser(ActivityMain main) throws Exception {
        // Triggers the same position change as the menu entry, and TestSupport.next picks up the
        // activity this starts.
        main.onPositionChanged(R.string.menu_university);
        ActivityChooseUni choose = TestSupport.next(main, ActivityChooseUni.class);
        ListView unis = choose.findViewById(R.id.list_of_unis);
        TestSupport.waitUntil("the universities", () -> unis.getAdapter() != null);
        return choose;
    }
}
