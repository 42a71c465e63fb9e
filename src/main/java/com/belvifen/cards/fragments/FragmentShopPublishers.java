package com.belvifen.cards.fragments;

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
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.activity.BelvifenActionBarActivity;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublishersHolder;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import timber.log.Timber;

/**
 * Lists all shop publishers. It can jump straight to one publisher or one box, set through
 * setGotoPublisher or setGotoBox before the response arrives.
 */
public class FragmentShopPublishers extends Fragment
{
	private RelativeLayout rootView;
	/**
	 * Box ID to open after loading; -1 means none.
	 */
	private Integer gotoBox;
	/**
	 * Position in the fetched publishers list to open after loading; -1 means none.
	 */
	private Integer gotoPublisher;

	public FragmentShopPublishers()
	{
		super();
		gotoBox = -1;
		gotoPublisher = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_shop, container, false);
		FontUtil.setFontNormal(rootView.findViewById(R.id.lblShopHeader));

		FontUtil.setFontIcon(rootView.findViewById(R.id.icShopHeader));

		fetchPublishers();

		// Wir entfernen hier alle Buttons aus der Actionbar
		((BelvifenActionBarActivity) getActivity()).removeAllActionBarButtons();
		return rootView;
	}

	public void setGotoBox(int newValue)
	{
		this.gotoBox = newValue;
	}

	public void setGotoPublisher(int newValue)
	{
		this.gotoPublisher = newValue;
	}

	/**
	 * Fetches the publishers from the server, shows them in the list and
	 * forwards to a requested publisher or box if one was set.
	 */
	private void fetchPublishers()
	{
		// Shown here rather than in onCreateView, so each retry shows the bar again.
		rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		BelvifenGetRequest belvifenGetRequest = new BelvifenGetRequest(getActivity(), Prefs.URL_SHOP_CONTENT, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Gson gson = new GsonBuilder().create();
				final PublishersHolder publishers = gson.fromJson(response, PublishersHolder.class);
				// When the list is empty or the fragment is detached, nothing is shown and any
				// pending jump stays set.
				if (publishers != null && publishers.publishers != null && publishers.publishers.size() > 0 && isAdded())
				{

					// DEFINE List to work with
					ListView listView = (ListView) rootView.findViewById(R.id.shopgrid);
					listView.setDividerHeight(0);
					listView.setDivider(null);

					// set our adapter and pass the publishers
					listView.setAdapter(new PublishersAdapter(getActivity(), publishers.publishers));

					// set onclicklistener to the list item.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						@Override
						public void onItemClick(AdapterView<?> parent, // The AdapterView
																											// where the click
																											// happened
							View v, // The view within the AdapterView that was clicked
							int position, // The position of the view in the adapter
							long id)
						{
							((ActivityMain) getActivity()).initFragmentShopBoxes(publishers.publishers.get(position));
						}
					});

					// entweder leiten wir mit einem Klick auf einen Publisher weiter
					if (gotoPublisher != -1)
					{
						// hier wird ein Klick auf den gewünschten Publisher ausgeführt
						((ActivityMain) getActivity()).initFragmentShopBoxes(publishers.publishers.get(gotoPublisher));
						// wenn wir dann hier waren wieder auf -1 setzten
						gotoPublisher = -1;
					}
					// ODER wir leiten direkt zu einer Box eines Publishers weiter
					else if (gotoBox != -1)
					{
						boolean boxFound = false;
						// The labelled break ends both loops at the first matching box, so a later
						// box with the same ID is never opened.
						label: for (Publisher publisher : publishers.publishers)
						{
							if (publisher.cardboxes == null)
							{
								continue;
							}
							for (ShopItem box : publisher.cardboxes)
							{
								// suchen wir uns die box heraus in die wird weitergeleitet
								if (box.boxId == gotoBox)
								{
									((ActivityMain) getActivity()).initFragmentShopBoxDetails(box);
									boxFound = true;
									break label;
								}
							}
						}
						// If the box is found under no publisher, a notice is shown instead of
						// navigating.
						if (!boxFound)
						{
							DialogUtils.showDialog(getActivity(), getString(R.string.boxNotAvailableInShop) + " " + Prefs.getApplicationPrefix());
						}
						// wenn wir dann hier waren wieder auf -1 setzten
						gotoBox = -1;
					}
				}
				// es ist vorbei, wir verstecken den progress bar
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				try
				{
					Crashlytics.logException(error);
				}
				catch (Exception ex)
				{
					Timber.e("Fabric was not yet initialized!");
				}
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

				if (!isAdded())
				{
					return;
				}
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401)
				{
					DialogUtils.showDialog(getActivity(), R.string.login_failed);
				}
				else
				{
					DialogUtils.showYesNoDialog(getActivity(), getString(R.string.msg_connection_error_title), getString(R.string.msg_connection_error_msg), getString(R.string.yes), getString(R.string.no), new PositiveNegativeListener()
					{

						@Override
						public void itsDone(boolean itsPositive)
						{
							if (itsPositive)
							{
								Timber.d("Lade den Shop!");
								// Yes sends the request again; pending jump values are kept until
								// a successful load uses them.
								FragmentShopPublishers.this.fetchPublishers();
							}
							else
							{
								Timber.d("Gehe ins Hauptmenü!");
								Intent i = new Intent(getActivity(), ActivityMain.class);
								getActivity().startActivity(i);
							}
						}
					});
				}
			}
		});

		RequestManager.getInstance(getActivity()).makeRequest(belvifenGetRequest);
	}

}
