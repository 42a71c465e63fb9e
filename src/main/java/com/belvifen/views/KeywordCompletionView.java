/*
 * Token input field for Keyword objects built on TokenCompleteTextView. Each chosen keyword is
 * shown as a chip inflated from keyword_token with the keyword's text. A keyword already among the
 * field's objects is ignored, so it cannot be added twice, and free text without a match becomes a
 * blank keyword.
 */
package com.belvifen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import com.belvifen.cards.R;
import com.belvifen.cards.model.Keyword;

public class KeywordCompletionView extends TokenCompleteTextView<Keyword> {

    public KeywordCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Keyword keyword) {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so layout params apply, with attachToRoot false so the view is
        // returned unattached for the library to place.
        TextView view = (TextView) l.inflate(R.layout.keyword_token, (ViewGroup) getParent(), false);
        view.setText(keyword.getKeywordText());
        return view;
    }

    @Override
    protected Keyword defaultObject(String s) {
        // The typed text is not used; every unmatched entry yields the same keyword with empty
        // text.
        return new Keyword("0", "");
    }

    @Override
    public boolean shouldIgnoreToken(Keyword keyword) {
        // Duplicate detection depends on Keyword's equals, via List.contains.
        return getObjects().contains(keyword);
    }
}
