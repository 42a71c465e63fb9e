/*
 * Shows one publisher's boxes as a list grouped under category headings, with the publisher's HTML
 * description as a list header; tapping a box asks ActivityMain to show its details. The publisher
 * comes from the fragment arguments, either as a serialized Publisher under "publisher" or as an
 * index under "publisherNumber". With an index, loadShop fetches the whole catalogue from
 * AppPrefs.shopContentUrl and picks the publisher at that position. Both paths end in
 * showShopItems, which builds the mixed list of CardTextHolder heading rows and ShopItem rows for
 * ShopItemAdapter. Load errors are handled as in the publisher list: Crashlytics, a login-failed
 * dialog on 401, otherwise a retry-or-main-menu dialog.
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublisherList;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.adapters.ShopItemAdapter;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import java.util.ArrayList;

public class PublisherShopFragment extends Fragment {
	/**
	 * Set either from the arguments or from the loaded catalogue; showShopItems reads it.
	 */
	private Publisher publisher;
	private RelativeLayout layout;
	/**
	 * Used only on the "publisherNumber" path, as an index into the loaded publishers list.
	 */
	private int publisherIndex;
	
	/**
	 * Does not show the spinner itself; both callbacks hide it.
	 */
	private void loadShop() {
		AuthenticatedStringRequest request = new AuthenticatedStringRequest(getActivity(), AppPrefs.shopContentUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				
				Gson gson = new GsonBuilder().create();
				final PublisherList result = gson.fromJson(response, PublisherList.class);
				if (result != null) {
					if (result.publishers != null && result.publishers.size() > 0 && isAdded()) { 
						// publisherIndex must lie within the loaded list's bounds.
						publisher = result.publishers.get(publisherIndex);
						
						// The header gets the publisher name only now, because on this path the
						// name is not known until the catalogue has loaded.
						TypefaceHelper.setHtml(layout.findViewById(R.id.lblShopHeader), publisher.publisherName);
						showShopItems();
					}
				}
				
				layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				try {
					FirebaseCrashlytics.getInstance().recordException(error);
				} catch (final Exception e) {
					Timber.e("Fabric was not yet initialized!");
				}

				layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				// After detaching, no dialog is shown, including the 401 dialog.
				if (!isAdded()) {
					return;
				}
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode == 401) {
						DialogUtils.showDialog(getActivity(), R.string.login_failed);
						return;
					}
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
								// Yes repeats the request with the same publisherIndex; no starts
								// ActivityMain.
								if (result) {
									Timber.d("Lade den Shop!");
									loadShop();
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
	 * Shows and hides the spinner within the same synchronous call; without a publisher or boxes,
	 * nothing else happens.
	 */
	private void showShopItems() {
		layout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		if (publisher != null) {
			if (publisher.cardboxes !=null && publisher.cardboxes.size()>0) {
				final ArrayList<AbstractCardHolder> items = new ArrayList<>();
				
				// A heading row is added only when a box's category differs from the previous
				// heading, so each heading depends on box order: categories A, A, B, A give
				// A-heading, box, box, B-heading, box, A-heading, box.
				String currentCategoryName = "";
				
				for (final ShopItem shopItem : publisher.cardboxes) {
					// A null or empty category adds no heading and leaves currentCategoryName
					// unchanged, so the box joins the previous section.
					if (shopItem.categoryNamePureText!=null && !shopItem.categoryNamePureText.equals("") && !shopItem.categoryNamePureText.equals(currentCategoryName)) {
						final CardTextHolder h = new CardTextHolder();
						h.setText(shopItem.categoryNamePureText);
						
						currentCategoryName=shopItem.categoryNamePureText;
						
						items.add(h);
						
						Timber.tag(PublisherShopFragment.class.toString()).d("*** Adding section: %s", shopItem.categoryNamePureText);
					}
					Timber.tag(PublisherShopFragment.class.toString()).d("*** Adding box %s with category: %s", shopItem.boxName, shopItem.categoryNamePureText);
					// Every box is added after any heading it triggered, so the adapter and the
					// click listener share one ordering.
					items.add(shopItem);
				}

				final ListView shopgrid = (ListView) layout.findViewById(R.id.shopgrid);
				shopgrid.setDividerHeight(0);
	        	shopgrid.setDivider(null);
	        	shopgrid.setAdapter(new ShopItemAdapter(getActivity(), items));
	        	
	        	TextView headerHtml = new TextView(getActivity());
	        	headerHtml.setPadding(30, 5, 30, 5);
	        	headerHtml.setText(HtmlUtils.toSpanned(publisher.publisherDescription));
	        	
	        	// The header view takes list position 0, which pushes every item down by one.
	        	shopgrid.addHeaderView(headerHtml);
	        	
	        	shopgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	// Um eins verschieben, wegen der vordefinierten ListHeader
		            	int selPosition = position - 1;
		            	
		            	// This check drops taps on the header; for example, position 3 maps to
		            	// items index 2. Heading rows fail the instanceof check below and are
		            	// ignored.
		            	if (selPosition>=0 && selPosition<items.size()) {
		            		Object selectedObject = items.get(position-1);
							if (selectedObject instanceof ShopItem) {
								ShopItem selectedItem = (ShopItem) selectedObject;
								((ActivityMain)getActivity()).showShopBoxDetails(selectedItem);
							} 
		            	}
		            }
		        });
			}
		}
		
		layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		layout = (RelativeLayout) inflater.inflate(R.layout.fragment_shop, container, false);
		
		
		TypefaceHelper.setIconFont(layout.findViewById(R.id.icShopHeader));
		
		// If neither key is present, nothing is loaded and the list stays empty.
		final Bundle args = getArguments();
		if (args.containsKey("publisher")) {
    		// The direct path makes no network request; the name and boxes come from the
    		// serialized object.
    		publisher = (Publisher) args.getSerializable("publisher");
    		Timber.d("showing publisher: "+publisher.publisherName);
    		
			TypefaceHelper.setHtml(layout.findViewById(R.id.lblShopHeader), publisher.publisherName);
			showShopItems();
			
		} else if (args.containsKey("publisherNumber")) {
			// The publisher field stays unset until loadShop's response arrives.
			publisherIndex = args.getInt("publisherNumber");
			loadShop();
		}
		
		return layout;
	}
}
