/*
 * Shows one user's profile: a header with name and avatar, an optional friend action button and
 * that user's card boxes. onCreate reads the "userId" extra, shows a loading indicator and queues
 * an authenticated request to getProfileUrl plus "/" plus that id. The success callback parses a
 * UserProfile and fills the header. Unless the profile is the signed-in user's own, it adds an
 * add-friend or cancel-friendship button. It then attaches the header to the list and sets a
 * CardBoxAdapter. The fields cardBoxList and friendActionIndex are assigned only inside that
 * callback.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.CardBoxAdapter;
import app.net.AuthenticatedStringRequest;
import app.net.RequestQueueManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.callbacks.BooleanCallback;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityProfile extends BaseCardActivity {
	private ListView cardBoxList;
	private String profileUserId;
	private int friendActionIndex;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The header is inflated without a parent because it joins the screen only later, through
		// addHeaderView. Until then its views must be looked up on headerView, not on the
		// activity.
		final View headerView = inflater.inflate(R.layout.fragment_profile_header, null);
		setContentView(R.layout.activity_profile);
		
		TypefaceHelper.setIconFont(headerView.findViewById(R.id.profile_icon_user));
		// For example, an extra of "42" makes the request URL getProfileUrl + "/42".
		profileUserId = getIntent().getStringExtra("userId");
		showLoading();
		AuthenticatedStringRequest profileRequest = new AuthenticatedStringRequest(this, AppPrefs.getProfileUrl + "/" + profileUserId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
				GsonBuilder g = new GsonBuilder();
				// Date fields in the profile JSON are parsed in year-month-day form.
				g.setDateFormat("yyyy-MM-dd");
				UserProfile profile = g.create().fromJson(response, UserProfile.class);
				
				Logger.info("***** We have the user profile of: " + profile.userName);
				TextView usernameText = headerView.findViewById(R.id.profile_text_username);
				usernameText.setText(HtmlUtils.toSpanned(profile.userName));
				// The trimmed extra is compared with the stored user id as text. An extra of " 7"
				// for stored id 7 counts as the own profile, so no friend button is added.
				if(!profileUserId.trim().equals(String.valueOf(AppPrefs.getUserId(ActivityProfile.this)))){
					// The generated id is passed to addActionBarButton with whichever friend
					// button is added.
					friendActionIndex = ViewIdGenerator.generateViewId(ActivityProfile.this);
					// isFriend picks the button: user_plus asks to send a request, and user_times
					// asks to end the friendship. Each acts only after a "yes" in the confirmation
					// dialog.
					if(!profile.isFriend){
						addActionBarButton(R.string.icon_user_plus, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DialogUtils.showYesNoDialog(ActivityProfile.this, getString(R.string.request_friendship_short), getString(R.string.request_friendship), getString(R.string.yes), getString(R.string.no), new BooleanCallback() {
									@Override
									public void onResult(boolean result) {
										if(result){
											// The profile id is passed as the first argument, with
											// an empty string as the second.
											ActivityFindFriends.sendFriendRequestByName(profileUserId, "", ActivityProfile.this);
										}
									}
								});
							}
						}, friendActionIndex);
					}
					else{
						addActionBarButton(R.string.icon_user_times, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DialogUtils.showYesNoDialog(ActivityProfile.this, getString(R.string.cancel_friendship_short), getString(R.string.cancel_friendship), getString(R.string.yes), getString(R.string.no), new BooleanCallback() {
									@Override
									public void onResult(boolean result) {
										if(result){
											ActivityFindFriends.cancelFriendship(profileUserId, ActivityProfile.this);
										}
									}
								});
							}
						}, friendActionIndex);
					}
				}
				ImageLoader imageLoader = RequestQueueManager.getInstance(getApplicationContext()).getImageLoader();
				CircleImageView avatarView = headerView.findViewById(R.id.profile_userPicture);
				// get() with this listener shows arrow_up_float while loading and ic_menu_gallery
				// on failure. setImageUrl then binds the same URL to the view through the same
				// loader.
				imageLoader.get(profile.avatar, ImageLoader.getImageListener(avatarView, android.R.drawable.arrow_up_float, android.R.drawable.ic_menu_gallery));
				avatarView.setImageUrl(profile.avatar, imageLoader);
				
				cardBoxList = findViewById(R.id.profile_container_cardboxes);
				// The header is added before setAdapter, which older ListView versions require.
				cardBoxList.addHeaderView(headerView);
				// Arrays.asList gives a fixed-size view of the array, so it is copied into an
				// ArrayList for the adapter.
				List<CardBox> cardBoxes = Arrays.asList(profile.cardsets);
				Logger.info("***** Number of cardboxes of this user: " + cardBoxes.size());
				CardBoxAdapter adapter = new CardBoxAdapter(ActivityProfile.this, new ArrayList<>(cardBoxes));
				cardBoxList.setAdapter(adapter);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On error the header is never attached and no list is shown; only the indicator
				// is hidden.
				findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
			}
		});
		// The app.images ImageLoader is written out in full because the simple name ImageLoader
		// refers to Volley's loader in this file.
		app.images.ImageLoader.getInstance(asActivity()).addAuthenticatedRequest(profileRequest);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	};
}
