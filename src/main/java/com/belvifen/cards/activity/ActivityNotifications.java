/*
 * Shows the user's notifications as a list loaded from the server. onCreate applies the theme,
 * sets fonts and shows a loading animation, inflating one into the layout if it has none, and then
 * calls loadNotifications. That method queues an authenticated string request to notificationsUrl.
 * On success it hides the animation and parses the JSON into a Notifications object, then either
 * fills the list through NotificationAdapter or reveals the "no new notifications" view. On error
 * it only hides the animation.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.NotificationAdapter;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Notification;
import com.belvifen.cards.model.Notifications;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.cards.util.TypefaceHelper;

import logging.core.Logger;

import java.util.ArrayList;

public class ActivityNotifications extends BaseCardActivity {
	private void loadNotifications(){
		final ListView listView = findViewById(R.id.notificationList);
		// A divider height of zero removes the gap between rows, so each row layout provides its
		// own spacing.
		listView.setDividerHeight(0);
		
		AuthenticatedStringRequest request = new AuthenticatedStringRequest(
				this,
				AppPrefs.notificationsUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(findViewById(R.id.fragmentLoadingAnimation) != null){
							findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
						}
						Logger.info(response);
						
						// Gson returns null for an empty body, which is why the result is
						// null-checked before use.
						Notifications notificationInformaton = new GsonBuilder().create().fromJson(response, Notifications.class);
						
						// A null result and a zero-length array both take the else branch, so the
						// empty-state view is shown instead of an empty list.
						if(notificationInformaton != null && notificationInformaton.notifications.length > 0){
							// The array is copied into an ArrayList because the adapter is built
							// from a list.
							ArrayList<Notification> notifications = new ArrayList<Notification>();
							for(Notification notification : notificationInformaton.notifications){
								notifications.add(notification);
							}
							NotificationAdapter adapter = new NotificationAdapter(ActivityNotifications.this, R.layout.fragment_notification, notifications);
							listView.setAdapter(adapter);
						}
						else{
							findViewById(R.id.noNewNotifications).setVisibility(View.VISIBLE);
						}
						
					}
				},
				new Response.ErrorListener() {
				    @Override
					public void onErrorResponse(VolleyError error) {
				    	if(findViewById(R.id.fragmentLoadingAnimation) != null){
				    		findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
				    	}
				     }
				});

		// The request runs asynchronously, so both listeners run after onCreate has finished and
		// the loading view is already in place.
		ImageLoader.getInstance(this).addAuthenticatedRequest(request); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		ThemeHelper.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		TypefaceHelper.setIconFont(findViewById(R.id.icNotifications));
		TypefaceHelper.setBold(findViewById(R.id.lblNotificationsHeader));

		// If the layout already contains the loading view it is only shown. Otherwise
		// fragment_loading_animation is inflated into the activityNotifications container, so the
		// later findViewById calls in the listeners can find it.
		if(findViewById(R.id.fragmentLoadingAnimation) != null){
			findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
		}
		else{
			LinearLayout container = findViewById(R.id.activityNotifications);
			LayoutInflater inflater = LayoutInflater.from(asActivity());
			inflater.inflate(R.layout.fragment_loading_animation, container, true);
		}
		
		loadNotifications();
	}
}
