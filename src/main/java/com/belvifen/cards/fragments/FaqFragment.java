/*
 * Builds the FAQ screen by reusing the about layout and its WebView, clearing action bar buttons
 * only when the host is a BaseCardActivity, and loading one HTML string resource over an opaque
 * theme background color.
 */
package com.belvifen.cards.fragments;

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
 * A fragment displaying static HTML containing answers to frequently asked questions.
 * 
 *
 */
public class FaqFragment extends Fragment {

	private LinearLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);
        
    	// The type check lets this fragment sit in any activity, unlike the about screen, which
    	// casts without checking.
    	if (getActivity() instanceof BaseCardActivity) {
    		((BaseCardActivity)getActivity()).clearActionBarButtons();
    	}

    	// The alpha byte is masked off before formatting, so the parsed background color is always
    	// opaque.
    	String bgColorBehind = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter)));
        WebView webView = (WebView) rootLayout.findViewById(R.id.textViewAbout);
        webView.setBackgroundColor(Color.parseColor(bgColorBehind));

    	HtmlUtils.loadHtmlIntoWebView(getString(R.string.faq_content), webView, getActivity());

        return rootLayout;
    }

}
