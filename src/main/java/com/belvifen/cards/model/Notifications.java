/*
 * Holds the notifications array of Notification entries as plain data.
 */
package com.belvifen.cards.model;

public class Notifications {
    public Notification[] notifications;
}
