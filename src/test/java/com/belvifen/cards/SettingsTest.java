/*
 * Robolectric tests of the settings fragment and of the about, FAQ and feedback entries, all
 * reached through ActivityMain's menu. openSettings puts SettingsFragment into content_frame. The
 * tests then change views in it and check the result in several places: AppPrefs and the saved
 * profile, the test server's profile, the alarms recorded by ShadowAlarmManager, and the local
 * CardDatabase. Changes reach the server in the background, so server-side results are polled with
 * TestSupport.waitUntil. Sync requests are run explicitly with runRequestedSyncByService. Dialogs
 * are answered through AppSteps.answerDialog, which takes the message it expects.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.clickMenu;
import static com.belvifen.cards.AppSteps.createSet;
import static com.belvifen.cards.AppSteps.dialogMessage;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSyncByService;
import static com.belvifen.cards.AppSteps.serverCards;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.fragments.AboutFragment;
import com.belvifen.cards.fragments.FaqFragment;
import com.belvifen.cards.fragments.SettingsFragment;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.util.HtmlUtils;

import app.db.CardDatabase;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, with the reset and delete buttons, the reminder time, about, FAQ and feedback. */
public class SettingsTest extends AppTestCase {

    /**
     * ADDITIONS and ADDITION_KEYS are parallel by index: the value typed into view i is checked on
     * the server under key i. A new addition must be added to both arrays at the same position.
     */
    private static final int[] ADDITIONS = {R.id.firstAddition, R.id.secondAddition, R.id.thirdAddition, R.id.fourthAddition,
            R.id.fifthAddition, R.id.sixthAddition, R.id.seventhAddition, R.id.eighthAddition, R.id.ninthAddition, R.id.tenthAddition};
    private static final String[] ADDITION_KEYS = {"firstAddition", "secondAddition", "thirdAddition", "fourthAddition",
            "fifthAddition", "sixthAddition", "seventhAddition", "eighthAddition", "ninthAddition", "tenthAddition"};

    @Test
    public void eachSettingIsSavedAndSentToTheServer() throws Exception {
        register("set_each");
        ActivityMain main = launchAs(ctx, "set_each");
        View v = openSettings(main).getView();

        type(v, R.id.questionsPerDay, "25");
        type(v, R.id.newQuestionsPerDay, "7");
        for (int i = 0; i < ADDITIONS.length; i++) {
            // The ten fields get 2 to 11; for i = 9 the value is 2 + 9 = 11, which is the
            // tenthAddition the checks below expect.
            type(v, ADDITIONS[i], String.valueOf(2 + i));
        }
        type(v, R.id.deactivateCardFromLevel, "6");
        // Each click toggles a check box. The checks below expect these five to be true
        // afterwards, so they start unchecked.
        v.findViewById(R.id.settingsDowngradeOneLevelInput).performClick();
        v.findViewById(R.id.settingsIncreaseStudyLevelAlwaysInput).performClick();
        v.findViewById(R.id.settingsHidePartiallyKnownButtonInput).performClick();
        v.findViewById(R.id.setting_hideInRanking).performClick();
        v.findViewById(R.id.setting_enableGoogleAnalytics).performClick();
        // Spinner positions 2, 1 and 0 are expected to map to the codes "N", "B" and "A" below.
        select(v, R.id.privacyLearningSpinner, 2);
        select(v, R.id.privacyProfileSpinner, 1);
        select(v, R.id.privacyMailSpinner, 0);
        type(v, R.id.settingsFontSize, "20");
        v.findViewById(R.id.settingsEnforceFontSize).performClick();
        // The check for showAnswerInput below expects false after this click, so that box starts
        // checked. The Wi-Fi sync box ends checked.
        v.findViewById(R.id.settingsShowAnswerInput).performClick();
        v.findViewById(R.id.setting_wifisync).performClick();

        // Waits until several values from the changes have reached the server, including the last
        // spinner and the analytics box. Only then is one profile read for all the checks.
        TestSupport.waitUntil("the settings on the server", () -> {
            JsonObject p = ask("GET", "getprofile", "set_each", null);
            return p.get("privacyMail").getAsString().equals("A") && p.get("privacyProfile").getAsString().equals("B")
                    && p.get("privacyLearning").getAsString().equals("N") && p.get("tenthAddition").getAsInt() == 11
                    && p.get("questionsPerDay").getAsInt() == 25 && p.get("enableGoogleAnalytics").getAsBoolean();
        });
        JsonObject server = ask("GET", "getprofile", "set_each", null);
        UserProfile local = AppPrefs.getSavedProfile(ctx);
        assertEquals(7, server.get("newQuestionsPerDay").getAsInt());
        assertEquals(7, local.newQuestionsPerDay);
        assertEquals(25, local.questionsPerDay);
        for (int i = 0; i < ADDITIONS.length; i++) {
            assertEquals(ADDITION_KEYS[i], 2 + i, server.get(ADDITION_KEYS[i]).getAsInt());
        }
        assertEquals(11, local.tenthAddition);
        assertEquals(6, server.get("deactivateCardFromLevel").getAsInt());
        for (String key : new String[]{"downgradeOneLevel", "increaseStudyLevelAlways", "hidePartiallyButton",
                "hidePartiallyButtonConfigured", "hideInRanking", "enableGoogleAnalytics"}) {
            assertTrue(key, server.get(key).getAsBoolean());
        }
        assertTrue(local.downgradeOneLevel && local.increaseStudyLevelAlways && local.hidePartiallyButton && local.hideInRanking);
        assertEquals("N", local.privacyLearning);
        assertEquals("B", local.privacyProfile);
        assertEquals("A", local.privacyMail);
        assertEquals("20", AppPrefs.getFontSize(ctx));
        assertTrue(AppPrefs.isFontSizeEnforced(ctx));
        // With the size 20 enforced, the card HTML carries the CSS rule that forces it.
        assertTrue(HtmlUtils.buildCardHtml("<p>card</p>", ctx).contains("font-size: 20 !important;"));
        assertFalse(AppPrefs.shouldShowAnswerInput(ctx));
        assertTrue(AppPrefs.isSyncWifiOnly(ctx));
    }

    @Test
    public void theReminderIsScheduledAtTheChosenTimeAndCancelled() throws Exception {
        register("set_remind");
        ActivityMain main = launchAs(ctx, "set_remind");
        View v = openSettings(main).getView();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ComponentName receiver = new ComponentName(ctx, LearningReminderReceiver.class);
        // The button that sets the time stays disabled until the reminder box is checked.
        assertFalse(v.findViewById(R.id.learningReminderSetButton).isEnabled());

        // Checking the box schedules one alarm and enables the reminder receiver component.
        v.findViewById(R.id.studyReminderCheckBox).performClick();
        assertTrue(v.findViewById(R.id.learningReminderSetButton).isEnabled());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(receiver));

        v.findViewById(R.id.learningReminderSetButton).performClick();
        // Idling the looper lets the TimePickerDialog show, so it becomes the latest dialog.
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("00:00", text(v, R.id.learningReminderChosenTime));
        assertEquals("00:00", AppPrefs.getStringPref(ctx, "reminderTime", "--"));
        // Choosing a time leaves one alarm, so the new time replaces the first alarm rather than
        // adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // a time already past today rings first tomorrow
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm repeats each day and wakes the device at a wall-clock time.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm's PendingIntent targets LearningReminderReceiver.
        assertEquals(receiver, Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent());

        // Unchecking clears the time, cancels the alarm and disables the receiver. The pref check
        // passes whether the key was removed or set to "--", since "--" is also the default passed
        // in.
        v.findViewById(R.id.studyReminderCheckBox).performClick();
        assertEquals("--", text(v, R.id.learningReminderChosenTime));
        assertEquals("--", AppPrefs.getStringPref(ctx, "reminderTime", "--"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void resetSyncReloadsTheDataAndResetStatisticsClearsTheLevels() throws Exception {
        register("set_reset");
        String box = createSet("set_reset", "Reset set", "Q reset");
        String card = serverCards("set_reset", "question").get("Q reset").get("cardNbr").getAsString();
        // Records one answer marked known for the card. The timestamp is given in seconds:
        // milliseconds divided by 1000.
        ask("PUT", "changesbothsides", "set_reset", "{\"statistics\":[{\"cardNbr\":\"" + card
                + "\",\"known\":1,\"dateTimeOfQuery\":\"" + (System.currentTimeMillis() / 1000) + "\"}]}");
        ActivityMain main = launchAs(ctx, "set_reset");
        // After the sync, the local card holds knownInPlannedRow 1, the level that the reset must
        // bring back.
        runRequestedSyncByService(ctx);
        CardDatabase db = CardDatabase.getInstance(ctx);
        assertEquals(1, db.getCard(card).knownInPlannedRow);
        View v = openSettings(main).getView();

        // Resetting the sync empties the local boxes and sets lastSuccessfulSync to 0 at once,
        // before its dialog is answered.
        v.findViewById(R.id.btnResetSync).performClick();
        assertEquals(0, db.getAllBoxes(false).size());
        assertEquals(0, AppPrefs.getLongValue(ctx, "lastSuccessfulSync"));
        answerDialog(ctx.getString(R.string.sync_is_resetted), DialogInterface.BUTTON_POSITIVE);
        // The new sync reloads the set and the card's level from the server, so both values return
        // as before.
        runRequestedSyncByService(ctx);
        assertEquals("Reset set", db.getBox(box).cardBoxName);
        assertEquals(1, db.getCard(card).knownInPlannedRow);

        // v is read again from the fragment now in content_frame.
        v = openSettings(main).getView();
        v.findViewById(R.id.btnResetStats).performClick();
        // The first confirm dialog is declined and the button is pressed again. Only after the
        // second, accepted, dialog does the test wait for stats_deleted.
        answerDialog(ctx.getString(R.string.really_reset_stats), DialogInterface.BUTTON_NEGATIVE);
        v.findViewById(R.id.btnResetStats).performClick();
        answerDialog(ctx.getString(R.string.really_reset_stats), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("the answer to resetstats", () -> ctx.getString(R.string.stats_deleted).equals(dialogMessage()));
        assertEquals(0, serverCards("set_reset", "question").get("Q reset").get("knownInPlannedRow").getAsInt());
        // After the reset, the app marks that its data needs a refresh.
        assertTrue(AppPrefs.needsRefresh(ctx));
        // back on the overview, the pending refresh starts a sync
        clickMenu(main, R.string.menu_home);
        runRequestedSyncByService(ctx);
        // The sync brings the server's level 0 down to the local card and clears the refresh mark.
        assertEquals(0, db.getCard(card).knownInPlannedRow);
        assertFalse(AppPrefs.needsRefresh(ctx));
    }

    @Test
    public void theAccountIsDeletedOnlyAfterYes() throws Exception {
        register("set_delete");
        createSet("set_delete", "Delete set", "Q delete");
        ActivityMain main = launchAs(ctx, "set_delete");
        runRequestedSyncByService(ctx);
        View v = openSettings(main).getView();

        v.findViewById(R.id.btnDeleteAccount).performClick();
        answerDialog(ctx.getString(R.string.really_delete_account), DialogInterface.BUTTON_NEGATIVE);
        // TestSupport.call's answer begins with the HTTP status, so "200" shows the account still
        // exists after "no".
        assertTrue(TestSupport.call("GET", "getprofile", "set_delete", PASSWORD, null).startsWith("200"));
        assertFalse(main.isFinishing());

        v.findViewById(R.id.btnDeleteAccount).performClick();
        answerDialog(ctx.getString(R.string.really_delete_account), DialogInterface.BUTTON_POSITIVE);
        // Deleting the account ends in a logout that finishes the main activity.
        TestSupport.waitUntil("the logout", main::isFinishing);
        // After deletion, the old login gets 401.
        assertTrue(TestSupport.call("GET", "getprofile", "set_delete", PASSWORD, null).startsWith("401"));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK set; the bitwise test checks
        // that single flag.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The stored login, profile and local sets are all cleared.
        assertEquals("", AppPrefs.getLogin(ctx));
        assertEquals(null, AppPrefs.getSavedProfile(ctx));
        assertEquals(0, CardDatabase.getInstance(ctx).getAllBoxes(false).size());
    }

    @Test
    public void aboutFaqAndFeedbackMail() throws Exception {
        register("set_about");
        ActivityMain main = launchAs(ctx, "set_about");

        clickMenu(main, R.string.menu_about);
        // Each menu entry replaces the fragment in content_frame, which the test then reads.
        Fragment about = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(about instanceof AboutFragment);
        assertTrue(loadedHtml(about).contains("Legal notice"));

        clickMenu(main, R.string.menu_faq);
        Fragment faq = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(faq instanceof FaqFragment);
        assertTrue(loadedHtml(faq).contains("How does the study plan work?"));

        clickMenu(main, R.string.menu_feedback);
        // Feedback leaves the app: it starts an ACTION_SENDTO mail intent whose body names the
        // user.
        Intent mail = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Feedback on Belvifen Cards v1.7.5.6 Build 1487", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User name: set_about"));
    }

    /**
     * Opens settings from the menu and asserts that content_frame holds a SettingsFragment. The
     * failure message is the fragment's string form, and String.valueOf also handles null.
     */
    static Fragment openSettings(ActivityMain main) {
        clickMenu(main, R.string.menu_settings);
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(f), f instanceof SettingsFragment);
        return f;
    }

    private static String loadedHtml(Fragment f) {
        WebView web = (WebView) f.getView().findViewById(R.id.textViewAbout);
        // Returns the HTML last handed to loadDataWithBaseURL on the fragment's WebView.
        return Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        // Runs the work posted on the main looper by the selection before the next step.
        ShadowLooper.idleMainLooper();
    }
}
