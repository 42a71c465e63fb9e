package com.belvifen.cards.model;

import java.io.Serializable;

/**
 * Passed to ActivityListCardsetsOfUni as a Serializable extra.
 */
public class Uni implements Serializable {
    public int uniKey;
    public String uuid;
    public String uniName;
    public int numOfCards;
    public int numPublishedBoxes;
    public CardBox[] cardboxes;
}
