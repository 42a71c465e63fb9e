/*
 * Builds the main menu by inflating rows into a top and a bottom container and passing each row
 * tap, as that row's label string resource id, to a MenuCallback. The set of rows depends on the
 * app's package name: one prefix gets a partner set without friends or upgrade rows and with FAQ
 * first in the bottom group, while all other packages get the standard set. The shop row appears
 * only when no profile is stored or the profile has shopVisible set, and the upgrade row only for
 * users who are not pro.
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
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.FontUtil;

/*
 * Repräsentiert ein Fragment, um das HAUPT-MENUE aufzubauen.
 * */
public class FragmentMenu extends Fragment {

	private LinearLayout rootView;
	/**
	 * Must be set through setMenuCallback before any row is tapped, because the click handler
	 * calls it without a null check.
	 */
	private MenuCallback callback;
	private LinearLayout topContainer, bottomContainer;

	public FragmentMenu() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The containers come from a fresh inflate on every onCreateView, so buildMenu never adds
		// rows to an already filled container.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_menu, container, false);

		topContainer = (LinearLayout)rootView.findViewById(R.id.menuContainerTop);
		bottomContainer = (LinearLayout)rootView.findViewById(R.id.menuContainerBottom);

		buildMenu();

		return rootView;
	}

	// Setzt einen Callback
	public void setMenuCallback(MenuCallback callback) {
		this.callback = callback;
	}

	// Baut das MENUE auf.
	private void buildMenu() {
			// A null profile counts as shop-visible, so the shop row stays shown until a stored
			// profile says otherwise.
			UserProfile user = Prefs.getProfile(getActivity());
			// ------ Inhalte verschiedener Apps
		if (getActivity().getPackageName().startsWith("com.schluetersche")) { // --- Inhalte fuer die Partner-App

			topContainer.addView(createRow(R.string.icon_home, R.string.menu_home, false));
			topContainer.addView(createRow(R.string.icon_bar_chart, R.string.menu_statistics, false));
			if (user == null || user.shopVisible)
				topContainer.addView(createRow(R.string.icon_shopping_cart, R.string.menu_shop, false));

			bottomContainer.addView(createRow(R.string.icon_question_sign, R.string.menu_faq, true));
			bottomContainer.addView(createRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
			bottomContainer.addView(createRow(R.string.icon_cog, R.string.menu_settings, true));
			bottomContainer.addView(createRow(R.string.icon_info, R.string.menu_about, true));
			bottomContainer.addView(createRow(R.string.icon_signout, R.string.menu_logout, true));

		} else { // --- Inhalte fuer Standard-Apps

			if (!Prefs.isProUser(getActivity())) {
				// The upgrade row is added first in the top group, and both its icon and its label
				// are tinted yellow.
				View upgrade = createRow(R.string.icon_star, R.string.menu_upgrade, false);
				((TextView) upgrade.findViewById(R.id.menu_item_icon)).setTextColor(Color.YELLOW);
				((TextView) upgrade.findViewById(R.id.menu_item_label)).setTextColor(Color.YELLOW);
				topContainer.addView(upgrade);
			}
			topContainer.addView(createRow(R.string.icon_home, R.string.menu_home, false));
			topContainer.addView(createRow(R.string.icon_bar_chart, R.string.menu_statistics, false));
			topContainer.addView(createRow(R.string.icon_smile, R.string.menu_friends, false));
			if (user == null || user.shopVisible)
				topContainer.addView(createRow(R.string.icon_shopping_cart, R.string.menu_shop, false));

			bottomContainer.addView(createRow(R.string.icon_cog, R.string.menu_settings, true));
			bottomContainer.addView(createRow(R.string.icon_question_sign, R.string.menu_faq, true));
			bottomContainer.addView(createRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
			bottomContainer.addView(createRow(R.string.icon_info, R.string.menu_about, true));
			bottomContainer.addView(createRow(R.string.icon_signout, R.string.menu_logout, true));
		}
	}

	// Hilfsmethode fuer ein Item im Menue
	private View createRow(int icon, int label, boolean omitSeparator) {

		// untere Rows bekommen ein eigenes Layout
		int rowLayout = R.layout.row_main_menu;
		// Bottom rows pass true and get the separate bottom row layout; top rows keep the default
		// one.
		if (omitSeparator) {
			rowLayout = R.layout.row_main_menu_bottom;
		}

		LayoutInflater li = LayoutInflater.from(getActivity());
		View row = li.inflate(rowLayout, null);
		
		// Icon
		FontUtil.setFontIcon(row.findViewById(R.id.menu_item_icon), getString(icon));
		
		// Label
		FontUtil.setFontNormal(row.findViewById(R.id.menu_item_label), getString(label));
		
		// The captured label resource id identifies the selection; e.g. a tap on the settings row
		// calls onSelect(R.string.menu_settings).
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Callback feuern
				callback.onSelect(label);
				
			}
		});
		
		return row;
	}

} // class
