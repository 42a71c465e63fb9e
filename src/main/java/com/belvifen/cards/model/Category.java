/*
 * Holds one category of a card box, and sorts categories by their leading number when both names
 * start with digits and by name otherwise.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Category implements Serializable, Comparable<Category> {
	private static final long serialVersionUID = -7503296595510848049L;
	
	public String categoryId = "0";
	public String categoryName;
	public String cardBoxNbr;
	public long created;
	public boolean preselected;

	public boolean undeletable;
	
	@Override
	public String toString() {
		return categoryName;
	}

	@Override
	public int compareTo(Category another) {
		
		//Compare numeric categories
		if(getNumericPrefix() != null && another.getNumericPrefix() != null) {
			return getNumericPrefix().intValue() - another.getNumericPrefix().intValue();
		}
		
		// Reached when either name has no numeric prefix; this is plain case-sensitive String
		// order.
		return this.categoryName.compareTo(another.categoryName);
	}

	/**
	 * Grows a prefix one character at a time and keeps the last one that parses: 12abc gives 12,
	 * abc gives null, and an empty name gives null.
	 */
	private Integer getNumericPrefix() {
		
		if(categoryName.length() > 0) {

			Integer number = null;

			for(int i = 1; i <= categoryName.length(); i++) {

				String str = categoryName.substring(0, i);

				try {
					// Find the value of the substring before the first NaN
					number = Integer.parseInt(str);

				} catch(NumberFormatException nfe) {
					return number;
				}
			}

			return number;
		}

		return null;
	}
}
