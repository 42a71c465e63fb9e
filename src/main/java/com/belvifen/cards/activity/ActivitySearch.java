/*
 * Lists the cards of one card box, named by the "cardBoxNbr" intent extra, and filters them as the
 * user types in an action-bar SearchView. Both text change and submit call searchCards. Non-empty
 * text runs a database search; null or empty text reloads the whole box. Each load builds a new
 * CardListAdapter and sets it on the list. The home button finishes the activity.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.adapters.CardListAdapter;
import app.db.CardDatabase;

import com.belvifen.cards.R;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;

import logging.core.Logger;

public class ActivitySearch extends BaseCardActivity implements SearchView.OnQueryTextListener{
	/**
	 * Both fields are replaced with new objects on every load or search.
	 */
	private ListView cardListView;
	private CardListAdapter cardAdapter;
	
	private void searchCards(String searchString){
		// Typing "ab" searches for "ab"; clearing the field back to "" restores the full box.
		if(searchString != null && searchString.length() > 0){
			// Unlike loadCardBoxCards, this path does not check whether the extra is missing or
			// empty before searching.
			String cardBoxNbr = getIntent().getStringExtra("cardBoxNbr");
			Card[] cards = CardDatabase.getInstance(this).searchCards(cardBoxNbr, searchString);
			cardAdapter = new CardListAdapter(this, cards);
			cardAdapter.setListView(cardListView);
			cardListView.setAdapter(cardAdapter);
		}
		else{
			loadCardBoxCards();
		}
	}
	
	private void loadCardBoxCards(){
		// If the extra is missing or empty, the list keeps whatever adapter it already has.
		if(getIntent().hasExtra("cardBoxNbr")){
			String cardBoxNbr = getIntent().getStringExtra("cardBoxNbr");
			if(cardBoxNbr != null && !cardBoxNbr.equals("")){
				CardBox box = CardDatabase.getInstance(this).getBox(cardBoxNbr);
				// null is passed for all three filter arguments.
				Card[] cards = CardDatabase.getInstance(this).getFilteredCards(box, null, null, null);
				cardAdapter = new CardListAdapter(this, cards);
				cardAdapter.setListView(cardListView);
				cardListView.setAdapter(cardAdapter);
			}
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchCards(query);
		// Returning true marks the query event as handled.
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String newSearchString) {
		searchCards(newSearchString);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		cardListView = (ListView) findViewById(R.id.listOfCards);
		cardListView.setDivider(null);
		cardListView.setDividerHeight(0);
		loadCardBoxCards();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_search, menu);
		
		MenuItem searchItem = menu.findItem(R.id.search);
		// If the item has no SearchView, no listener is registered and typing never triggers
		// searchCards.
		SearchView searchView = (SearchView)searchItem.getActionView();
		if (searchView != null) {
			// The text color is set on the inner edit field found by the appcompat search_src_text
			// id.
			SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
			searchText.setTextColor(getResources().getColor(R.color.belvifen_actionbar_control_element_text));
			
			Logger.info("searchView ist NICHT null.");
			searchView.setOnQueryTextListener(this);
			// setIconified(false) opens the search field at once instead of showing only the icon.
			searchView.setIconified(false);
		}
		else Logger.info("searchView IST null.");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // The home (up) button closes the screen.
        case android.R.id.home:
        	finish();
        	return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	};
}
