/*
 * Callback that receives the position of the selected menu entry.
 */
package com.belvifen.cards.fragments;

public interface MenuCallback {
    void onSelect(int position);
}
