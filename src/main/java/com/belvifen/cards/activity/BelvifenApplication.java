package com.belvifen.cards.activity;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.model.Lernplan;

/**
 * Holds the database lifetime, an application-wide context and the current lernplan, which lives
 * only in memory for the process.
 */
public class BelvifenApplication extends MultiDexApplication {
    // Current lernplan
    private Lernplan lernplan;

    /**
     * Global context for the library, does not have the disadvantages of default contexts
     * which might leak memory.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public Lernplan getLernplan() {
        return lernplan;
    }

    @Override
    public void onCreate() {
        // Open the database, it stays open until the application terminates.
        DBHelper.getInstance(getApplicationContext()).open();

        // Fetch single context, no leak.
        this.context = getApplicationContext();

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Close DB on termination of the application life cycle.
        DBHelper.getInstance(getApplicationContext()).close();

        super.onTerminate();
    }

    public void setLernplan(Lernplan lernplan) {
        this.lernplan = lernplan;
    }
}
