/*
 * Mutable holder for one text string under AbstractCardHolder; the text stays null until setText
 * is called.
 */
package com.belvifen.cards.fragments;

public class CardTextHolder extends AbstractCardHolder {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
