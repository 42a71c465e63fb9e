/*
 * Holds the friends array of User entries as plain data.
 */
package com.belvifen.cards.model;

public class Friends {
    public User[] friends;
}
