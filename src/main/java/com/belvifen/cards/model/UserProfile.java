package com.belvifen.cards.model;

import java.util.ArrayList;

/**
 * The own profile from getprofile, or another user's profile from getprofile/<userId>. AppPrefs
 * finds the settings fields by name through reflection, so each name must match the server's key.
 */
public class UserProfile {
    public int userId;
    public String userName;
    public String avatar;
    public boolean isFriend;
    public CardBox[] cardsets;

    public boolean pro_user;
    /** yyyy-MM-dd, or "0000-00-00" for never. */
    public String pro_till;
    public ArrayList<String> messages;
    public String ssoUniName;
    public boolean shopVisible;
    public int numOfCreatedCardboxes;
    public int numOfUnseenNotifications;
    public int daysInRow;
    public int currentScore;

    public int questionsPerDay;
    public int newQuestionsPerDay;
    public int firstAddition;
    public int secondAddition;
    public int thirdAddition;
    public int fourthAddition;
    public int fifthAddition;
    public int sixthAddition;
    public int seventhAddition;
    public int eighthAddition;
    public int ninthAddition;
    public int tenthAddition;
    public boolean increaseStudyLevelAlways;
    public boolean downgradeOneLevel;
    public int deactivateCardFromLevel;
    public boolean hidePartiallyButton;
    public boolean hidePartiallyButtonConfigured;

    /** Privacy settings hold one of the PrivacySetting chars as a string. */
    public String privacyLearning;
    public String privacyProfile;
    public String privacyMail;
    public boolean hideInRanking;
    public boolean enableGoogleAnalytics;
}
