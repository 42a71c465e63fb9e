package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.UniAdapter;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import logging.core.Logger;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Uni;
import com.belvifen.cards.model.UniList;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import java.util.ArrayList;

/**
 *	activity that handles the choosing of a place of study
 *
 *	gets a list of unis from the server
 */
public class ActivityChooseUni extends BaseCardActivity {





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_uni);

		loadUniList();

	}

	ArrayList<Uni> unis;

	/** loads the list of supported unis from the server */
	private void loadUniList(){

		// The request is only built here; it is sent at the end of this method.
		AuthenticatedStringRequest jsObjRequest = new AuthenticatedStringRequest(this, AppPrefs.uniListUrl,

			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					// A null result or an empty list leaves the screen without a list and shows no
					// message.
					UniList uniList = new GsonBuilder().create().fromJson(response, UniList.class);
					// Kept so the success callback in selectUni can look up the uuid and name of
					// the chosen uni.
					unis = uniList != null ? uniList.unis : null;


					if(uniList != null && unis != null && unis.size() > 0){
						ListView listview = (ListView) findViewById(R.id.list_of_unis);
						listview.setDividerHeight(0);
						listview.setDivider(null);

						// add header
						TextView header = new TextView(ActivityChooseUni.this);
						// Padding is in pixels.
						header.setPadding(80, 80, 80, 80);
						header.setText(getString(R.string.uniSelectionHeader));
						// The header is added before setAdapter and takes position 0, so every uni
						// sits one position later.
						listview.addHeaderView(header);

						listview.setAdapter(new UniAdapter(ActivityChooseUni.this, uniList.unis));

						// handle click on item
						listview.setOnItemClickListener(
							new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> a, View v, int position, long id) {

									// the header row has no uni
									if(position < 1)
										return;

									// Position 1 maps to index 0.
									final Uni uni = uniList.unis.get(position-1);		// subtract 1 for header

									Logger.log("*** Uni is: "+uni.uniName);
									Logger.log("*** Number of cardsets: "+uni.cardboxes.length);

									// A uni with no published boxes only gets a toast and no
									// request is sent.
									if(uni.numPublishedBoxes > 0){

										// in case user is a demo account user, do not display any messages but show cardsets right away
										if(AppPrefs.getBooleanPrefWithDefault(ActivityChooseUni.this, "is_demo_account", false)){

											// **** launch a new activity with the list of cardboxes for the selected uni
											Intent uniSpecIntent = new Intent(ActivityChooseUni.this, ActivityListCardsetsOfUni.class);
											// The whole Uni object travels as an extra to the
											// cardset list.
											uniSpecIntent.putExtra("uni", uni);

											startActivity(uniSpecIntent);
										}else{
											// Other users must confirm the switch before any
											// request is sent; only a yes answer calls selectUni.
											DialogUtils.showYesNoDialog(asContext(), "Wirklich Uni wechseln?", "Bist Du Dir sicher, dass Du Deinen bestehenden Kartensatz gegen den einer anderen Uni wechseln möchtest? " +
												"Du kannst jederzeit zu Deiner ursprünglichen Uni zurück wechseln (Lernstatistiken und eigene Karteikarten bleiben erhalten)!", getString(R.string.yes), asContext().getString(R.string.no), new BooleanCallback() {
												@Override
												public void onResult(boolean origValue) {
													if(origValue)
														selectUni(uni.uniKey);
												}
											});
										}

									}else
										HtmlUtils.showToastWithDuration("Für die von Dir gewählte Uni besteht bisher noch kein Kartensatz. Bitte habe noch ein bisschen Geduld " +
											"oder wende Dich an info@support.example für nähere Informationen.", ActivityChooseUni.this, Toast.LENGTH_LONG);


								}
							});


					}
				}

			},

			// Error response listener
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// respond to error
					HtmlUtils.showToast(getString(R.string.error), ActivityChooseUni.this);
				}

			}
		);


		// kick of request
		ImageLoader.getInstance(this).addAuthenticatedRequest(jsObjRequest);

	}


	/** selects the university selected by the user which is associated with the given uniId */
	private void selectUni(final Integer uniId){

		// build payload
		JsonObject payload = new JsonObject();
		// The server receives the uni under the key "uniId".
		payload.addProperty("uniId", uniId);


		// kick off request. in the callback store the uni selection and set the refresh flag
		AuthenticatedJsonRequest req = new AuthenticatedJsonRequest(
			this,
			payload,
			AppPrefs.setUniUrl,
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					// The choice is saved only after the server accepts it.
					AppPrefs.putIntPref(ActivityChooseUni.this, "uni_id", uniId);

					// also store the uni uuid and name

					// find uni in list
					for(Uni uni : unis)
						if(uni.uniKey == uniId){

							AppPrefs.putStringPref(ActivityChooseUni.this, "uni_uuid", uni.uuid);
							AppPrefs.putStringPref(ActivityChooseUni.this, "uni_name", uni.uniName);

							// The refresh flag and the stored uuid and name are set only when the
							// id matches a uni in the loaded list.
							AppPrefs.setNeedsRefresh(getApplicationContext(), true);

							// show toast with uni name
							HtmlUtils.showToast(HtmlUtils.toSpanned(uni.uniName).toString(), ActivityChooseUni.this);
						}

						// The activity closes after the loop whether or not a uni matched.
						finish();
				}

			},

			// Error response listener
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// respond to error
					HtmlUtils.showToast(getString(R.string.error), ActivityChooseUni.this);
				}

			}

		);

		// kick of request
		ImageLoader.getInstance(this).addAuthenticatedRequest(req);
	}




}
