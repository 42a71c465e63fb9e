/*
 * Shows a network newsfeed: onCreateView inflates the layout, sets the header fonts and starts
 * loadNewsfeed, which builds an authenticated request for AppPrefs.newsFeedUrl. The success
 * listener parses the JSON with Gson into a NewsfeedHolder and appends one tappable row per entry,
 * or shows the empty-state view. The error listener records the failure and, except on 401, offers
 * a retry that calls loadNewsfeed again. Both listeners hide the progress bar that loadNewsfeed
 * shows at its start.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.NewsfeedHolder;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

/**
 * 
 * This fragment displays newsfeed elements. These are short descriptions of what is happening in the network.
 *
 */
public class NewsfeedFragment extends Fragment {

	private RelativeLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root is kept in a field because the listeners look up views in it after onCreateView
        // has returned.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_newsfeed, container, false);
        
        // set fonts (we're loading icons here)
        TypefaceHelper.setRegularFont(rootLayout.findViewById(R.id.lblNewsfeedHeader));
        TypefaceHelper.setIconFont(rootLayout.findViewById(R.id.icNewsfeedHeader));
        
        // load newsfeed
        loadNewsfeed();
        
        return rootLayout;
    }
    

	private void loadNewsfeed() {
		// Resets the view to a loading state: the empty-state view is hidden and the spinner is
		// shown until a listener finishes.
		rootLayout.findViewById(R.id.noNews).setVisibility(View.GONE);
		rootLayout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		
		AuthenticatedStringRequest request = new AuthenticatedStringRequest(
				getActivity(), 
				AppPrefs.newsFeedUrl, 
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						
						try {
							// Any exception thrown here or while building rows lands in the outer
							// catch, which shows the empty-state view; rows already added before
							// the failure stay in the container.
							NewsfeedHolder holder = new GsonBuilder().create().fromJson(response, NewsfeedHolder.class);
			            	if (holder != null) {
			                	// A null holder, a null list and an empty list all end with the
			                	// empty-state view shown.
			                	if (holder.newsfeed != null && holder.newsfeed.size() > 0) {
			                		rootLayout.findViewById(R.id.noNews).setVisibility(View.GONE);
			                		// attach newsfeed elements...
			                		LinearLayout containerNewsfeed = (LinearLayout)rootLayout.findViewById(R.id.containerNewsfeed);
			                		for (int i = 0; i < holder.newsfeed.size(); i ++) {
			                			View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_row_newsfeed, null);
			                			// Copied into a final local so the click listener below
			                			// captures the value for this entry rather than the loop
			                			// index.
			                			final String userId = holder.newsfeed.get(i).userKey;
			                			
			                			TypefaceHelper.setHtml(row.findViewById(R.id.txtFeed), holder.newsfeed.get(i).message_stripped);
			                			TypefaceHelper.setHtml(row.findViewById(R.id.txtFeedDate), holder.newsfeed.get(i).date);
			                			
			                			// attach the small avatar image
			                			if (holder.newsfeed.get(i).avatarUrl != null) {
			    	            			// Avatar failures are swallowed so one bad image
			    	            			// cannot stop the remaining rows from being added.
			    	            			try {
			    	            				ImageLoader imageLoader = ImageLoader.getInstance(getActivity());
			    	            				imageLoader.loadImageInto(holder.newsfeed.get(i).avatarUrl, (ImageView)row.findViewById(R.id.imgFeed));
			    	            			} catch (Exception e) {
			    	            				// Ignore
			    	            			}
			                			}
			                			
			                			// open the user's profile on tap
			                			row.setOnClickListener(new View.OnClickListener() {
				                            @Override
				                            public void onClick(View v) {
				                            	Intent iProfile = new Intent(getActivity(), ActivityProfile.class);
				                            	// The profile screen receives the user key under the
				                            	// extra name "userId".
				                            	iProfile.putExtra("userId", String.valueOf(userId));
				                            	getActivity().startActivity(iProfile);
				                            }
				                       });
			                			
			                			containerNewsfeed.addView(row);
			                		}
			                	} else {
			                		rootLayout.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
			                	}
			                } else {
			                	rootLayout.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
			                }
						
						// Exception while parsing response
						} catch (Exception e) {
							try {
								rootLayout.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
							} catch (Exception e2) {
								
							}
						}
						
						// Runs after every path through the success listener, parsed or failed, so
						// the spinner is taken down once a response arrives.
						rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}
					
				}, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	try {
	                		// Reporting is wrapped so that a Crashlytics failure cannot keep the
	                		// spinner from being hidden below.
	                		FirebaseCrashlytics.getInstance().recordException(error);
	                	} catch (Exception e) {
	                		// Fabric not yet initialized
	                		Timber.e("Fabric was not yet initialized!");
	                	}
	                	
	                	rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	                	
	                	// isAdded guards getActivity and getString, which need the fragment to be
	                	// attached to an activity when the callback arrives after it was removed.
	                	if (error != null && isAdded()) {
		            		NetworkResponse response = error.networkResponse;
		            		// When error.networkResponse.statusCode is 401, the handler returns with no retry dialog.
		            		if (response != null && response.statusCode == 401) {
		            			// Not logged in
		            			return;
		            		}
		            		
					    		// A retry is offered for every other failure, including one with no
					    		// error.networkResponse. Answering yes restarts the whole load.
					    		DialogUtils.showYesNoDialog(getActivity(), getString(R.string.msg_connection_error_title), getString(R.string.msg_connection_error_msg), getString(R.string.yes), getString(R.string.no), new BooleanCallback() {
					    			
					    			@Override
					    			public void onResult(boolean result) {
					    				if (result == true) {
					    					// A yes reruns the full load, which resets the spinner
					    					// and the empty-state view first.
					    					loadNewsfeed();
					    				}
					    			}
					    		});
		            	}
	                }
	            });
		        
        // Nothing above sends the request; it is passed on through the shared ImageLoader's
        // addAuthenticatedRequest.
        ImageLoader imageLoader = ImageLoader.getInstance(getActivity());
        imageLoader.addAuthenticatedRequest(request);
	}

}
