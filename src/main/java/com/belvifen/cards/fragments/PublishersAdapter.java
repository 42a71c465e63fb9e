/*
 * Grid adapter for the shop's list of publishers. Each cell is inflated from the publisher layout.
 * RequestManager loads the publisher's logo file into the image view with its fade loader, and
 * FontUtil shows the name in bold and the description in normal type. The item id is the position.
 * pxToDp converts pixels to density-independent units using the context's display metrics.
 */
package com.belvifen.cards.fragments;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvifen.cards.R;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.util.FontUtil;

import java.util.ArrayList;

/**
 * Populate a grid view of publishers in the shop
 *
 */
public class PublishersAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference, so getCount and getView use the list as it is when they run.
     */
    private ArrayList<Publisher> publishers;

    public PublishersAdapter(Context context, ArrayList<Publisher> publishers)
    {
        this.context = context;
        this.publishers = publishers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return publishers.size();
    }

    @Override
    public Object getItem(int position) {
        return publishers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list is reordered.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        // Inflated without a parent on every call.
        v = inflater.inflate(R.layout.grid_item_publisher, null);
        // Passes the logo file name and the target image view to RequestManager's fade loader.
        RequestManager.getInstance(context).imgFade(publishers.get(position).publisherLogoFile, v.findViewById(R.id.imageView1));

        FontUtil.setFontBold(v.findViewById(R.id.shopItemName), publishers.get(position).publisherName);
        FontUtil.setFontNormal(v.findViewById(R.id.shopItemSmallDescription), publishers.get(position).publisherDescription);

        return v;
    }

    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides by the logical display density, rounded. For example, with density 2 the
        // factor is 2, so 300 px gives 150.
        int dp = Math.round(px / displayMetrics.density);
        return dp;
    }
}
