/*
 * Shows a leaderboard of the user's top friends, above a collapsible explanation of study points.
 * onCreate sets up the explanation panel, whose open or closed state persists in the boolean
 * preference "showStudyPointsExplanation", then shows a loading animation and calls loadRanking.
 * loadRanking queues an authenticated request to rankingUrl. On success it parses a Ranking and
 * inflates one fragment_user row per entry of top10Friends into rankingContainer. Tapping a row
 * opens ActivityProfile for that user. The error path only hides the loading animation.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.AuthenticatedStringRequest;
import app.net.RequestQueueManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Ranking;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;

public class ActivityRanking extends BaseCardActivity {

	/**
	 * Rows are appended to rankingContainer and existing ones are never removed, so a second call
	 * adds a second set of rows.
	 */
	public void loadRanking(){
		AuthenticatedStringRequest request = new AuthenticatedStringRequest(
				this,
				AppPrefs.rankingUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(findViewById(R.id.fragmentLoadingAnimation) != null){
							findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
						}
						Ranking ranking = new GsonBuilder().create().fromJson(response, Ranking.class);
						// A null or empty top10Friends adds no rows; the loading animation is
						// still hidden above, so the container stays empty.
						if(ranking.top10Friends != null && ranking.top10Friends.length > 0){
							LayoutInflater inflater = getLayoutInflater();
							// One Volley image loader is shared by all rows in this response.
							ImageLoader imageLoader = RequestQueueManager.getInstance(getApplicationContext()).getImageLoader();
							// user is final because the click listener below captures it.
							for(final User user: ranking.top10Friends){
								// Each row is inflated without a parent and attached afterwards
								// with addView.
								View view = inflater.inflate(R.layout.fragment_user, null);
								TextView userName = view.findViewById(R.id.userName);
								userName.setText(user.userName);
								
								TextView userScore = view.findViewById(R.id.userScore);
								// Score and position are turned into decimal text with
								// String.valueOf before being shown.
								userScore.setText(String.valueOf(user.score));
								
								TextView userPosition = view.findViewById(R.id.userPosition);
								userPosition.setText(String.valueOf(user.rankingPosition));
								
								CircleImageView userImage = view.findViewById(R.id.userPicture);
								imageLoader.get(user.avatarUrl, ImageLoader.getImageListener(userImage, android.R.drawable.arrow_up_float, android.R.drawable.ic_menu_gallery));
								userImage.setImageUrl(user.avatarUrl, imageLoader);
								
								view.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent profileIntent = new Intent(ActivityRanking.this, ActivityProfile.class);				
										// The id is sent as a string under "userId", which
										// ActivityProfile reads with getStringExtra. For example,
										// user id 42 becomes "42".
										profileIntent.putExtra("userId", String.valueOf(user.userId));
										startActivity(profileIntent);
									}
								});
								((LinearLayout) findViewById(R.id.rankingContainer)).addView(view);
							}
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

		app.images.ImageLoader.getInstance(this).addAuthenticatedRequest(request); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);
		
		final View explanationView = findViewById(R.id.ranking_explanation);
		
		TypefaceHelper.setIconFont(explanationView.findViewById(R.id.overview_icon_ranking));
		
		((TextView) explanationView.findViewById(R.id.studyPointsExplanation)).setText(HtmlUtils.toSpanned(getString(R.string.studyPointsExplanation)));
		// The default applies only while the preference has never been stored, so a first visit
		// shows the explanation.
		Boolean showExplanationByDefault = true;
		
		boolean showExplanation = AppPrefs.getBooleanPrefWithDefault(this, "showStudyPointsExplanation", showExplanationByDefault);
		// Visible text pairs with an up arrow and the "hide" label, and hidden text with a down
		// arrow and the "show" label. The click handler below keeps these pairings.
		if(showExplanation){
			explanationView.findViewById(R.id.studyPointsExplanation).setVisibility(View.VISIBLE);
			TypefaceHelper.setIconText(explanationView.findViewById(R.id.showHideStudyPointsExplanation), getString(R.string.icon_arrow_up)+" "+getString(R.string.hideStudyPointsExplanation));
		}
		else{
			explanationView.findViewById(R.id.studyPointsExplanation).setVisibility(View.GONE);
			TypefaceHelper.setIconText(explanationView.findViewById(R.id.showHideStudyPointsExplanation), getString(R.string.icon_arrow_down)+" "+getString(R.string.showStudyPointsExplanation));
		}
		
		explanationView.findViewById(R.id.showHideStudyPointsExplanation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the current visibility rather than the preference, then stores
				// the new state so the next onCreate restores it.
				if(explanationView.findViewById(R.id.studyPointsExplanation).getVisibility() == View.VISIBLE){
					explanationView.findViewById(R.id.studyPointsExplanation).setVisibility(View.GONE);
					TypefaceHelper.setIconText(explanationView.findViewById(R.id.showHideStudyPointsExplanation), getString(R.string.icon_arrow_down)+" "+getString(R.string.showStudyPointsExplanation));
					AppPrefs.putBooleanPref(ActivityRanking.this, "showStudyPointsExplanation", false);
				}
				else{
					explanationView.findViewById(R.id.studyPointsExplanation).setVisibility(View.VISIBLE);
					TypefaceHelper.setIconText(explanationView.findViewById(R.id.showHideStudyPointsExplanation), getString(R.string.icon_arrow_up)+" "+getString(R.string.hideStudyPointsExplanation));
					AppPrefs.putBooleanPref(ActivityRanking.this, "showStudyPointsExplanation", true);
				}
			}
		});
		
		// The loading view is shown or inflated before loadRanking, so its listeners can hide it.
		// When it is inflated, it goes into rankingContainer ahead of the rows added later.
		if(findViewById(R.id.fragmentLoadingAnimation) != null){
			findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
		}
		else{
			LinearLayout container = (LinearLayout) findViewById(R.id.rankingContainer);
			LayoutInflater inflater = LayoutInflater.from(asActivity());
			inflater.inflate(R.layout.fragment_loading_animation, container, true);
		}
		
	    loadRanking();
	}
}
