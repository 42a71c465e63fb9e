package com.belvifen.cards.model;

import java.io.Serializable;

public class Keyword implements Serializable {
    public String keywordNbr;
    public String keywordText;

    public Keyword(String keywordNbr, String keywordText) {
        this.keywordNbr = keywordNbr;
        this.keywordText = keywordText;
    }

    public String getKeywordNbr() {
        return keywordNbr;
    }

    public String getKeywordText() {
        return keywordText;
    }

    /**
     * The card editor joins keywords by their string form, so this is the text alone.
     */
    @Override
    public String toString() {
        return keywordText;
    }
}
