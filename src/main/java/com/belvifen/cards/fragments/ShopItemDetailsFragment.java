/*
 * Shows one shop item, passed in as a Serializable argument, with its name, card count, buy and
 * rent prices and an HTML description. onCreate decides once whether Firebase Analytics is used.
 * onCreateView then shows or hides the buy block and each rent option based on the four prices,
 * all in cents. It wires the buttons to ActivityMain's activateCardBox, purchaseItem or
 * purchaseLease, so the host must be an ActivityMain.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;

import java.text.DecimalFormat;

/**
 * 
 * A Fragment for displaying the details of a certain shop item.
 *
 */
public class ShopItemDetailsFragment extends Fragment {

	
	/** Reusable root layout member */
	private LinearLayout rootLayout;
	/** The shop item that is being displayed */
	private ShopItem shopItem;
	/** Google Firebase Analytics (in case it's enabled) */
	private FirebaseAnalytics analytics;
	
	/**
	 * Will initialize the analytics member in case analytics is enabled in the user's profile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserProfile profile = AppPrefs.getSavedProfile(getActivity());
		// analytics stays null unless the saved profile enables analytics at creation time.
		if (profile != null && profile.enableGoogleAnalytics) {
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}
		
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_shop_cardbox_details, container, false);
        
        // The arguments must hold a ShopItem under the key "shopItem"; a missing bundle or entry
        // throws before anything is shown.
        shopItem = (ShopItem) getArguments().getSerializable("shopItem");
        
        TypefaceHelper.setBoldHtml(rootLayout.findViewById(R.id.shopItemName), shopItem.boxName);
		
        long numberOfCards = shopItem.boxNumOfCards;
		// A box of 12 cards shows 12 followed by the cards label; a zero or negative count leaves
		// the line empty.
		String description = (numberOfCards > 0 ? shopItem.boxNumOfCards + " " + getString(R.string.cards) : "");
		TypefaceHelper.setHtml(rootLayout.findViewById(R.id.shopItemSmallDescription), description);
		
        // The pattern #0.00 keeps at least one integer digit and two decimals: 1999 cents prints
        // as 19.99 and 50 cents as 0.50.
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		
		// BUY BLOCK
        if (shopItem.boxPriceInEurocent > 0 || ((shopItem.priceOneMonth == 0 && shopItem.priceThreeMonths == 0 && shopItem.priceOneYear == 0))) {
    		// The buy block is wired when the box has a price, or when every price is zero, which
    		// makes it the free-item path; a free item gets no price text.
    		if (shopItem.boxPriceInEurocent > 0) {
				TypefaceHelper.setBoldHtml(rootLayout.findViewById(R.id.shopItemPrice), decimalFormat.format(((double)shopItem.boxPriceInEurocent) / 100) + " " + shopItem.currencySymbol);
			}
    		
    		rootLayout.findViewById(R.id.shopItemBuyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Free items
                	if (shopItem.boxPriceInEurocent == 0 && shopItem.priceOneMonth == 0 && shopItem.priceThreeMonths == 0 && shopItem.priceOneYear == 0) {
                		// Free items are activated directly by box id, with no purchase flow.
                		ActivityMain activity = (ActivityMain) getActivity();
                		activity.activateCardBox(String.valueOf(shopItem.boxId));
                	
                	// Premium (paid) items, rent or buy
                	} else {
                		// This branch is reached only with a positive box price, because the
                		// listener exists only for that case or for an all-zero item.
                		Timber.d("*** Attempting to buy: %s", shopItem.sku);
                		
                		UserProfile profile = AppPrefs.getSavedProfile(getActivity());
                		if (profile != null && profile.enableGoogleAnalytics) {
                			// Any exception from building or logging the event is caught and
                			// logged, so the purchase below still starts.
                			try {
	                			Bundle params = new Bundle();
	                			// Cents become currency units for the event, so 1999 is logged as
	                			// 19.99.
	                			params.putFloat("price", shopItem.boxPriceInEurocent / 100f);
	                			params.putString("item_name", shopItem.boxName);
	                			params.putString("currency", shopItem.currency);
	                			params.putString("item_id", shopItem.sku);
	                			analytics.logEvent("begin_checkout", params);
                			} catch (Exception e) {
								// Analytics not yet initialized
								Timber.e("Firebase Analytics was not yet initialized!");
							}
                		}
                		
                		ActivityMain activity = (ActivityMain) getActivity();
                		activity.purchaseItem(shopItem.sku);
                	}
                	
                }
            });
    	}
		
		// RENT BLOCK
		if (shopItem.priceOneMonth > 0 || shopItem.priceThreeMonths > 0 || shopItem.priceOneYear > 0) {
			
			 // When rent prices are present, the buy block stays visible only if the box itself
			 // also has a price.
			 if (shopItem.boxPriceInEurocent == 0) {
	    		 rootLayout.findViewById(R.id.shopItemBuyBlock).setVisibility(View.GONE);
	    	 }
			
			// Each rent option is shown and wired only when its own price is positive, otherwise
			// its row is hidden; the lease length passed on is 1, 3 or 12 months.
			if (shopItem.priceOneMonth > 0) {
				TypefaceHelper.setBoldHtml(rootLayout.findViewById(R.id.shopItemRentOneMonthPrice), decimalFormat.format(((double)shopItem.priceOneMonth) / 100) + " " + shopItem.currencySymbol);
				rootLayout.findViewById(R.id.shopItemRentOneMonthButton).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	ActivityMain activity = (ActivityMain) getActivity();
	            		activity.purchaseLease(shopItem.sku, 1);
	                }
	            });
	    	} else {
	    		rootLayout.findViewById(R.id.shopItemRentOneMonthBlock).setVisibility(View.GONE);
	    	}
	    	
	    	if (shopItem.priceThreeMonths > 0) {
	    		TypefaceHelper.setBoldHtml(rootLayout.findViewById(R.id.shopItemRentThreeMonthsPrice), decimalFormat.format(((double)shopItem.priceThreeMonths) / 100) + " " + shopItem.currencySymbol);
	    		rootLayout.findViewById(R.id.shopItemRentThreeMonthsButton).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	ActivityMain activity = (ActivityMain) getActivity();
		        		activity.purchaseLease(shopItem.sku, 3);
		            }
		        });
	    	} else {
	    		rootLayout.findViewById(R.id.shopItemRentThreeMonthsBlock).setVisibility(View.GONE);
	    	}
	    	
	    	if (shopItem.priceOneYear > 0) {
	    		TypefaceHelper.setBoldHtml(rootLayout.findViewById(R.id.shopItemRentOneYearPrice), decimalFormat.format(((double)shopItem.priceOneYear) / 100) + " " + shopItem.currencySymbol);
	    		rootLayout.findViewById(R.id.shopItemRentOneYearButton).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	ActivityMain activity = (ActivityMain) getActivity();
		        		activity.purchaseLease(shopItem.sku, 12);
		            }
		        });
	    	} else {
	    		rootLayout.findViewById(R.id.shopItemRentOneYearBlock).setVisibility(View.GONE);
	    	}
    	
    	// Don't show the Rent block
    	} else {
    		// No rent price is positive, so the whole rent section is hidden and only the buy
    		// block remains.
    		rootLayout.findViewById(R.id.shopItemRentBlock).setVisibility(View.GONE);
    	}
		
		String pubDetailsBgColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter)));
		
		// The description is wrapped by buildCardHtml before it is loaded into the details
		// WebView.
		HtmlUtils.loadHtmlIntoWebView(HtmlUtils.buildCardHtml(shopItem.boxDescription, getActivity()), (WebView)rootLayout.findViewById(R.id.txtPubDetails), getActivity());
		
		// The buy button label, a cart glyph followed by the buy string, is set on every path,
		// including when its block is hidden.
		TypefaceHelper.setIconText(rootLayout.findViewById(R.id.shopItemBuyButton), getString(R.string.icon_shopping_cart) + " " + getString(R.string.buy));
        
        return rootLayout;
    }

}
