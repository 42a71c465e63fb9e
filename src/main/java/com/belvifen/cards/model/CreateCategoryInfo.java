/*
 * Plain holder for a success flag and one category id integer.
 */
package com.belvifen.cards.model;

public class CreateCategoryInfo {
    public boolean success;
    public int categoryId;
}
