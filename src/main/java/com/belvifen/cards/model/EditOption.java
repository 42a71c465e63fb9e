/*
 * Holds a one-character code for who may edit cards and shows it as a localized label by matching
 * its position in values (EVERYONE, then CREATOR) against editOptions.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class EditOption {
    public static final char CREATOR = 'L';
    public static final char EVERYONE = 'E';
    public static final Character values[] = new Character[] { EVERYONE, CREATOR };
    char value = EVERYONE;
    Context context;

    public EditOption(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    /**
     * The char is widened to int, so this returns its character code, not the letter.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.editOptions);
        int index = Arrays.asList(EditOption.values).indexOf(value);
        return values[index];
    }
}
