/*
 * Plain holder pairing a user name with a password string.
 */
package com.belvifen.cards.model;

public class DemoUser {
    public String userName;
    public String password;
}
