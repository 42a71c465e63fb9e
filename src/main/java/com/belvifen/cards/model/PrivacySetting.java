/*
 * Holds a three-way visibility code and shows it as a localized label by matching its position in
 * values (ALL, FRIENDS, NOBODY) against the privacyThreeOptions string array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class PrivacySetting {
    public static final char ALL = 'A';
    public static final char FRIENDS = 'B';
    public static final char NOBODY = 'N';
    public static final Character values[] = new Character[] { ALL, FRIENDS, NOBODY };
    char value;
    Context context;

    public PrivacySetting(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    public char getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.privacyThreeOptions);
        int index = Arrays.asList(PrivacySetting.values).indexOf(value);
        // A code outside values gives index -1, and the array read throws.
        return values[index];
    }
}
