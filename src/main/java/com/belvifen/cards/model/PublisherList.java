/*
 * Holds a list of publishers in one public mutable field, which stays null until it is assigned.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class PublisherList {
    public ArrayList<Publisher> publishers;
}
