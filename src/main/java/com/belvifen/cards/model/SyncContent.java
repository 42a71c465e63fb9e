/*
 * Bundles one synchronization result: active and inactive card boxes, the mapTmpCardNbr and
 * mapTmpCategoryId mapping lists, changed cards, messages, folders, a checksum, the server
 * timestamp and two score figures. Every list starts empty, not null.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncContent implements Serializable {
	
	private static final long serialVersionUID = -4927387995675185622L;
	
	public ArrayList<CardBox> activecardboxes = new ArrayList<CardBox>();
	public ArrayList<CardBox> inactivecardboxes = new ArrayList<CardBox>();;
	public ArrayList<CardMapping> mapTmpCardNbr = new ArrayList<CardMapping>();
	public ArrayList<CategoryMapping> mapTmpCategoryId = new ArrayList<CategoryMapping>();
	public ArrayList<Card> syncCards = new ArrayList<Card>();
	
	public ArrayList<String> messages = new ArrayList<String>();
	
	public ArrayList<Folder> folders = new ArrayList<Folder>();
	
	public String checksum;
	
	public String serverTimeStamp;
	
	public int currentScore;
	
	public int daysInRow;
}
