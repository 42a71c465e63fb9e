/*
 * Forwards every sync the framework runs to CardSyncManager.performSync with the adapter's
 * context.
 */
package com.belvifen.cards.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Runs a sync requested for the cards authority on the sync framework's background thread.
 */
public class CardSyncAdapter extends AbstractThreadedSyncAdapter {

    public CardSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // The account, extras, authority, provider and syncResult go unused, so the framework gets
        // no error counts or stats back in syncResult.
        CardSyncManager.getInstance().performSync(getContext());
    }
}
