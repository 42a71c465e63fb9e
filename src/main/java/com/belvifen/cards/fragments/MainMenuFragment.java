/*
 * Builds the main navigation menu as inflated rows split into a top and a bottom container.
 * onCreateView finds both containers and then calls populateMenu, which picks the row set from the
 * package name, the pro flag and the saved profile. Each row reports its label string resource id
 * to the listener given through setListener, so that listener must be set before any row is
 * tapped.
 */
package com.belvifen.cards.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.TypefaceHelper;

/**
 * 
 * A fragment displaying menu elements like settings, shop etc.
 * 
 *
 */
public class MainMenuFragment extends Fragment {

	private LinearLayout menuRoot;
	private CardPositionListener listener;
	private LinearLayout topContainer;
	private LinearLayout bottomContainer;
	
	/**
	 * Inflates one row with an icon glyph and an HTML label, both taken from string resources; the
	 * flag swaps in the bottom row layout, which every row in the bottom container uses.
	 */
	private View createMenuRow(int icon, int text, boolean showUnderline){
		int rowLayout = R.layout.row_main_menu;
		
		if (showUnderline) {
			rowLayout = R.layout.row_main_menu_bottom;
		}
		
		View row = LayoutInflater.from(getActivity()).inflate(rowLayout, null);
		TypefaceHelper.setIconText(row.findViewById(R.id.menu_item_icon), getString(icon));
		TypefaceHelper.setHtml(row.findViewById(R.id.menu_item_label), getString(text));
		
		row.setOnClickListener(new View.OnClickListener() { 
             @Override
             public void onClick(View v) { 
            	 // The label resource id, such as R.string.menu_home, doubles as the identifier of
            	 // the chosen entry.
            	 listener.onPositionChanged(text);
             } 
        });
		
		return row;
	} 
	
	private void populateMenu() {
		// A null profile, as when none is saved, shows the shop row in either branch.
		UserProfile profile = AppPrefs.getSavedProfile(getActivity());
		
		// Builds with this package prefix get a shorter menu with no upgrade or friends rows, and
		// their bottom order is FAQ, feedback, settings.
		if (getActivity().getPackageName().startsWith("com.partnerbrand.app")) {
			topContainer.addView(createMenuRow(R.string.icon_home, R.string.menu_home, false));
			topContainer.addView(createMenuRow(R.string.icon_bar_chart, R.string.menu_statistics, false));
			if (profile == null || profile.shopVisible) {
				topContainer.addView(createMenuRow(R.string.icon_shopping_cart, R.string.menu_shop, false));
			}
			
			bottomContainer.addView(createMenuRow(R.string.icon_question_sign, R.string.menu_faq, true));
			bottomContainer.addView(createMenuRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
			bottomContainer.addView(createMenuRow(R.string.icon_cog, R.string.menu_settings, true));
		} else {
			// Users without pro see a yellow upgrade row placed first, above home.
			if (!AppPrefs.isProActive(getActivity())) {
				View row = createMenuRow(R.string.icon_star, R.string.menu_upgrade, false);
				TextView iconTextView = (TextView) row.findViewById(R.id.menu_item_icon);
				iconTextView.setTextColor(Color.YELLOW);
				TextView labelTextView = (TextView) row.findViewById(R.id.menu_item_label);
				labelTextView.setTextColor(Color.YELLOW);
				topContainer.addView(row);
			}
			topContainer.addView(createMenuRow(R.string.icon_home, R.string.menu_home, false));
			topContainer.addView(createMenuRow(R.string.icon_bar_chart, R.string.menu_statistics, false));
			topContainer.addView(createMenuRow(R.string.icon_smile, R.string.menu_friends, false));
			if (profile == null || profile.shopVisible) {
				topContainer.addView(createMenuRow(R.string.icon_shopping_cart, R.string.menu_shop, false));
			}
			
			bottomContainer.addView(createMenuRow(R.string.icon_cog, R.string.menu_settings, true));
			bottomContainer.addView(createMenuRow(R.string.icon_question_sign, R.string.menu_faq, true));
			bottomContainer.addView(createMenuRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
		}
		
		// About and logout close the bottom list in both branches.
		bottomContainer.addView(createMenuRow(R.string.icon_info, R.string.menu_about, true));
		bottomContainer.addView(createMenuRow(R.string.icon_signout, R.string.menu_logout, true));
	}
	
    public void setListener(CardPositionListener listener) {
		this.listener = listener;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	this.menuRoot = (LinearLayout) inflater.inflate(R.layout.fragment_menu, container, false);
    	// Both containers must be assigned before populateMenu runs, since it appends rows to
    	// them.
    	this.topContainer = (LinearLayout) this.menuRoot.findViewById(R.id.menuContainerTop);
    	this.bottomContainer = (LinearLayout) this.menuRoot.findViewById(R.id.menuContainerBottom);
        
        populateMenu();
        
        return menuRoot;
    }
    
}
