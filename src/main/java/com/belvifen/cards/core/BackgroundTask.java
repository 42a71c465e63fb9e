package com.belvifen.cards.core;

import android.os.AsyncTask;

/**
 * 
 * A wrapper class around AsyncTask.
 * 
 * Extending this class will force you to implement "TaskCallbacks" methods which are: "runInBackground" and
 * "onTaskFinished" which are there to make asynchronous tasks simpler to write.
 *
 */
public abstract class BackgroundTask extends AsyncTask implements TaskCallbacks {


	/**
	 * Any params are ignored and the result is always null; all work happens in runInBackground.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		runInBackground();
		return null;
	}
	
	/**
	 * Runs on the main thread; a cancelled task never reaches this method.
	 */
	@Override
	protected void onPostExecute(Object result) {
		onTaskFinished();
		super.onPostExecute(result);
	}
	
	
}
