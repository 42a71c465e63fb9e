package com.belvifen.cards.model;

import java.util.ArrayList;

public class NewsfeedHolder {
    public ArrayList<Entry> newsfeed;

    /**
     * One newsfeed row; message_stripped and date are HTML.
     */
    public static class Entry {
        public String userKey;
        public String message_stripped;
        public String date;
        public String avatarUrl;
    }
}
