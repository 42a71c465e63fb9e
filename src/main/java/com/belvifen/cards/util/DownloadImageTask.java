/*
 * Downloads the bitmap at the first URL given, on a background thread, and sets it on the image
 * view on the UI thread. Only urls[0] is read.
 */
package com.belvifen.cards.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.net.URL;

import timber.log.Timber;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        Bitmap image = null;
        try (InputStream in = new URL(urlDisplay).openStream()) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // On any failure the error is logged and reported to Crashlytics. If Crashlytics
            // throws, only a log line is written. The task then returns null, so onPostExecute
            // sets a null bitmap on the view.
            Timber.e(e.getMessage());
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(Exception e1) {
                Timber.e("Fabric was not yet initialized!");
            }
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(result);
    }
}
