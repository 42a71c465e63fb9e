/*
 * Describes one card box offered in the shop: ids, names, sort indexes, card count, included
 * months, prices, a SKU and currency. It extends AbstractCardHolder, so it carries whatever that
 * holder provides alongside these fields.
 */
package com.belvifen.cards.model;

import com.belvifen.cards.fragments.AbstractCardHolder;

import java.io.Serializable;

public class ShopItem extends AbstractCardHolder implements Serializable {
	private static final long serialVersionUID = -3466549460474620604L;
	
	public long boxId;
	public String boxName;
	public String boxDescription;
	
	public long categoryOrderIndex;
	public long boxOrderIndex;
	
	public long boxNumOfCards;
	
	public String categoryName;
	public String categoryNamePureText;
	
	public long boxProMonthsIncluded;
	public long boxPriceInEurocent;
	
	public String sku;
	public long priceOneMonth;
	public long priceThreeMonths;
	public long priceOneYear;
	
	public String currency;
	public String currencySymbol;
	
	public String boxLastUpdated;
}
