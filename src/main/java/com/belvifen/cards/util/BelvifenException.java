/*
 * Checked exception that carries only a message, which it passes straight to Exception.
 */
package com.belvifen.cards.util;

public class BelvifenException extends Exception {
    public BelvifenException(String string) {
        super(string);
    }
}
