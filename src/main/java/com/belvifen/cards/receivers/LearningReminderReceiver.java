package com.belvifen.cards.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.ScoreCalculator;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.NotificationHelper;

import app.db.CardDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import logging.core.Logger;

/**
 * Runs from the daily alarm (AppPrefs.setReminderTime), posts the daily study reminder and then at
 * most one study-target notification per card set per day, only for sets with a target date.
 */
public class LearningReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_RECEIVER_REPLACE_PENDING);
        }

        NotificationHelper notificationHelper = new NotificationHelper();

        // the daily reminder the user set up in the settings; a tap opens the start screen
        notificationHelper.showNotification(context, "10001", context.getString(R.string.learningReminderNormal),
                4, context.getString(R.string.learningReminderNormal), context.getString(R.string.studyNow),
                new Intent(context, ActivityLogin.class));

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // get all card sets (not deleted; with the step counts), each with its target date
        ArrayList<CardBox> cardSets = CardDatabase.getInstance(context).getAllBoxesSmall(null);
        for (CardBox cardSet : cardSets) {
            cardSet.targetDate = CardDatabase.getInstance(context).getBox(cardSet.cardBoxNbr).targetDate;
            // A targetDate of 0 means the set has no target, so it never gets a reminder.
            if (cardSet.targetDate == 0) {
                continue;
            }

            // skip if the reminder for this card set was already shown for this day
            int todayNum = today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR);
            // The stored value is the day number of the last reminder for this set. A set with no
            // stored value compares against 0.
            if (todayNum <= AppPrefs.getIntPref(context, "lastShownStudyTargetReminder_" + cardSet.cardBoxNbr, 0)) {
                continue;
            }

            // compute the statistics
            String boxName = HtmlUtils.toSpanned(cardSet.cardBoxName).toString();
            // The total includes stepZero and stepNotLearned, so unlearned cards lower the learned
            // percentage.
            int totalCount = cardSet.stepZero + cardSet.stepNotLearned + cardSet.stepOne + cardSet.stepTwo +
                    cardSet.stepThree + cardSet.stepFour + cardSet.stepFive;

            double learned = ScoreCalculator.computePercentage(cardSet.stepFive, cardSet.stepFour, cardSet.stepThree,
                    cardSet.stepTwo, cardSet.stepOne, totalCount);
            int learnedPercent = (int) Math.round(learned);

            // targetDate is a unix timestamp in seconds; days are counted between calendar days, so
            // the target day itself counts as 0 days left and gets no reminder.
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(cardSet.targetDate * 1000L);
            target.set(Calendar.HOUR_OF_DAY, 0);
            target.set(Calendar.MINUTE, 0);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            int daysLeft = (int) Math.round((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
            Logger.log("*** Days left for " + cardSet.cardBoxName + ": " + daysLeft);
            // Only future targets notify. Zero or negative days send nothing.
            if (daysLeft > 0) {
                // Reminds on every multiple of 7 plus 3 and 1 days left. For example, 28, 21, 14,
                // 7, 3 and 1 notify, while 10 or 5 do not.
                if (daysLeft % 7 != 0 && daysLeft != 3 && daysLeft != 1) {
                    continue;
                }

                String title = context.getResources().getQuantityString(R.plurals.daysLeftFor, daysLeft, daysLeft, boxName);

                // new cards per day that are needed to have studied all new cards by the target date
                long newCards = CardDatabase.getInstance(context).countNewCardsToday(false, null, cardSet.cardBoxNbr, "");
                int amountNewCards = (int) Math.ceil((double) newCards / daysLeft);
                int newNum = amountNewCards;
                String hint = context.getString(R.string.studyNow);
                // The recommendation is shown only when it is positive and below the not-learned
                // count. Otherwise the generic study hint stays.
                if (newNum > 0 && newNum < cardSet.stepNotLearned) {
                    hint = String.format(context.getString(R.string.numOfNewCardsRecommendation), amountNewCards);
                }

                // info intent
                Intent activityIntent = new Intent(context, ActivityStudyConfig.class);
                activityIntent.putExtra("cardBox", cardSet.cardBoxNbr);

                String message = String.format(context.getString(R.string.cardsetBasicStats),
                        learnedPercent + "%", cardSet.stepZero, cardSet.stepNotLearned) + " " + hint;

                notificationHelper.showNotification(context, "10001", context.getString(R.string.learningReminderNormal),
                        4, title, message, activityIntent);

                // Only sets that actually got a notification are marked for today.
                AppPrefs.putIntPref(context, "lastShownStudyTargetReminder_" + cardSet.cardBoxNbr, todayNum);
            }
        }
    }


    /**
     * Enables the receiver component, then sets an inexact daily alarm around the stored reminder
     * time (10:00 when none is stored), from tomorrow when that time has passed today.
     */
    public static void scheduleDailyReminder(Context context) {
        // enable the receiver
        ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );

        String[] reminderTime = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("reminderTime", "10:00").split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(reminderTime[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(reminderTime[1]));
        calendar.set(Calendar.SECOND, 0);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, LearningReminderReceiver.class);
        // Request code 0 and the same explicit intent as in cancelReminder, so cancelling matches
        // this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        );
    }

    /**
     * Always cancels first, which also disables the receiver. Scheduling re-enables it only when
     * the setting is on.
     */
    public static void updateReminder(Context context) {
        String reminderTime = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("reminderTime", "--");
        boolean enabled = !reminderTime.equals("--") && !reminderTime.equals("");

        cancelReminder(context);

        if (enabled) {
            scheduleDailyReminder(context);
        }
    }

    public static void cancelReminder(Context context) {
        Intent intent = new Intent(context, LearningReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Disable the receiver
        ComponentName receiver = new ComponentName(context, LearningReminderReceiver.class);
        PackageManager pm = context.getPackageManager();
        // While disabled, the receiver gets no broadcasts, including a pending alarm.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }
}
