/*
 * Tests the app's first start and sign-in paths against the test server: intro, log in with right
 * and wrong password, registering, the demo account, the Google and forgot-password links, a
 * refused stored login and logout. Activities are built with Robolectric, and the tests check the
 * activity started next, dialogs shown, AppPrefs values, the local CardDatabase and the sync
 * accounts held by AccountManager. Network replies arrive later, so each test polls with
 * TestSupport.waitUntil before checking what the reply should have changed.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.awaitDialog;
import static com.belvifen.cards.AppSteps.clickMenu;
import static com.belvifen.cards.AppSteps.loginScreen;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.registerWithSet;
import static com.belvifen.cards.AppSteps.runSync;
import static com.belvifen.cards.AppSteps.submitLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.db.CardDatabase;

import com.belvifen.cards.activity.ActivityIntro;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityRegister;
import com.belvifen.cards.core.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The first start: intro, log in, register, demo account, Google and forgot-password links, 401 re-login, logout. */
public class FirstStartTest extends AppTestCase {

    @Test
    public void firstStartShowsTheIntroOnceThenTheLoginOpensHome() throws Exception {
        // The account exists on the server first, so the later login succeeds.
        register("fs_first");
        ActivityLogin first = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The first login screen of a fresh install starts the intro instead of showing the form
        // right away.
        TestSupport.waitUntil("the intro", () -> Shadows.shadowOf(first).peekNextStartedActivity() != null);
        ActivityIntro intro = TestSupport.next(first, ActivityIntro.class);
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());

        // A second login screen must not show the intro again; the check below that only
        // ActivityMain was started confirms it.
        ActivityLogin second = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        submitLogin(second, "fs_first", PASSWORD);
        TestSupport.waitUntil("the home screen", () -> Shadows.shadowOf(second).peekNextStartedActivity() != null);

        assertEquals(ActivityMain.class.getName(), Shadows.shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the started intent, so null here means exactly one
        // activity was started.
        assertNull(Shadows.shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
        assertEquals("fs_first", AppPrefs.getSavedProfile(ctx).userName);
        // A successful login also leaves the reminder time pref at "10:00".
        assertEquals("10:00", AppPrefs.getStringPref(ctx, "reminderTime", null));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheFormStays() throws Exception {
        register("fs_wrong");
        ActivityLogin login = loginScreen();

        submitLogin(login, "fs_wrong", "nope");
        // The failure is shown in a dialog; the form stays and nothing is stored.
        awaitDialog(ctx.getString(R.string.login_failed));

        assertFalse(login.isFinishing());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        // The wrong password is not kept: the stored password stays empty and no profile is saved.
        assertEquals("", AppPrefs.getPassword(ctx));
        assertNull(AppPrefs.getSavedProfile(ctx));
    }

    @Test
    public void registeringCreatesTheAccountAndATakenNameIsRefused() throws Exception {
        ActivityLogin login = loginScreen();
        login.findViewById(R.id.btnReg).performClick();
        ActivityRegister reg = TestSupport.next(login, ActivityRegister.class);

        ((EditText) reg.findViewById(R.id.txtLogin)).setText("fs_reg");
        ((EditText) reg.findViewById(R.id.txtEMail)).setText("fs_reg@example.com");
        ((EditText) reg.findViewById(R.id.txtPassword)).setText("pw12");
        reg.findViewById(R.id.btnReg).performClick();
        awaitDialog(ctx.getString(R.string.welcome_to_belvifen));
        // Accepting the welcome dialog is what leads on to the main screen.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        TestSupport.waitUntil("the main screen", reg::isFinishing);
        assertEquals(ActivityMain.class.getName(), Shadows.shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        assertEquals("fs_reg", AppPrefs.getSavedProfile(ctx).userName);
        // A direct GET with the new name and password answers with a status line starting "200 ",
        // so the server holds the new account.
        assertTrue(TestSupport.call("GET", "getprofile", "fs_reg", "pw12", null).startsWith("200 "));

        ActivityRegister again = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        ((EditText) again.findViewById(R.id.txtLogin)).setText("fs_reg");
        ((EditText) again.findViewById(R.id.txtEMail)).setText("other@example.com");
        ((EditText) again.findViewById(R.id.txtPassword)).setText("pw34");
        again.findViewById(R.id.btnReg).performClick();
        // A second registration with the same name but another e-mail is refused, and the screen
        // stays open.
        awaitDialog("This user name is already taken.");
        assertFalse(again.isFinishing());
    }

    @Test
    public void theDemoAccountIsCreatedAndLoggedIn() throws Exception {
        ActivityLogin login = loginScreen();

        login.findViewById(R.id.btnRegDemo).performClick();
        TestSupport.waitUntil("the home screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(ActivityMain.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPrefs.getBooleanValue(ctx, "is_demo_account"));
        // The demo account's login name is made by the app and starts with "demo"; the saved
        // profile has the same name.
        assertTrue(AppPrefs.getLogin(ctx).startsWith("demo"));
        assertEquals(AppPrefs.getLogin(ctx), AppPrefs.getSavedProfile(ctx).userName);
    }

    @Test
    public void googleSignInAndForgotPasswordLeaveTheApp() throws Exception {
        ActivityLogin login = loginScreen();
        ShadowActivity shadow = Shadows.shadowOf(login);
        // as on a device, a screen that the manifest doesn't declare can't be started
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        login.findViewById(R.id.google_sign_in_button).performClick();
        // The sign-in request is started for a result with request code 9000.
        assertEquals(9000, shadow.getNextStartedActivityForResult().requestCode);
        // Checking is turned off again before the result is delivered, so the rest of the test
        // runs as usual.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // A cancelled sign-in must store no token and start no screen, leaving the login form
        // shown.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());

        assertNull(AppPrefs.getGoogleIdToken(ctx));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());

        login.findViewById(R.id.txtForgot).performClick();
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The forgot-password link opens a view intent on the URL from the forgot_password_url
        // string.
        assertEquals(ctx.getString(R.string.forgot_password_url), browser.getDataString());
    }

    @Test
    public void aRefusedStoredLoginAsksAgainInTheLoginDialog() throws Exception {
        register("fs_relogin");
        // The stored password differs from the registered one, so the main screen's first request
        // is refused and the app asks again.
        AppPrefs.saveLogin(ctx, "fs_relogin", "changed");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // The dialog is a fragment tagged "auth"; the wait ends once it is added.
        TestSupport.waitUntil("the login dialog", () -> main.getFragmentManager().findFragmentByTag("auth") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("auth")).getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("fs_relogin");
        ((EditText) dialog.findViewById(R.id.password)).setText(PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The profile is saved only after the dialog's new login is accepted.
        TestSupport.waitUntil("the profile", () -> AppPrefs.getSavedProfile(ctx) != null);
        assertEquals("fs_relogin", AppPrefs.getSavedProfile(ctx).userName);
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithTheLocalDataGone() throws Exception {
        registerWithSet("fs_logout");
        ActivityMain main = mainAs(ctx, "fs_logout").get();
        runSync(ctx);
        // The wait for one local box makes sure there is local data for the logout to remove.
        TestSupport.waitUntil("the synced card set", () -> CardDatabase.getInstance(ctx).getAllBoxes(false).size() == 1);

        clickMenu(main, R.string.menu_logout);
        // Logout asks for confirmation; the positive button carries it out.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(main.isFinishing());
        assertNull(AppPrefs.getSavedProfile(ctx));
        assertEquals("", AppPrefs.getLogin(ctx));
        assertTrue(CardDatabase.getInstance(ctx).getAllBoxes(false).isEmpty());
        // The app's sync account type must have no accounts left, so the next user starts without
        // the old account.
        assertEquals(0, AccountManager.get(ctx).getAccountsByType("com.belvifen.cards.sync").length);
        ActivityLogin login = TestSupport.next(main, ActivityLogin.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
    }
}
