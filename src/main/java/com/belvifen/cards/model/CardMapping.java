package com.belvifen.cards.model;

import java.io.Serializable;

/**
 * Maps a card number made on this device to the one the server gave it.
 */
public class CardMapping implements Serializable {
    public String cardNbr_tmp;
    public String cardNbr;
}
