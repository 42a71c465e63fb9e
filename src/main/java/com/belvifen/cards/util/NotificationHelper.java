/*
 * Posts one auto-cancelling notification with expandable text, the default notification sound and
 * an optional tap intent. On Android O and later it creates the given channel and assigns it
 * before notifying; older releases build the same notification without a channel. Every call uses
 * a fresh id, so new notifications are added rather than replacing earlier ones, and a null
 * NotificationManager means nothing is shown.
 */
package com.belvifen.cards.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belvifen.cards.R;

import logging.core.Logger;

public class NotificationHelper {

    /**
     * BigTextStyle shows the full text when expanded, while the content text is the collapsed
     * single line; the group set here from the channel id is replaced by both callers in
     * showNotification.
     */
    private NotificationCompat.Builder buildNotification(Context context, int smallicon, String title, String text, PendingIntent contentIntent, Uri sound, String channelId) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(smallicon);
        mBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle bigstyle = new NotificationCompat.BigTextStyle();
        bigstyle.bigText(text);
        mBuilder.setStyle(bigstyle);
        mBuilder.setContentText(text);

        mBuilder.setGroup(channelId);

        mBuilder.setAutoCancel(true);
        mBuilder.setSound(sound);

        if(contentIntent!=null) {
            mBuilder.setContentIntent(contentIntent);
        }
        return mBuilder;
    }

    public void showNotification(Context context, String channel_id, String channelname, int importance, String title, String text, Intent returnIntent) {

        // The millisecond clock narrowed to int serves both as the notification id and as the
        // PendingIntent request code, so each notification gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite another one's extras.
        int notifyId = (int) System.currentTimeMillis();

        PendingIntent contentIntent = null;

        if(returnIntent!=null) {
            // NEW_TASK lets the activity start from a non-activity context, and SINGLE_TOP reuses
            // the activity if it is already on top.
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  | Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(context, notifyId, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int notification_icon = R.drawable.notification_icon;

        Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = null;

        // Get an instance of the Notification manager
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        /* build notification */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifyManager!=null) {
            Logger.error(NotificationHelper.class.toString(), "WE ARE IN OREO.");

            NotificationChannel channel = new NotificationChannel(channel_id, channelname, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);

            NotificationCompat.Builder mBuilder = buildNotification(context, notification_icon, title, text, contentIntent, notification_sound, channel_id);
            // Assigning the channel id is required on O and later, and the fixed group replaces
            // the per-channel group, so all notifications share one group.
            mBuilder.setChannelId(channel_id);
            mBuilder.setGroup("com.belvifen.cards.GENERIC");

            notification = mBuilder.build();

            // The channel is created before notify, so the notification has a registered channel
            // when it is posted.
            notifyManager.createNotificationChannel(channel);
            Logger.error(NotificationHelper.class.toString(), "NOW WE SHOULD NOTIFY.");
            notifyManager.notify(notifyId, notification);
        }
        else if (notifyManager!=null) {
            /* not using and creating a channel */

            Logger.error(NotificationHelper.class.toString(), "WE ARE NOT IN OREO.");

            NotificationCompat.Builder mBuilder = buildNotification(context, notification_icon, title, text, contentIntent, notification_sound, channel_id);

            // The group is set only on Android N and later in this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mBuilder.setGroup("com.belvifen.cards.GENERIC");
            }

            notification = mBuilder.build();
            notifyManager.notify(notifyId, notification);
        }
    }
}
