/*
 * Checks how the app starts, using the test context ctx from AppTestCase. The launcher intent
 * resolves to ActivityLogin, which shows its form. When a login for a user registered on the test
 * server is stored in AppPrefs, the login screen starts ActivityMain and finishes itself. The main
 * screen then shows the overview fragment once the user's profile has been loaded.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.fragments.OverviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The program's start: the launcher is the login screen; a stored login goes on to the home overview. */
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        // The launcher intent comes from the package manager, so this checks the manifest's
        // launcher entry rather than the login class chosen by the test.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(ActivityLogin.class.getName(), launch.getComponent().getClassName());

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();

        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void storedLoginOpensTheHomeOverview() throws Exception {
        // The user is registered on the server first, so that the saved credentials match an
        // existing account when the login screen uses them.
        AppSteps.register("starter");
        AppPrefs.saveLogin(ctx, "starter", AppSteps.PASSWORD);

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // TestSupport.next skips any other intents the login screen started, such as the intro,
        // and builds ActivityMain from the matching one.
        ActivityMain main = TestSupport.next(login, ActivityMain.class);

        assertTrue(login.isFinishing());
        // The profile is saved only after the server answers, so the main looper is run until it
        // appears before the fragment and the user name are checked.
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof OverviewFragment);
        assertEquals("starter", AppPrefs.getSavedProfile(ctx).userName);
    }
}
