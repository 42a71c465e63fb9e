package com.belvifen.cards.fragments;

/**
 * Abstract class used to represent one cell in the grid view for publications
 */
public abstract  class ListItem {

}
