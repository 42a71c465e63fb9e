/*
 * Backs a grid of publishers. For each position it inflates a grid_item_publisher cell, starts an
 * asynchronous logo load through the shared app.images.ImageLoader singleton, and fills in the
 * bold name and the description from HTML text via TypefaceHelper.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.images.ImageLoader;

import com.belvifen.cards.R;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.util.TypefaceHelper;

import java.util.ArrayList;

public class PublisherAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	private ArrayList<Publisher> publishers;

	public PublisherAdapter(Context context, ArrayList<Publisher> publishers) {
		super();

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
		// Ids are the list positions, so an item's id changes if the caller reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new cell is inflated for every position; convertView is not reused.
		View v = inflater.inflate(R.layout.grid_item_publisher, null);

		ImageLoader imageLoader = ImageLoader.getInstance(context);
		// The logo is set later from a Volley callback, and imageView1 must be an ImageView
		// because loadImageIntoView casts it when the bitmap arrives.
		imageLoader.loadImageIntoView(publishers.get(position).publisherLogoFile, v.findViewById(R.id.imageView1));

		TypefaceHelper.setBoldHtml(v.findViewById(R.id.shopItemName), publishers.get(position).publisherName);
		TypefaceHelper.setHtml(v.findViewById(R.id.shopItemSmallDescription), publishers.get(position).publisherDescription);

		return v;
	}

}
