package com.belvifen.cards.core;

/**
 * 
 * To be used in combination with extended BackgroundTask class.
 * 
 * Implementations of this simple interface define work which is to be ran in background (the asynchronous
 * part) as well as actions that should happen after the task finished.
 *
 */
public interface TaskCallbacks {

	/**
	 * Called on the main thread once runInBackground has returned.
	 */
	public void onTaskFinished();
	/**
	 * Runs on a worker thread.
	 */
	public void runInBackground();
	
}
