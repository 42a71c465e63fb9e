/*
 * Inflates the about screen, clears the host's action bar buttons and renders two joined string
 * resources as HTML in a WebView whose background comes from a color resource. The host must be a
 * BelvifenActionBarActivity, because it is cast without a check. The full HTML is logged at debug
 * level before it is shown.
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

import timber.log.Timber;

public class FragmentAbout extends Fragment {

    private LinearLayout rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);

        ((BelvifenActionBarActivity) getActivity()).removeAllActionBarButtons();

        String html = getString(R.string.about_content_individual) + getString(R.string.about_content_all);

        Timber.d("The ABOUT content is: " + html);

        // Masking with 0xFFFFFF drops the alpha byte, so %06X always yields six hex digits; e.g.
        // 0xFFF5F5F5 becomes "#F5F5F5", which parseColor reads back as fully opaque.
        int color = ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter) & 0xFFFFFF;
        String colorString = String.format("#%06X", color);
        WebView tv = rootView.findViewById(R.id.textViewAbout);
        tv.setBackgroundColor(Color.parseColor(colorString));
        TXTUtil.showContentInWebView(html, tv, getActivity());

        return rootView;
    }
}
