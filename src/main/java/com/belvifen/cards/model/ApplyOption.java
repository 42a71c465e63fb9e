/*
 * Holds a one-character yes/no code and shows it as a localized label by matching its position in
 * values (YES, then NO) against the applyOptions string array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class ApplyOption {
    public static final char NO = 'N';
    public static final char YES = 'Y';
    public static final Character values[] = new Character[] { YES, NO };
    char value = YES;
    Context context;

    public ApplyOption(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    /**
     * The char is widened to int, so callers get its character code, not the letter.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] values = context.getResources().getStringArray(R.array.applyOptions);
        int index = Arrays.asList(ApplyOption.values).indexOf(value);
        return values[index];
    }
}
