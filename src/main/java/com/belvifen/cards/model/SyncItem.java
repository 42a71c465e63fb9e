package com.belvifen.cards.model;

/*
 * Repräsentiert als flache MODEL-Klasse ein Item, welches zwischen dem Endgeraet und dem Server ueber die Sync-Verfahren ausgetauscht werden muss.
 * */
public class SyncItem {

	/**
	 * The card number is kept as a String and is not parsed here.
	 */
	public String cardNbr;
	public int known;
	public boolean favorite;
	public int dateTimeOfQuery;
}
