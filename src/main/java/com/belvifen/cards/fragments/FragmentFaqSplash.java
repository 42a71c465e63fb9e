/*
 * Inflates the activity_faq layout and returns it with no further setup; unlike the other
 * fragments here it extends the androidx Fragment.
 */
package com.belvifen.cards.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvifen.cards.R;

public class FragmentFaqSplash extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_faq, container, false);

		return rootView;
	}
}
