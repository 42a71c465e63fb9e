/*
 * Holds the colearners array of User entries as plain data.
 */
package com.belvifen.cards.model;

public class CoLearners {
    public User[] colearners;
}
