package com.belvifen.cards;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Fills a gap of the host: Robolectric's ContentResolver has no sync service behind
 * isSyncPending, which SyncHelper asks before it requests a sync. Requested syncs are recorded by
 * Robolectric and run by the tests through the app's sync adapter, so none is ever pending.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
