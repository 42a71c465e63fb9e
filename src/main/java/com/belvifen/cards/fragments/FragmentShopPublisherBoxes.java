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
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublishersHolder;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows the boxes of one publisher, grouped under category headings. The publisher comes either as
 * a serialized argument or as a position in the publishers list fetched from the shop.
 */
public class FragmentShopPublisherBoxes extends Fragment
{
	private RelativeLayout rootView;
	private Publisher publisher;
	/**
	 * Position in the fetched publishers list, used as an index; it is read only in the
	 * "publisherNumber" mode.
	 */
	private int publisherNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_shop, container, false);
		FontUtil.setFontIcon(rootView.findViewById(R.id.icShopHeader));

		// welcher mode ist es?
		// wenn ein publisher als Argument mitgegeben wurde und fuellen der boxliste
		if (getArguments().containsKey("publisher"))
		{
			this.publisher = (Publisher) getArguments().getSerializable("publisher");
			Timber.d("showing publisher: " + this.publisher.publisherName);
			FontUtil.setFontNormal(rootView.findViewById(R.id.lblShopHeader), this.publisher.publisherName);
			loadBoxes();
		}
		else if (getArguments().containsKey("publisherNumber"))
		{
			// wenn eine publisher ID mit gegeben wurde
			// welche hier in publisherNumber abgelegt wird
			// DANN holen wir uns von der API die ganze Liste und schauen dann ob
			// es passt
			this.publisherNumber = getArguments().getInt("publisherNumber");
			// In this mode the boxes appear only once the response arrives, so the list stays
			// empty until then.
			fetchPublishers();
		}
		return rootView;
	}

	/**
	 * Lade die Boxen aus dem mitgegebenen Publisher Objekt
	 */
	private void loadBoxes()
	{
		rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

		if (publisher != null && publisher.cardboxes != null && publisher.cardboxes.size() > 0)
		{

			ArrayList<Object> items = new ArrayList<Object>();
			// Starts empty, so the first box with a non-empty category always opens a section.
			String lastSection = "";
			for (ShopItem shopbox : this.publisher.cardboxes)
			{
				// wenn wir nun einen wechsel der Kategorie haben
				// fügen wir ein Section Element ein
				if (shopbox.categoryNamePureText != null && !shopbox.categoryNamePureText.equals("") && !shopbox.categoryNamePureText.equals(lastSection))
				{
					SectionItem section = new SectionItem();
					section.setName(shopbox.categoryNamePureText);
					items.add(section);
					lastSection = shopbox.categoryNamePureText;
					Timber.d("*** Adding section: " + shopbox.categoryNamePureText);
				}

				// und natürlich dann auch noch die ganze box selbst einfügen
				Timber.d("*** Adding box " + shopbox.boxName + " with category: " + shopbox.categoryNamePureText);
				items.add(shopbox);
			}

			// DEFINE List to work with
			ListView listView = (ListView) rootView.findViewById(R.id.shopgrid);
			listView.setDividerHeight(0);
			listView.setDivider(null);

			// set our adapter and pass the sections and boxes
			listView.setAdapter(new PublisherBoxesAdapter(getActivity(), items));

			// set onclicklistener to the list item.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				// The items list mixes SectionItem and ShopItem, so a position indexes both kinds;
				// clicks on headings are ignored.
				@Override
				public void onItemClick(AdapterView<?> parent, // The AdapterView
																									// where the click
																									// happened
					View v, // The view within the AdapterView that was clicked
					int position, // The position of the view in the adapter
					long id)
				{
					// show the BoxDetailsFragment only when its no Section but a
					// ShopItem
					if (items.get(position) instanceof ShopItem)
					{
						((ActivityMain) getActivity()).initFragmentShopBoxDetails((ShopItem) items.get(position));
					}
				}
			});
		}

		// loadBoxes runs synchronously, so the bar shown at its start is hidden again within the
		// same call.
		rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	/**
	 * Frage alle Publisher vom System ab
	 */
	private void fetchPublishers()
	{
		BelvifenGetRequest belvifenGetRequest = new BelvifenGetRequest(getActivity(), Prefs.URL_SHOP_CONTENT, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Gson gson = new GsonBuilder().create();
				PublishersHolder publishers = gson.fromJson(response, PublishersHolder.class);
				// isAdded skips the UI work when the response arrives after the fragment was
				// detached and getActivity would return null.
				if (publishers != null && publishers.publishers != null && publishers.publishers.size() > 0 && isAdded())
				{
					// getten des aktuellen publishers
					publisher = publishers.publishers.get(publisherNumber);

					FontUtil.setFontNormal(rootView.findViewById(R.id.lblShopHeader), publisher.publisherName);

					loadBoxes();

				}
				// es ist vorbei, wir verstecken den progress bar
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Logging to Crashlytics throws if it is not yet initialized; the catch keeps the
				// rest of the error handling running.
				try
				{
					Crashlytics.logException(error);
				}
				catch (Exception ex)
				{
					Timber.e("Fabric was not yet initialized!");
				}
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

				// A 401 means the credentials were rejected, so only a notice is shown and no
				// retry is offered.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401)
				{
					DialogUtils.showDialog(getActivity(), R.string.login_failed);
				}
				else if (isAdded())
				{
					DialogUtils.showYesNoDialog(getActivity(), getString(R.string.msg_connection_error_title), getString(R.string.msg_connection_error_msg), getString(R.string.yes), getString(R.string.no), new PositiveNegativeListener()
					{

						@Override
						public void itsDone(boolean itsPositive)
						{
							if (itsPositive)
							{
								Timber.d("Lade den Shop!");
								// Yes sends the same request again; each new failure shows this
								// dialog again.
								FragmentShopPublisherBoxes.this.fetchPublishers();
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
