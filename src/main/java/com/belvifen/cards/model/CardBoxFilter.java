/*
 * Wraps a card box filter key and shows it as a localized label. toString maps each constant key
 * to its own string resource, and any other non-null key falls back to the generic cardbox_filter
 * label.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

public class CardBoxFilter {
    public static final String ACTIVE = "active";
	public static final String NOT_ACTIVE = "not_active";
	public static final String PARTIALLY_KNOWN = "partially_known";
	public static final String FAVORITES = "favorites";
	public static final String KNOWN = "known";
	public static final String NOT_KNOWN = "not_known";
	public static final String ALL = "all";
	public static final String NOT_YET_PLAYED = "not_yet_played";
	
    private String value = ALL;
    private Context context;

    public CardBoxFilter(String value, Context context) {
        this.value = value;
        this.context = context;
    }

    /**
     * Returns the raw key rather than the localized label.
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
    	// A switch on a String needs a non-null value; a null key throws NullPointerException
    	// instead of reaching default.
    	switch (value) {
		case ACTIVE:
			return context.getResources().getString(R.string.cardbox_filter_active);
		case FAVORITES:
			return context.getResources().getString(R.string.cardbox_filter_favorite);
		case ALL:
			return context.getResources().getString(R.string.cardbox_filter_all);
		case KNOWN:
			return context.getResources().getString(R.string.cardbox_filter_known);
		case NOT_KNOWN:
			return context.getResources().getString(R.string.cardbox_filter_not_known);
		case PARTIALLY_KNOWN:
			return context.getResources().getString(R.string.cardbox_filter_partially_known);
		case NOT_ACTIVE:
			return context.getResources().getString(R.string.cardbox_filter_not_active);
		case NOT_YET_PLAYED:
			return context.getResources().getString(R.string.cardbox_filter_not_yet_played);
		default:
			return context.getResources().getString(R.string.cardbox_filter);
		}
    }
}
