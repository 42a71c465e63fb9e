/*
 * Carries one notification: its id, the user it is for, an event kind code, a related box and
 * another user, and its display texts. The constants give names to the event kind codes 1 through
 * 26, each a distinct int. toString returns content, so anything that prints the object shows that
 * text.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Notification implements Serializable {
	public static final int MESSAGE = 1;
	public static final int FRIENDSHIP_REQUESTED = 2;
	public static final int FRIENDSHIP_ACCEPTED = 3;
	public static final int CARDBOX_SHARED = 4;
	public static final int MENTIONED_IN_DISCUSSION = 5;
	public static final int PRO_ACCOUNT_WILL_END = 6;
	public static final int PRO_ACCOUNT_HAS_ENDED = 7;
	public static final int CAN_CONFIGURE_REMINDER_MAIL = 8;
	public static final int CARDBOX_WILL_BE_DELIVERED = 9;
	public static final int CARDBOX_IS_DELIVERED = 10;
	public static final int USE_OF_CARDBOX_REQUESTED = 11;
	public static final int USE_OF_CARDBOX_ACCEPTED = 12;
	public static final int CARDBOX_RECOMMENDED = 13;
	public static final int REWARD_FOR_RECOMMENDATION = 14;
	public static final int NEW_CARDBOX_RECEIVED = 15;
	public static final int REWARD_FOR_INVITATION = 16;
	public static final int PRO_TESTING_TIME = 17;
	public static final int PACKAGE_RENTAL_WILL_END = 18;
	public static final int PACKAGE_RENTAL_ENDED = 19;
	public static final int COURSE_INVITATION = 20;
	public static final int WE_SHOULD_SYNC = 21;
	public static final int FRIEND_EARNED_STUDYPOINTS = 22;
	public static final int COURSE_APPLICATION = 23;
	public static final int COURSE_APPLICATION_GRANTED = 24;
	public static final int STUDY_REMINDER = 25;
	public static final int USER_ACCEPTED_INVITATION_BOX = 26;
	
	public int id;
	public int userId;
	public int eventId;
	public String avatarUrl;
	public String timeOfNotification;
	public String text;
	public String textNoLinks;
	public String content;
	public int boxId;
	public String boxName;
	public int otherUserId;
	public String otherUserPictureId;
	public String otherUserName;
	
	@Override
	public String toString() {
		return content;
	}
}
