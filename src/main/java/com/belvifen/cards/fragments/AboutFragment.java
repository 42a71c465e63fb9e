/*
 * Builds the about screen: inflates a layout, clears the host activity's action bar buttons, and
 * loads two string resources, joined together, as HTML into a WebView with a background color from
 * the theme.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.util.HtmlUtils;

/**
 * 
 * A fragment displaying static HTML containing information about the app.
 *
 */
public class AboutFragment extends Fragment {

	private LinearLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The host must be a BaseCardActivity, because the cast on the next line is not checked.
    	rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);
    	((BaseCardActivity)getActivity()).clearActionBarButtons();
    	
    	String aboutContent = getString(R.string.about_content_individual) + getString(R.string.about_content_all);
        Timber.d("The ABOUT content is: " + aboutContent);

    	// Masking with 0xFFFFFF drops the alpha byte and %06X pads to six hex digits, so
    	// 0x80F0F0F0 becomes "#F0F0F0", which parseColor reads back as fully opaque.
    	String bgColorBehind = String.format("#%06X", (ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter) & 0xFFFFFF));
        WebView webView = (WebView) rootLayout.findViewById(R.id.textViewAbout);
        webView.setBackgroundColor(Color.parseColor(bgColorBehind));

    	HtmlUtils.loadHtmlIntoWebView(aboutContent, webView, getActivity());

        return rootLayout;
    }

}
