package com.belvifen.cards.sync;

import android.app.Activity;
import android.os.AsyncTask;

import com.belvifen.cards.util.ImageSync;

/**
 * Runs ImageSync.syncMediaData on a background thread; the Activity is held until the task finishes.
 */
public class ImageDownloader extends AsyncTask {

    private Activity activity;

    public ImageDownloader(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        ImageSync.syncMediaData(activity);
        return null;
    }

}
