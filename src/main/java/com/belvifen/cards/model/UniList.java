/*
 * Holds a list of Uni entries, which stays null until something assigns it.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class UniList {
    public ArrayList<Uni> unis;
}
