/*
 * Callback that reports the result of learning a card.
 */
package com.belvifen.cards.fragments;

public interface LearnCallback {

	public void learned(boolean answer);
}
