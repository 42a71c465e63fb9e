/*
 * Holds a publisher's id, sort index, name, description and logo file, together with the shop
 * items it offers.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Publisher implements Serializable {
	private static final long serialVersionUID = -6255637444419815L;
	
	public ArrayList<ShopItem> cardboxes;
	public long publisherId;
	public long publisherOrderIndex;
	public String publisherName;
	public String publisherDescription;
	public String publisherLogoFile;
}
