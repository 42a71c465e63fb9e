package com.belvifen.cards.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvifen.cards.R;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.FontUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Populate a grid view of publisher boxes in the shop
 *
 */
public class PublisherBoxesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ListItem> items;

    public PublisherBoxesAdapter(Context context, ArrayList<ListItem> items)
    {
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


    /**
     * Creates a separator view for section items and a publication view with name, price and
     * number of cards for shop items.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        
    	// Items are either SectionItem headings or ShopItems. Anything that is not a SectionItem
    	// is cast to ShopItem, so other ListItem types throw ClassCastException.
    	if (items.get(position) instanceof SectionItem) 
    	{
            v = inflater.inflate(R.layout.grid_item_separator, null);
            SectionItem si = (SectionItem)items.get(position);
            View txt = v.findViewById(R.id.gridItemSeparatorText);
            
            // Heading text is upper-cased with the default locale.
            String txtCaption = (((SectionItem) items.get(position)).getName().toUpperCase());
            FontUtil.setFontBold(v.findViewById(R.id.gridItemSeparatorText), txtCaption);
        }
        else 
        {
            v = inflater.inflate(R.layout.grid_item_publication, null);
            
            ShopItem shopItem = (ShopItem) items.get(position);
            // Set up card box name
            FontUtil.setFontBold(v.findViewById(R.id.shopItemName), shopItem.boxName);

            // Format the price, ensure that always 2 Figures (including 'Cents') are shown
            DecimalFormat df = new DecimalFormat("#0.00");

            // Prices are stored as whole euro cents. For example, 1999 becomes "19.99" and 5
            // becomes "0.05", followed by the currency symbol; the decimal separator follows the
            // default locale. Zero or negative prices leave the label empty.
            if (shopItem.boxPriceInEurocent > 0)
            {
            	// Set up card box price
	            FontUtil.setFontNormal(v.findViewById(R.id.shopItemSmallDescription), df.format(shopItem.boxPriceInEurocent / 100.0) + " " + shopItem.currencySymbol);
            } 
            else
            {
            	FontUtil.setFontNormal(v.findViewById(R.id.shopItemSmallDescription), "");
            }

            // Zero or fewer cards leaves the label empty instead of showing "0 cards".
            if (shopItem.boxNumOfCards > 0)
            {
            	// Set up number of cards found in this particular card box
	            FontUtil.setFontNormal(v.findViewById(R.id.shopItemBuyButton), shopItem.boxNumOfCards + " " + context.getString(R.string.cards));
            } 
            else
            {
            	FontUtil.setFontNormal(v.findViewById(R.id.shopItemBuyButton), "");
            }
        }
        return v;
    }
}
