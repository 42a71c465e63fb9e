/*
 * Shows the user's friends in a grid, fetched from the server each time the screen resumes, with
 * action-bar buttons to invite friends, search and view rankings. loadFriends is static and takes
 * any Activity, so another screen whose layout has friendsGridView can reuse it. It hides a
 * loading animation when the reply or error arrives, fills the grid through a UserAdapter, and
 * adds profile clicks only when the host is an ActivityFriends. When the reply parses to null or
 * an empty array, it shows the noFriendsButtons panel, if the layout has one, with invite and
 * find-friends buttons.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.adapters.UserAdapter;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Friends;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;

import java.util.ArrayList;

public class ActivityFriends extends BaseCardActivity {
    /**
     * The three ids are generated at runtime in onCreate so the added action-bar buttons get
     * distinct view ids.
     */
    private int searchButtonId;
    private int trophyButtonId;
    private int inviteButtonId;

    /**
     * Returns the grid at once. Its adapter is set later, when the reply arrives, so callers must
     * not expect content on return.
     */
    protected static GridView loadFriends(final Activity activity, String boxId) {
        final GridView result = (GridView) activity.findViewById(R.id.friendsGridView);

        String friendsUrl = AppPrefs.friendsUrl;

        // A null boxId uses the base URL. Otherwise the id is appended, e.g. friendsUrl + "/42".
        if(boxId != null) {
            friendsUrl += "/" + boxId;
        }

        AuthenticatedStringRequest friendsRequest = new AuthenticatedStringRequest(activity, friendsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Null checks are needed because host layouts may lack the loading view; the same
                // applies to the panel below.
                if(activity.findViewById(R.id.fragmentLoadingAnimation) != null) {
                    activity.findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                }

                // Parses the body into Friends; an empty body gives null, which the next check
                // sends to the no-friends branch.
                Friends friends = new GsonBuilder().create().fromJson(response, Friends.class);

                if (friends != null && friends.friends.length > 0) {
                    ArrayList<User> friendsData = new ArrayList<User>();

                    // Copies the array into a list because UserAdapter takes an ArrayList.
                    for (User friend : friends.friends) {
                        friendsData.add(friend);
                        Timber.d("Friend: " + friend.userName);
                    }

                    UserAdapter adapter = new UserAdapter(activity, R.layout.fragment_friend, friendsData);
                    result.setAdapter(adapter);
                    // Profile navigation is wired only on this activity; other hosts get a grid
                    // that does not react to taps.
                    if(activity instanceof ActivityFriends) {
                        result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView parent, View v, int position, long id) {
                                User clickedUser = (User) parent.getItemAtPosition(position);
                                Intent profile = new Intent(activity, ActivityProfile.class);
                                profile.putExtra("userId", String.valueOf(clickedUser.userId));
                                activity.startActivity(profile);
                            }
                        });
                    }
                } else {
                    // Reached for zero friends or a null parse; offers invite and search instead
                    // of an empty grid.
                    if(activity.findViewById(R.id.noFriendsButtons) != null) {
                        activity.findViewById(R.id.noFriendsButtons).setVisibility(View.VISIBLE);
                        // Button text is the icon glyph, a space, then the screen title, set
                        // through TypefaceHelper.
                        TypefaceHelper.setIconText(
                                activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnInviteFriends),
                                activity.getString(R.string.icon_user_plus) + " " + activity.getString(R.string.title_activity_invite));
                        activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnInviteFriends).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent invite = new Intent(activity, ActivityInvite.class);
                                activity.startActivity(invite);
                            }
                        });
                        TypefaceHelper.setIconText(
                                activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnFindFriends),
                                activity.getString(R.string.icon_search) + " " + activity.getString(R.string.title_activity_find_friends));
                        activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnFindFriends).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent findFriends = new Intent(activity, ActivityFindFriends.class);
                                activity.startActivity(findFriends);
                            }
                        });
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error only the animation is hidden; neither the grid nor the no-friends panel
                // is shown.
                if(activity.findViewById(R.id.fragmentLoadingAnimation) != null) {
                    activity.findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                }
            }
        });

        ImageLoader.getInstance(activity).addAuthenticatedRequest(friendsRequest);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);


        TypefaceHelper.setIconFont(findViewById(R.id.icFriends));
        TypefaceHelper.setBold(findViewById(R.id.lblFriendsHeader));

        // Ids must exist before addActionBarButton receives them below.
        searchButtonId = ViewIdGenerator.generateViewId(this);
        inviteButtonId = ViewIdGenerator.generateViewId(this);
        trophyButtonId = ViewIdGenerator.generateViewId(this);

        addActionBarButton(R.string.icon_user_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent invite = new Intent(ActivityFriends.this, ActivityInvite.class);
                ActivityFriends.this.startActivity(invite);
            }
        }, inviteButtonId);

        addActionBarButton(R.string.icon_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent findFriends = new Intent(ActivityFriends.this, ActivityFindFriends.class);
                ActivityFriends.this.startActivity(findFriends);
            }
        }, searchButtonId);

        addActionBarButton(R.string.icon_trophy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trophy = new Intent(ActivityFriends.this, ActivityRanking.class);
                ActivityFriends.this.startActivity(trophy);
            }
        }, trophyButtonId);

        // If the layout already contains the loading view, it is just shown. Otherwise the loading
        // layout is inflated and attached directly into friendsModule.
        if(findViewById(R.id.fragmentLoadingAnimation) != null) {
            findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
        } else {
			LinearLayout friends = (LinearLayout) findViewById(R.id.friendsModule);
			LayoutInflater.from(this).inflate(R.layout.fragment_loading_animation, friends, true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate refreshes the grid after returning from the
        // invite or search screens; each resume sends a new request and replaces the adapter.
        ActivityFriends.this.loadFriends(this, null);
    }
}
