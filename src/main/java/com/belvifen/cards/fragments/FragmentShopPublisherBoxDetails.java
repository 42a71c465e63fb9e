/*
 * Shows one shop card box from the "shopItem" argument with its name, card count, description and
 * up to four offers: a purchase price and rents for 1, 3 and 12 months, each in cents. An offer
 * whose price is zero has its block hidden, but a box whose prices are all zero keeps the buy
 * block, and its button copies the box instead of buying it. Taps are passed to ActivityMain,
 * which must be the host because it is cast without a check.
 */
package com.belvifen.cards.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.TXTUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

import timber.log.Timber;

/*
 * Zeigt die Details einer Kartenbox aus dem Shop zum Kaufen oder Mieten.
 * */
public class FragmentShopPublisherBoxDetails extends Fragment {

	private LinearLayout rootView;
	private ShopItem item;

	public FragmentShopPublisherBoxDetails() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must carry a ShopItem under "shopItem"; every later step reads it without
		// a null check.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_shop_cardbox_details, container, false);

		// --- Shop-Item aus den Argumenten lesen
		item = (ShopItem)getArguments().getSerializable("shopItem");

		// --- Name setzen
		FontUtil.setFontBold(rootView.findViewById(R.id.shopItemName), item.boxName);

		// --- Unterzeile anpassen
		if (item.boxNumOfCards > 0 ) {
			// E.g. 25 cards gives "25 " followed by the cards string; a count of zero or less
			// leaves the subtitle empty.
			FontUtil.setFontNormal(rootView.findViewById(R.id.shopItemSmallDescription), String.valueOf(item.boxNumOfCards) + " " + getString(R.string.cards));
		} else {
			FontUtil.setFontNormal(rootView.findViewById(R.id.shopItemSmallDescription), "");
		}

		// --- Preis national formatieren
		NumberFormat f = new DecimalFormat("#0.00");

		// --- Kaufen aktivieren (wenn dies moeglich ist)
		if (item.boxPriceInEurocent > 0 || ((item.priceOneMonth == 0) && (item.priceThreeMonths == 0) && (item.priceOneYear == 0)) ) {
			// The outer condition admits a paid box or a box whose prices are all zero; only the
			// paid case gets a price label.
			if (item.boxPriceInEurocent > 0) {
				View priceView = rootView.findViewById(R.id.shopItemPrice);
				// Cents are divided by 100 and formatted with two decimals, e.g. 1299 gives 12.99
				// and 5 gives 0.05, using the default locale's decimal separator.
				FontUtil.setFontBold(priceView, f.format(((double) item.boxPriceInEurocent) / 100) + " " + item.currencySymbol);
			}

			// Handler
			rootView.findViewById(R.id.shopItemBuyButton).setOnClickListener(new View.OnClickListener() {
				// The listener is set only for a paid box or for a box whose prices are all zero,
				// so in the else branch below the purchase price is above zero.
				@Override
				public void onClick(View v) {

					// Kaufaktion oder Kopiervorgang
					if ((item.boxPriceInEurocent == 0) && (item.priceOneMonth == 0) && (item.priceThreeMonths == 0) && (item.priceOneYear == 0)) {

						// --- Kostenlose Kartenbox kopieren
						((ActivityMain)getActivity()).copyCardBox(String.valueOf(item.boxId));

					} else {
						Timber.d("*** Attempting to buy: " + item.sku);
						try {
							// The checkout event carries the raw cent value, e.g. 1299, together
							// with the item's currency code and an item count of one; a failure is
							// only logged.
							Answers.getInstance().logStartCheckout(new StartCheckoutEvent().putTotalPrice(BigDecimal.valueOf(item.boxPriceInEurocent)).putCurrency(Currency.getInstance(item.currency)).putItemCount(1));
						} catch (Exception exception) {
							Timber.e("Fabric was not yet initialized!");
						}
						((ActivityMain) getActivity()).buyCardBox(item.sku);
					}
				}
			});
		}

		// --- Mieten nur Anzeigen, wenn Items vorhanden sind
		if ((item.priceOneMonth > 0) || (item.priceThreeMonths > 0) || (item.priceOneYear > 0)) {

			// A box with rent prices but no purchase price hides the whole buy block.
			if (item.boxPriceInEurocent == 0)
				rootView.findViewById(R.id.shopItemBuyBlock).setVisibility(View.GONE);

			// Monatsmiete
			if (item.priceOneMonth > 0) {
				View oneMonthPriceView = rootView.findViewById(R.id.shopItemRentOneMonthPrice);
				// Same cent formatting as the purchase price; the button rents the sku for 1
				// month, and the 3-month and 12-month blocks below follow the same pattern.
				FontUtil.setFontBold(oneMonthPriceView, f.format(((double) item.priceOneMonth) / 100) + " " + item.currencySymbol);
				rootView.findViewById(R.id.shopItemRentOneMonthButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ActivityMain)getActivity()).rentCardBox(item.sku, 1);
					}
				});
			} else {
				// A rent period whose price is zero hides only its own block.
				rootView.findViewById(R.id.shopItemRentOneMonthBlock).setVisibility(View.GONE);
			}

			// 3 Monate
			if (item.priceThreeMonths > 0) {
				View threeMonthsPriceView = rootView.findViewById(R.id.shopItemRentThreeMonthsPrice);
				FontUtil.setFontBold(threeMonthsPriceView, f.format(((double) item.priceThreeMonths) / 100) + " " + item.currencySymbol);
				rootView.findViewById(R.id.shopItemRentThreeMonthsButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ActivityMain)getActivity()).rentCardBox(item.sku, 3);
					}
				});
			} else {
				rootView.findViewById(R.id.shopItemRentThreeMonthsBlock).setVisibility(View.GONE);
			}


			// 12 Monate
			if (item.priceOneYear > 0) {
				View oneYearPriceView = rootView.findViewById(R.id.shopItemRentOneYearPrice);
				FontUtil.setFontBold(oneYearPriceView, f.format(((double) item.priceOneYear) / 100) + " " + item.currencySymbol);
				rootView.findViewById(R.id.shopItemRentOneYearButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ActivityMain)getActivity()).rentCardBox(item.sku, 12);
					}
				});
			} else {
				rootView.findViewById(R.id.shopItemRentOneYearBlock).setVisibility(View.GONE);
			}

		} else {
			// No rent price is set, so the whole rent section is hidden, e.g. for a box that is
			// only sold or is free.
			rootView.findViewById(R.id.shopItemRentBlock).setVisibility(View.GONE);
		}

		// Hintergrundfarbe fuer die Anzeige der Beschreibung
		int color = ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter) & 0xFFFFFF;
		// The description background uses the alpha-stripped color as a #RRGGBB string, e.g.
		// 0xFFEEEEEE becomes "#EEEEEE", and this string is passed into the HTML preparation.
		String colorString = String.format("#%06X", color);


		TXTUtil.showContentInWebView(TXTUtil.prepareHtmlForDisplay(item.boxDescription, colorString, getActivity()), (WebView) rootView.findViewById(R.id.txtPubDetails), getActivity());

		// --- Kauf-Button
		FontUtil.setFontIcon(rootView.findViewById(R.id.shopItemBuyButton), getString(R.string.icon_shopping_cart)+ " " + getString(R.string.buy));

		return rootView;
	}
}
