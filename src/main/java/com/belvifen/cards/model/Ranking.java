/*
 * Holds the top10Friends array of User entries as plain data.
 */
package com.belvifen.cards.model;

public class Ranking {
    public User[] top10Friends;
}
