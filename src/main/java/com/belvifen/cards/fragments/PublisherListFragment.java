/*
 * Fetches the shop catalogue from AppPrefs.shopContentUrl with an authenticated request queued
 * through ImageLoader, parses the JSON into a PublisherList with Gson, and fills the shop list
 * with one row per publisher, where a tap asks ActivityMain to open that publisher's boxes.
 * Callers may set a pending publisher index or box id, which takes effect when the catalogue
 * arrives and is then reset to -1. On failure the error goes to Crashlytics, a 401 shows a
 * login-failed dialog, and any other error offers a retry or a return to ActivityMain.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublisherList;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.adapters.PublisherAdapter;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

public class PublisherListFragment extends Fragment {
	private RelativeLayout layout;
	/**
	 * -1 means nothing pending; any other value is used directly as an index into the loaded
	 * publishers list.
	 */
	private Integer pendingPublisherIndex = -1;
	/**
	 * -1 means nothing pending; otherwise it is matched against each ShopItem.boxId once the
	 * catalogue has loaded.
	 */
	private Integer pendingBoxId = -1;
	
	/**
	 * Shows the spinner before queuing the request; both the success and error callbacks hide it
	 * again.
	 */
	private void loadPublishers() {
		layout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		AuthenticatedStringRequest request = new AuthenticatedStringRequest(getActivity(), AppPrefs.shopContentUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				
				Gson gson = new GsonBuilder().create();
				// When the result is null or the publishers list is empty, the list is left
				// untouched and only the spinner is hidden below.
				final PublisherList result = gson.fromJson(response, PublisherList.class);
				if (result != null) {
					// isAdded() guards the later getActivity() and getString() calls, because the
					// response can arrive after the fragment is detached.
					if (result.publishers != null && result.publishers.size() > 0 && isAdded()) { 
						ListView shopgrid = (ListView) layout.findViewById(R.id.shopgrid);
			        	shopgrid.setDividerHeight(0);
			        	shopgrid.setDivider(null);
			        	shopgrid.setAdapter(new PublisherAdapter(getActivity(), result.publishers));
			        	
				        // There is no header view, so the click position maps directly onto the
				        // publishers list.
				        shopgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								((ActivityMain)getActivity()).showPublisherShopBoxes(result.publishers.get(position));  	
				            }
				        });
				        
				        // A pending publisher takes priority, so in that case a pending box id
				        // stays set.
				        if (pendingPublisherIndex != -1) {
				        	((ActivityMain)getActivity()).showPublisherShopBoxes(result.publishers.get(pendingPublisherIndex));
				        	pendingPublisherIndex = -1;
				        } else if (pendingBoxId != -1) {
				        	// The search stops at the first box whose id matches, even if a later
				        	// publisher lists the same id.
				        	boolean foundPushedBox = false;
				        	for (Publisher publisher : result.publishers) {
				        		// Publishers that have no box list are skipped instead of being
				        		// searched.
				        		if (publisher.cardboxes == null) {
				        			continue;
				        		}
				        		for (ShopItem item : publisher.cardboxes) {
				        			if (item.boxId == pendingBoxId) {
				        				((ActivityMain)getActivity()).showShopBoxDetails(item);  
				        				foundPushedBox = true;
				        				break;
				        			}
				        		}
				        		
				        		// This leaves the outer loop as well, once the inner loop has
				        		// found the box.
				        		if (foundPushedBox == true) {
				        			break;
				        		}
				        	}
				        	
				        	// If no publisher offers the box, the dialog shows the message
				        	// followed by the web base URL.
				        	if (foundPushedBox == false) {
				        		DialogUtils.showDialog(getActivity(), getString(R.string.boxNotAvailableInShop)+" "+AppPrefs.getWebBaseUrl());
				        	}
				        	// Resetting here stops a later reload from acting on the same box
				        	// again.
				        	pendingBoxId = -1;
				        }
					}
				}
				
				layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				try {
					// Any exception thrown while reporting is caught and logged, so the dialogs
					// below still appear.
					FirebaseCrashlytics.getInstance().recordException(error);
				} catch (final Exception e) {
					Timber.e("Fabric was not yet initialized!");
				}

				layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				// A 401 ends handling with a login-failed dialog and gives no retry.
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == 401) {
						DialogUtils.showDialog(getActivity(), R.string.login_failed);
						return;
					}
				}

				if (!isAdded()) {
					return;
				}

				DialogUtils.showYesNoDialog(
						getActivity(),
						getString(R.string.msg_connection_error_title),
						getString(R.string.msg_connection_error_msg),
						getString(R.string.yes),
						getString(R.string.no),
						new BooleanCallback() {

							@Override
							public void onResult(final boolean result) {
								// Yes runs the whole load again, which shows the spinner again; no
								// starts ActivityMain.
								if (result) {
									Timber.d("Lade den Shop!");
									loadPublishers();
								} else {
									// Zurück zur Hauptmeue gehen
									Timber.d("Gehe ins Hauptmenü!");
									final Intent intent = new Intent(getActivity(), ActivityMain.class);
									getActivity().startActivity(intent);
								}
							}

						});
			}
		});

		ImageLoader.getInstance(getActivity()).addAuthenticatedRequest(request);
	}

	
	/**
	 * Takes effect only if it is set before the catalogue response is handled.
	 */
	public void setPendingBoxId(int id) {
		pendingBoxId = id;
	}
	
	public void setPendingPublisherIndex(int publisherIndex) {
		this.pendingPublisherIndex = publisherIndex;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout must be assigned before loadPublishers, because both callbacks read it.
		layout = (RelativeLayout) inflater.inflate(R.layout.fragment_shop, container, false);
		
		TypefaceHelper.setRegularFont(layout.findViewById(R.id.lblShopHeader));
		TypefaceHelper.setIconFont(layout.findViewById(R.id.icShopHeader));
		
		loadPublishers();
		((BaseCardActivity)getActivity()).clearActionBarButtons();
		
		return layout;
	}
}
