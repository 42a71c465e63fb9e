/*
 * Shows the FAQ screen: it sets the action-bar title, inflates the layout and renders the FAQ
 * string resource, which holds HTML markup, into a TextView through HtmlUtils.toSpanned.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.belvifen.cards.R;
import com.belvifen.cards.util.HtmlUtils;

public class ActivityFaq extends BaseCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.menu_faq));
        setContentView(R.layout.activity_faq);

        TextView faqTextView = (TextView) findViewById(R.id.splashFaq);
        faqTextView.setText(HtmlUtils.toSpanned(getString(R.string.faq_content_splash)));
    }
}
