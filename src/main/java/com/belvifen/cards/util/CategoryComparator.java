/*
 * Orders categories exactly as Category.compareTo does, so lists are sorted by their natural
 * order.
 */
package com.belvifen.cards.util;

import com.belvifen.cards.model.Category;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Category> {
    @Override
    public int compare(Category category1, Category category2) {
        return category1.compareTo(category2);
    }
}
