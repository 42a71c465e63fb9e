/*
 * Loads a newsfeed from the server with a GET request and fills a list container with one tappable
 * row per entry, each showing text, date and an optional avatar. During loading a progress bar is
 * shown and the no-news hint is hidden; both the response handler and the error handler hide the
 * progress bar again. Empty or unparseable feeds show the no-news hint, while request errors other
 * than 401 offer a yes/no dialog whose yes answer runs loadNewsfeed again.
 */
package com.belvifen.cards.fragments;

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
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.NewsfeedHolder;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import timber.log.Timber;

/*
 * Repräsentiert das FEED-Fragment.
 * */
public class FragmentNewsfeed extends Fragment {

	private RelativeLayout rootView;

	public FragmentNewsfeed() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_newsfeed, container, false);

		// --- Icon und Überschrift einstellen
		FontUtil.setFontNormal(rootView.findViewById(R.id.lblNewsfeedHeader));
		FontUtil.setFontIcon(rootView.findViewById(R.id.icNewsfeedHeader));
		
		// --- Laden
		loadNewsfeed();
		return rootView;
	}

	// Läd den Newsfeed nach. Wird erneut aufgerufen, wenn das Lesen fehlschlägt
	// und der Benutzer einen neuen Versuch wünscht.
	private void loadNewsfeed() {
		
		// --- Nachrichtenblock entfernen und stattdessen Lade-Animation
		rootView.findViewById(R.id.noNews).setVisibility(View.GONE);
		// Every call, including a retry from the error dialog, resets the screen to its loading
		// state before the request is queued.
		rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		
		// --- NewsFeed Abfrage
		BelvifenGetRequest r = new BelvifenGetRequest(getActivity(), Prefs.URL_NEWSFEED, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					// Das Feed holen und in die Struktur nehmen
					Gson gson = new GsonBuilder().create();
					// Gson returns null for an empty response body, and the next check treats that
					// the same as an empty list.
					final NewsfeedHolder nf = gson.fromJson(response, NewsfeedHolder.class);

					// --- Wenn es eine Antwort gibt, dann in dieser Form ablesen
					if (nf != null && nf.newsfeed != null && nf.newsfeed.size() > 0) {

						rootView.findViewById(R.id.noNews).setVisibility(View.GONE);
						LinearLayout container = (LinearLayout) rootView.findViewById(R.id.containerNewsfeed);

						// Alle Einträge bekommen eigene Views mit Style
						for (int i = 0; i < nf.newsfeed.size(); i++) {
							LayoutInflater li = LayoutInflater.from(getActivity());
							View view = li.inflate(R.layout.list_row_newsfeed, null);
							// The key is copied into a final local, so each row's click listener
							// keeps the key of its own entry.
							final String userKey = nf.newsfeed.get(i).userKey;
							
							// Felder setzen
							FontUtil.setFontNormal(view.findViewById(R.id.txtFeed), nf.newsfeed.get(i).message_stripped);
							FontUtil.setFontNormal(view.findViewById(R.id.txtFeedDate), nf.newsfeed.get(i).date);

							// --- Avatar nachladen
							if (nf.newsfeed.get(i).avatarUrl != null) {
								// A failure while loading an avatar is swallowed, so one bad image
								// does not stop the remaining rows.
								try {
									RequestManager.getInstance(getActivity()).img(nf.newsfeed.get(i).avatarUrl,
											(ImageView) view.findViewById(R.id.imgFeed));
								} catch (Exception e) {
								}
							}

							// --- Einträge in Feed klickbar
							view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent i = new Intent(getActivity(), ActivityProfile.class);
									// The profile activity gets the key as the "userId" extra;
									// String.valueOf turns a null key into the text "null".
									i.putExtra("userId", String.valueOf(userKey));
									getActivity().startActivity(i);									
								}
							});
							
							// Einfügen in den Container
							container.addView(view);
						}
					} else {
						// Keine Einträge: Hinweis anzeigen
						rootView.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while building rows, including a malformed response, falls
					// back to the no-news hint, and a failure of that fallback is ignored too.
					try {
						rootView.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
					} catch (Exception ee) {
					}
				}
				// Reached after the filled branch, the empty branch and the failed branch, so the
				// spinner stops on every response.
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Crash reporting can throw before it is initialized; that is only logged, and
				// error handling goes on.
				try {
					Crashlytics.logException(error);
				} catch (Exception ex) {
					Timber.e("Fabric was not yet initialized!");
				}
				// The spinner is hidden before the isAdded check, so it stops even for a detached
				// fragment, where getString and the dialog could not use an activity.
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

				// Every error but a 401 offers a retry, also one without a network response.
				if (error != null && isAdded()) {
					// A 401 ends the handling silently, so the feed stays empty with neither the
					// hint nor a dialog.
					NetworkResponse networkResponse = error.networkResponse;
						if (networkResponse != null && networkResponse.statusCode == 401) {
							return;
						}
						DialogUtils.showYesNoDialog(getActivity(), getString(R.string.msg_connection_error_title), getString(R.string.msg_connection_error_msg), getString(R.string.yes), getString(R.string.no), new PositiveNegativeListener() {

							@Override
							public void itsDone(boolean positive) {
								// Only yes reloads; no leaves the screen with no entries and with
								// the hint still hidden.
								if (positive) {
									// --- nachladen
									loadNewsfeed();
								}
							}
						});
				}
			}
		});

		RequestManager.getInstance(getActivity()).makeRequest(r);
	}
	
}
