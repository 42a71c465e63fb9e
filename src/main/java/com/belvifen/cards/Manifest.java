/*
 * Builds the app's C2D_MESSAGE permission name from the application id.
 */
package com.belvifen.cards;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
