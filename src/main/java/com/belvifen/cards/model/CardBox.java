/*
 * Holds one card box's settings, permissions, schedule additions, step counts and ownership data,
 * along with its cards and categories. Its methods turn the category list into JSON, plain-text
 * names or ids, or split the ids by the preselected flag. toString returns the box name, so
 * anything that prints the object shows that name.
 */
package com.belvifen.cards.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.belvifen.cards.util.HtmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CardBox implements Serializable {
	private static final long serialVersionUID = 8987731828081837439L;
	
	public String cardBoxNbr;
	public String cardBoxName;
	public String cardBoxDescriptionMobile;
	public int secondsPerCard;
	public boolean forceSingleChoice;
	public boolean inviteAllowed;
	public boolean addAllowed;
	public boolean editAllowed;
	
	public String creatorName;
	
	public ArrayList<Card> cards;
	public ArrayList<Category> categories = new ArrayList<Category>();
	
	public String userTime;
	public int stepOne;
	public int stepTwo;
	public int stepThree;
	public int stepFour;
	public int stepFive;
	public int stepZero;
	public int stepNotLearned;
	
	public int targetDate;
	public int numOfCards;

	public int numOfLearners;
	public int numOfLearned;

	public String lastUpdated;
	public boolean customScheduleActive;
	
	public int firstAddition;
	public int secondAddition;
	public int thirdAddition;
	public int fourthAddition;
	public int fifthAddition;
	public int sixthAddition;
	public int seventhAddition;
	public int eighthAddition;
	public int ninthAddition;
	public int tenthAddition;
	
	public int directCopyOf;
	public int creatorId;
	
	public boolean deleted;
	public String inviteOption;
	public String addOption;
	public String editOption;
	public String viewOption;
	public String applyOption;
	public String questionLanguage;
	public String answerLanguage;
	
	public boolean bought;
	
	protected HashMap<String, String> publisher = new HashMap<String, String>();
	
	public long created;
	
	public int folderKey;
	public String folderName;

	public int merchantKey;
	public String merchantName;
	
	public int vendorKey;
	public String vendorName;
	
	/**
	 * Uses the same object layout as Card's categoriesAsJSON, and a null list gives [].
	 */
	public String categoriesAsJSON() {

		JsonArray arr = new JsonArray();
		if(this.categories != null) {

			for(Category category : this.categories) {					

				JsonObject json = new JsonObject();
				json.addProperty("categoryId", category.categoryId);
				json.addProperty("categoryName", category.categoryName);
				json.addProperty("preselected", category.preselected);

				arr.add(json);
			}
		}

		return arr.toString();
	}

	/**
	 * Zero-based, with one entry per category and each HTML name reduced to plain text. Unlike
	 * categoriesAsJSON, these array methods expect categories to be non-null.
	 */
	public String[] getCategoriesAsArray() {
    	String[] array = new String[categories.size()];
    	for(int i = 0; i < categories.size(); i++) {
    		array[i] = HtmlUtils.htmlToPlainString(categories.get(i).categoryName);
    	}
    	return array;
    }
	
	/**
	 * Raw ids in list order, with no HTML conversion.
	 */
	public String[] getCategoryIdsAsArray() {
    	String[] array = new String[categories.size()];
    	for(int i = 0; i < categories.size(); i++) {
    		array[i] = categories.get(i).categoryId;
    	}
    	return array;
    }
	
	/**
	 * Ids of preselected categories in list order; together with getNonselectedCategoriesAsArray,
	 * every id lands in exactly one of the two arrays. The result is Object[] because toArray is
	 * called without a typed array.
	 */
	public Object[] getSelectedCategoriesAsArray() {
    	ArrayList<String> array = new ArrayList<String>();
    	for(int i = 0; i < categories.size(); i++) {
    		if(categories.get(i).preselected) {
    			array.add(categories.get(i).categoryId);
    		}
    	}
    	return array.toArray();
    }
	
	public Object[] getNonselectedCategoriesAsArray() {
    	ArrayList<String> array = new ArrayList<String>();
    	for(int i = 0; i < categories.size(); i++) {
    		if(!categories.get(i).preselected) {
    			array.add(categories.get(i).categoryId);
    		}
    	}
    	return array.toArray();
    }

	@Override
	public String toString() {
		return cardBoxName;
	}
}
