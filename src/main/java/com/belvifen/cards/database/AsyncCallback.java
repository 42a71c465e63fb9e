package com.belvifen.cards.database;

/*
 * Repräsentiert die Schnittstelle zu einem asynchron verarbeiteten Task. Wird waehrend der Laufzeit benutzt, um Progress-Informationen zu senden.
 * */
public interface AsyncCallback {

	/**
	 * Called repeatedly while the task runs; nothing here bounds percent or time.
	 */
	void progress(int percent, int time);
}
