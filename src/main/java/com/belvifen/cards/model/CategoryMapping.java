package com.belvifen.cards.model;

import java.io.Serializable;

/**
 * Maps a category id made on this device to the one the server gave it.
 */
public class CategoryMapping implements Serializable {
    public String categoryId_tmp;
    public String categoryId;
}
