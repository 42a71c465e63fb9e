/*
 * Callback interface that delivers a single pass-or-fail boolean result to its caller.
 */
package com.belvifen.cards.util.callbacks;

public interface BooleanCallback {
    void onResult(boolean passed);
}
