/*
 * Keeps one static CardSyncAdapter for the whole process and returns its binder on each bind.
 */
package com.belvifen.cards.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the sync framework reach the CardSyncAdapter. One adapter serves every bind.
 */
public class CardSyncService extends Service {

    private static final Object LOCK = new Object();
    private static CardSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // LOCK makes the null check and the creation atomic, so concurrent onCreate calls build
        // only one adapter.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new CardSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
