/*
 * Holds a one-character code for who may add cards and shows it as a localized label by matching
 * its position in values against the addOptions string array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class AddOption {
    public static final char CREATOR = 'N';
    public static final char EVERYONE = 'Y';
    public static final Character values[] = new Character[] { EVERYONE, CREATOR };
    char value = EVERYONE;
    Context context;

    public AddOption(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    public char getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.addOptions);
        // A code not in values gives -1 here, and the array read that follows throws.
        int index = Arrays.asList(AddOption.values).indexOf(value);
        return values[index];
    }
}
