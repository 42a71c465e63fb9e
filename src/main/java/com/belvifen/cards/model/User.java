package com.belvifen.cards.model;

/**
 * A user in the friends, co-learners, ranking and user search lists.
 */
public class User {
    public int userId;
    public String userName;
    public String avatarUrl;
    public int score;
    public int rankingPosition;
    public boolean banned;
    public boolean invited;
    public boolean leader;

    /**
     * Plain list rows, such as the user search suggestions, show the name.
     */
    @Override
    public String toString() {
        return userName;
    }
}
