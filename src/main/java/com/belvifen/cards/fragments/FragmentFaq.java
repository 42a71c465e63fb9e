/*
 * Shows the FAQ string resource as HTML in a WebView, reusing the about screen's layout and its
 * WebView id. Action bar buttons are cleared only when the host is a BelvifenActionBarActivity;
 * other hosts are left as they are.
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
import com.belvifen.cards.activity.BelvifenActionBarActivity;
import com.belvifen.cards.util.TXTUtil;

public class FragmentFaq extends Fragment {

    private LinearLayout rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);

        if (getActivity() instanceof BelvifenActionBarActivity) {
            ((BelvifenActionBarActivity) getActivity()).removeAllActionBarButtons();
        }
        // Same alpha stripping as the about screen: the low 24 bits become a six-digit #RRGGBB
        // string, so the WebView background is opaque.
        int color = ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter) & 0xFFFFFF;
        String colorString = String.format("#%06X", color);
        WebView tv = rootView.findViewById(R.id.textViewAbout);
        tv.setBackgroundColor(Color.parseColor(colorString));
        TXTUtil.showContentInWebView(getString(R.string.faq_content), tv, getActivity());

        return rootView;
    }
}
