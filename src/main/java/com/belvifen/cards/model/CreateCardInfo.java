/*
 * Plain holder for a success flag and an array of card ids.
 */
package com.belvifen.cards.model;

public class CreateCardInfo {
    public boolean success;
    public int[] cardIds;
}
