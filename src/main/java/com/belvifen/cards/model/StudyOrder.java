/*
 * Wraps a study-order code from 0 to 6 and shows it by using the code directly as an index into
 * the lernorder string array, so that array must list its entries in the order of the constants.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

public class StudyOrder {

	public StudyOrder(int value, Context context) {
        this.value = value;
        this.context = context;
    }
	public static final int FIXED = 0;
	public static final int RANDOM = 1;
	public static final int LOWEST_STUDYLEVEL = 2;
	public static final int MOST_DIFFICULT = 3;
	public static final int LEAST_PLAYED = 4;
	public static final int DUE_DATE = 5;
	public static final int CATEGORIES = 6;
	
	int value = FIXED;
	Context context;
	
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.lernorder);
        // A code outside the array's range throws ArrayIndexOutOfBoundsException.
        return values[value];
    }
}
