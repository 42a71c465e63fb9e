/*
 * Wraps a text-to-speech locale code such as de_DE and shows it as a localized language name.
 * toString finds the code's position in values and returns the entry at that same position in
 * cardbox_tts_languages, so the two arrays must share one order. A code not in values gives index
 * -1, and the resulting ArrayIndexOutOfBoundsException is caught so an empty string is returned.
 * The same happens when the resource array is shorter than values.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.belvifen.cards.R;

import java.util.Arrays;

public class TtsLanguage {
	
    /**
     * The empty code sits at index 0 of values, so it maps to the first label in the resource
     * array.
     */
    public static final String NONE = "";
    public static final String BOSNIAN = "bs_BA";
    public static final String CHINESE = "zh_CN";
    public static final String CROATIAN = "hr_HR";
	public static final String DUTCH = "nl_NL";
    public static final String ENGLISH_UK = "en_GB";
	public static final String ENGLISH_USA = "en_US";
    public static final String FRENCH = "fr_FR";
    public static final String GERMAN = "de_DE";
    public static final String GREEK = "el_GR";
    public static final String HINDI = "hi_IN";
    public static final String ITALIAN = "it_IT";
    public static final String JAPANESE = "ja_JP";
	public static final String KOREAN = "ko_KR";
    public static final String ROMANIAN = "ro_RO";
	public static final String RUSSIAN = "ru_RU";
    public static final String SERBIAN = "sr_SP";
    public static final String SPANISH = "es_ES";
    public static final String SWEDISH = "sv_SE";
	
	public static final String values[] = new String[] { NONE, BOSNIAN, CHINESE, CROATIAN, DUTCH, ENGLISH_UK, 
		ENGLISH_USA,FRENCH, GERMAN, GREEK, HINDI, ITALIAN, JAPANESE, KOREAN, ROMANIAN, RUSSIAN,
		SERBIAN, SPANISH, SWEDISH };
	
	String value = ENGLISH_UK;
    Context context;

    public TtsLanguage(String value, Context context) {
        this.value = value;
        this.context = context;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
    	String toReturn = "";
    	try {
	        String[] lans = context.getResources().getStringArray(R.array.cardbox_tts_languages);
	        int index = Arrays.asList(TtsLanguage.values).indexOf(value);
	        toReturn = lans[index];
    	} catch (ArrayIndexOutOfBoundsException e) {}
    	
        return toReturn;
    }
}
