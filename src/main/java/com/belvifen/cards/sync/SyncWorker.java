/*
 * Runs a card sync as a WorkManager job and provides static helpers that report sync progress to
 * the app's own screens. doWork sends a status message and then calls CardSyncManager.performSync
 * with the application context, the same two steps the foreground service takes. Every helper
 * broadcasts a local Intent with action SYNC_PROGRESS carrying exactly one extra, so a receiver
 * tells the kind of update by which extra key is present.
 */
package com.belvifen.cards.sync;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        startSync(this.getApplicationContext());

        return Result.success(); // Indicate success
    }

    private void startSync(Context context) {
        sendMessage(this.getApplicationContext(), "We are syncing...");
        CardSyncManager.getInstance().performSync(context);
    }

    // Send alert message
    public static void sendAlertMessage(Context context, String message) {
        // LocalBroadcastManager delivers only inside this app's process, so only receivers
        // registered through it for SYNC_PROGRESS see these updates.
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("alert_message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Indeterminate progress bar
    public static void sendProgressIndeterminate(Context context, boolean indeterminate) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("progress_bar_indeterminate", indeterminate);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    // Show/hide progress bar
    public static void sendShowProgressBar(Context context, boolean show) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("show_progress_bar", show);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Update progress bar max value
    public static void sendProgressMax(Context context, int max) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("progress_max", max);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Update progress bar
    public static void sendProgressNum(Context context, int progress) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("progress_num", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Update message
    public static void sendMessage(Context context, String message) {
        Intent intent = new Intent("SYNC_PROGRESS");
        // Called at the start of each sync by this worker and by SyncForegroundService to show the
        // starting status text.
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Show/hide message
    public static void sendShowMessage(Context context, boolean show) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("show_message", show);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Show toast message
    public static void sendToastMessage(Context context, String toastMessage) {
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("toast_message", toastMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isSyncNeeded(Context context) {
        // dummy return
        return false;
    }
}
