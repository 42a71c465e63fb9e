/*
 * Lists the card boxes of the university passed as the serializable "uni" extra. The university's
 * name appears as a bold, centred header row above the boxes.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.CardBoxAdapter;

import com.belvifen.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Uni;
import com.belvifen.cards.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity that lists the card boxes of a university
 */
public class ActivityListCardsetsOfUni extends BaseCardActivity {

    private Uni uni;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_list_cardsets_of_uni);
        // The intent must carry extras with a "uni" entry; the name and box array are read
        // immediately.
        uni = (Uni) (getIntent().getExtras().getSerializable("uni"));
        Timber.d("*** Name of Uni: " + uni.uniName);
        Timber.d("*** Number of cardsets: " + uni.cardboxes.length);
        this.clearActionBarButtons();

        ListView lv = (ListView) findViewById(R.id.list_of_cardboxes);
        lv.setDividerHeight(0);
        // Copied into an ArrayList so the adapter gets a resizable list rather than the fixed-size
        // view that Arrays.asList returns.
        List<CardBox> cardboxes = Arrays.asList(uni.cardboxes);
        CardBoxAdapter boxAdapter = new CardBoxAdapter(this, new ArrayList<CardBox>(cardboxes));

        TextView tv = new TextView(this);
        tv.setPadding(80, 80, 80, 80);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextSize(20);
        tv.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        tv.setText(HtmlUtils.toSpanned(uni.uniName));
        // The header is added before setAdapter, and it takes position 0 of the list, so adapter
        // items start at list position 1.
        lv.addHeaderView(tv);
        lv.setAdapter(boxAdapter);
    }


}
