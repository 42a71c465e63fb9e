/*
 * Receives a category toggled in selection mode, together with its row.
 */
package com.belvifen.cards.activity;

import android.view.View;

import com.belvifen.cards.model.Category;

public interface CategorySelectorCallback {

    public void categorySelected(Category category, View rowView);

}
