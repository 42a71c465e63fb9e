package com.belvifen.cards.sync;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for the statistics content provider; its authority differs from the cards one and must
 * match its own provider's registration.
 */
public class StatisticsContract {
    // The authority for the sync adapter's content provider
    public static final String CONTENT_AUTHORITY = "com.belvifen.cards.sync.statistics";
    // The base URI of the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private StatisticsContract() {
    }

    /* Inner class that defines the statistics table contents */
    public static class Entry implements BaseColumns {
        // MIME types for a single statistic and for the statistics list
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvifen.statistic";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvifen.statistics";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("statistics").build();
    }
}
