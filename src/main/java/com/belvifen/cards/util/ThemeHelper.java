/*
 * Applies the Dark or Light variant of the app theme according to the shared theme string,
 * compared without regard to case; any other value leaves the activity's theme as it is.
 * Activity.setTheme takes effect only for views inflated afterwards, so these calls belong before
 * setContentView. Any exception is reported rather than thrown.
 */
package com.belvifen.cards.util;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;

import logging.core.Logger;

public class ThemeHelper {

    /**
     * A mutable static shared by all activities, defaulting to "Light"; changing it affects only
     * activities that apply a theme afterwards.
     */
    public static String theme = "Light";

    /**
     * Same as applyTheme, but selects the NoActionBar styles.
     */
    public static void applyNoActionBarTheme(Activity activity) {
        try {
            if (theme.equalsIgnoreCase("Dark")) {
                activity.setTheme(R.style.Theme_Belvifen_Dark_NoActionBar);
            }
            if (theme.equalsIgnoreCase("Light")) {
                activity.setTheme(R.style.Theme_Belvifen_Light_NoActionBar);
            }
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Logger.error("Fabric was not yet initialized!");
            }
        }
    }

    public static void applyTheme(Activity activity) {
        try {
            if (theme.equalsIgnoreCase("Dark")) {
                activity.setTheme(R.style.Theme_Belvifen_Dark);
            }
            if (theme.equalsIgnoreCase("Light")) {
                activity.setTheme(R.style.Theme_Belvifen_Light);
            }
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Logger.error("Fabric was not yet initialized!");
            }
        }
    }
}
