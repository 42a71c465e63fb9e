package com.belvifen.cards.sync;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for the cards content provider; the authority must match the one the provider is
 * registered under.
 */
public class CardsContract {
    // The authority for the sync adapter's content provider
    public static final String CONTENT_AUTHORITY = "com.belvifen.cards.sync.cards";
    // The base URI of the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private CardsContract() {
    }

    /* Inner class that defines the cards table contents */
    public static class Entry implements BaseColumns {
        // MIME types for a single card and for the card list
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvifen.card";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvifen.cards";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("cards").build();
    }
}
