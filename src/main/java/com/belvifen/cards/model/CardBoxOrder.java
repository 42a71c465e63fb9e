/*
 * Wraps a card box sort key and shows it as a localized label. toString maps each constant key to
 * its own string resource, and any other non-null key falls back to the generic cardbox_order
 * label.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

public class CardBoxOrder {
	public static final String UPDATED = "updated";
	/**
	 * Constant names and key strings differ in places, for example DISCUSSED holds discussion and
	 * FIXED holds fixedOrder, so compare against the constants.
	 */
	public static final String DISCUSSED = "discussion";
	public static final String NEW = "new";
	public static final String FIXED = "fixedOrder";
	public static final String ALPHABET = "alphabet";
	public static final String DIFFICULTY = "difficulty";
	public static final String NEXTTIMEPLAY = "nexttimeplay";
	public static final String LASTTIMEPLAYED = "lasttimeplayed";
    String value = FIXED;
    Context context;

    public CardBoxOrder(String value, Context context) {
        this.value = value;
        this.context = context;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
    	// A null key throws NullPointerException here, because a String switch cannot take null.
    	switch (value) {
		case UPDATED:
			return context.getResources().getString(R.string.cardbox_order_updated);
		case DISCUSSED:
			return context.getResources().getString(R.string.cardbox_order_discussed);
		case NEW:
			return context.getResources().getString(R.string.cardbox_order_new);
		case FIXED:
			return context.getResources().getString(R.string.cardbox_order_fixed);
		case ALPHABET:
			return context.getResources().getString(R.string.cardbox_order_alphabet);
		case DIFFICULTY:
			return context.getResources().getString(R.string.cardbox_order_difficulty);
		case NEXTTIMEPLAY:
			return context.getResources().getString(R.string.cardbox_order_nexttimeplay);
		case LASTTIMEPLAYED:
			return context.getResources().getString(R.string.cardbox_order_lasttimeplayed);
		default:
			return context.getResources().getString(R.string.cardbox_order);
		}
    }
}
