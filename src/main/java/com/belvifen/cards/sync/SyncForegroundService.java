/*
 * Runs card syncs as a foreground service: each start command shows the sync notification, counts
 * one more active sync and runs CardSyncManager.performSync on its own new thread. The counter and
 * the latest start id are shared under syncLock, and the service stops itself when the counter
 * returns to zero.
 */
package com.belvifen.cards.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.belvifen.cards.R;

public class SyncForegroundService extends Service {
    private final Object syncLock = new Object();
    /**
     * Syncs started but not yet finished; read and written only under syncLock, together with
     * lastStartId.
     */
    private int activeSyncs;
    private int lastStartId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, createNotification());
        synchronized (syncLock) {
            activeSyncs++;
            lastStartId = startId;
        }
        new Thread(this::runSyncTask).start();
        return START_STICKY;
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, "sync_channel")
                .setContentTitle("Synchronisation läuft...")
                .setContentText("Die App synchronisiert Daten mit dem Server.")
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void runSyncTask() {
         performSync();
    }

    private void performSync() {
        SyncWorker.sendMessage(this.getApplicationContext(), "We are syncing...");
        CardSyncManager.getInstance().performSync(this);
        // Stops the service once the last running sync returns on its worker thread.
        synchronized (syncLock) {
            if (--activeSyncs == 0) {
                // stopSelf with a start id is ignored if a newer start id has since been
                // delivered, so a start that arrives after this one keeps the service running.
                stopSelf(lastStartId);
            }
        }
    }
}
