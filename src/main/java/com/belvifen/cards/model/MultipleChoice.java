/*
 * Serializable holder for one choice: id, card number, answer number, text and correct flag.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class MultipleChoice implements Serializable {
    public int id;
    public String cardNbr;
    public int answerNbr;
    public String text;
    public boolean correct;
}
