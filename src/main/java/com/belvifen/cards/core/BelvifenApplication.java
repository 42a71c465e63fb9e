package com.belvifen.cards.core;

import android.content.Context;

import app.db.CardDatabase;

/**
 * 
 * A semi-global class for holding global application (Application) related variables.
 *
 */
public class BelvifenApplication extends androidx.multidex.MultiDexApplication {
	
	/**
	 * Set in onCreate, so getAppContext returns null until the application has been created.
	 */
	private static Context appContext;

	
	public static Context getAppContext() {
		return appContext;
	}
	

	/**
	 * The database is opened before the context is stored and before super.onCreate runs.
	 */
	@Override
	public void onCreate() {
		// make sure our database is initialized
		CardDatabase.getInstance(getApplicationContext()).openWritableDatabase();
		
		// store a static reference to the application context
		appContext = getApplicationContext();

		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		CardDatabase.getInstance(getApplicationContext()).close();
		super.onTerminate();
	}

}
