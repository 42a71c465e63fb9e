/*
 * One-method callback interface that receives a new position as an int.
 */
package com.belvifen.cards.fragments;

public interface CardPositionListener {
    public void onPositionChanged(final int newPosition);
}
