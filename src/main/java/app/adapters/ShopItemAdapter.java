/*
 * Fills a grid from a mixed list in which CardTextHolder entries become upper-cased separator
 * headers and every other entry is treated as a ShopItem publication tile. Each getView call
 * inflates a fresh view of the matching layout and ignores any recycled one. getItem returns the
 * raw list entry, and getItemId is simply the position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvifen.cards.R;
import com.belvifen.cards.fragments.AbstractCardHolder;
import com.belvifen.cards.fragments.CardTextHolder;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.TypefaceHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShopItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<AbstractCardHolder> items;

	private Context context;

	public ShopItemAdapter(Context context, ArrayList<AbstractCardHolder> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Any entry that is not a CardTextHolder is cast to ShopItem, and the cast throws for any
		// other type.
		if (items.get(position) instanceof CardTextHolder) {
			// The recycled view is discarded because the two kinds of entry use different layouts.
			view = inflater.inflate(R.layout.grid_item_separator, null);
			String text = ((CardTextHolder) items.get(position)).getText().toUpperCase();
			TypefaceHelper.setBoldHtml(view.findViewById(R.id.gridItemSeparatorText), text);
		} else {
			view = inflater.inflate(R.layout.grid_item_publication, null);
			ShopItem item = (ShopItem) items.get(position);
			TypefaceHelper.setBoldHtml(view.findViewById(R.id.shopItemName), item.boxName);
			// The pattern always keeps two decimals: 1250 cents shows as 12.50 and 5 cents as
			// 0.05.
			DecimalFormat formatter = new DecimalFormat("#0.00");
			
			// A price of zero or less leaves the description empty rather than showing 0.00.
			if (item.boxPriceInEurocent > 0) {
				TypefaceHelper.setHtml(view.findViewById(R.id.shopItemSmallDescription), formatter.format(item.boxPriceInEurocent / 100.0d) + " " + item.currencySymbol);
			} else {
				TypefaceHelper.setHtml(view.findViewById(R.id.shopItemSmallDescription), "");
			}
			if (item.boxNumOfCards > 0) {
				// The card count goes into the buy-button view, for example 30 followed by the
				// localized cards string; a count of zero or less leaves it empty.
				TypefaceHelper.setHtml(view.findViewById(R.id.shopItemBuyButton), item.boxNumOfCards + " " + context.getString(R.string.cards));
			} else {
				TypefaceHelper.setHtml(view.findViewById(R.id.shopItemBuyButton), "");
			}
		}

		return view;
	}

}
