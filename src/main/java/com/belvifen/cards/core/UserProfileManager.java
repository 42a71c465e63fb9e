package com.belvifen.cards.core;

import com.belvifen.cards.model.UserProfile;

/**
 * 
 * A singleton class for user profile updates.
 *
 */
public class UserProfileManager {

	
	/** Static instance */
	private static UserProfileManager instance;
	
	/**
	 * Get singleton instance.
	 * @return the shared instance
	 */
	public static UserProfileManager getInstance() {
		// Created on the first call; every later call returns that same instance.
		if (instance == null) {
			instance = new UserProfileManager();
		}
		return instance;
	}

	public void updateProfile(UserProfile userProfile) {
		// currently does nothing
	}
}
