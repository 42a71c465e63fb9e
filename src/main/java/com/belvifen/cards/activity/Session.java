package com.belvifen.cards.activity;

import com.belvifen.cards.model.UserProfile;

/**
 * Holds session specific Metadata like the userProfile of the logged in user for example.
 */
public class Session {
    private static Session       instance;
    private        UserProfile   userProfile;

    /**
     * Created lazily on first call. The check is unsynchronized, and the profile is null until
     * setUserProfile is called.
     */
    public static Session getInstance() {
        if( instance == null )
            instance = new Session();

        return instance;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
