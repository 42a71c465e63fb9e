/*
 * Wraps a study-mode code from 0 to 6 and shows it by using the code directly as an index into the
 * lernsettings string array, so that array must list its entries in the order of the constants.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

public class StudyMode {
	public StudyMode(int value, Context context) {
        this.value = value;
        this.context = context;
    }
	public static final int SCHEDULE = 0;
	public static final int ALL = 1;
	public static final int FAVORITES = 2;
	public static final int NOT_YET_LEARNED = 3;
	public static final int NOT_KNOWN = 4;
    public static final int PARTIALLY_KNOWN = 5;
    public static final int NOT_KNOWN_IN_LAST_SESSION = 6;
    
	int value = SCHEDULE;
	Context context;
	
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.lernsettings);
        // A code outside the array's range throws ArrayIndexOutOfBoundsException.
        return values[value];
    }
}
