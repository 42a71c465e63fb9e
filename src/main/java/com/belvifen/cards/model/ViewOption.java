/*
 * Pairs one of the chars F, M or E with a Context, so that toString gives that char's localized
 * label from the viewOptions string array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class ViewOption {
    public static final char FRIENDS = 'F';
    public static final char MEMBERS = 'M';
    public static final char EVERYONE = 'E';
    public static final Character values[] = new Character[] { FRIENDS, MEMBERS, EVERYONE };
    char value = EVERYONE;
    Context context;

    public ViewOption(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    /**
     * Returns the char widened to int, so EVERYONE comes back as 69.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.viewOptions);
        // The position in values picks the label, so the resource array must list labels in the
        // order FRIENDS, MEMBERS, EVERYONE.
        int index = Arrays.asList(ViewOption.values).indexOf(value);
        return values[index];
    }
}
