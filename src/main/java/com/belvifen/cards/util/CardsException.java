/*
 * Checked exception for the cards code that carries only a message.
 */
package com.belvifen.cards.util;

public class CardsException extends Exception {
    public CardsException(String message) {
        super(message);
    }
}
