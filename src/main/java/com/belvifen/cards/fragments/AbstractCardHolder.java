/*
 * Empty abstract base class; CardTextHolder extends it to carry card text.
 */
package com.belvifen.cards.fragments;

public abstract class AbstractCardHolder {
}
