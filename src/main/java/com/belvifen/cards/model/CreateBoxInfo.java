/*
 * Plain holder for a success flag and a box id integer.
 */
package com.belvifen.cards.model;

public class CreateBoxInfo {
    public boolean success;
    public int boxId;
}
