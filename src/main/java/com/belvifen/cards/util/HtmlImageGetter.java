/*
 * Supplies images for HTML text by returning an empty placeholder at once and filling it later
 * from a background HTTP download. getDrawable creates an OverlayDrawable, starts an
 * ImageDownloadTask with the image URL and returns the placeholder. The task fetches and decodes
 * the image off the UI thread. In onPostExecute, which runs on the UI thread, it sizes the
 * placeholder to the image, sets the placeholder's inner drawable and invalidates the host view so
 * it repaints. A failed download leaves the placeholder empty.
 */
package com.belvifen.cards.util;

import timber.log.Timber;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.belvifen.views.OverlayDrawable;

public class HtmlImageGetter implements Html.ImageGetter {

    View hostView;

    public HtmlImageGetter(View hostView, Context context) {
        this.hostView = hostView;
    }

    @Override
    public Drawable getDrawable(String source) {
        Timber.d("loading image: " + source);
        // The placeholder is returned before the download finishes, so the caller works with it
        // while it is still empty.
        OverlayDrawable placeHolder = new OverlayDrawable();
        ImageDownloadTask downloadTask = new ImageDownloadTask(placeHolder);
        downloadTask.execute(source);

        return placeHolder;
    }

    public class ImageDownloadTask extends AsyncTask<String, Void, Drawable> {

        OverlayDrawable target;
        HttpClient httpClient;

        public ImageDownloadTask(OverlayDrawable target) {
            this.target = target;
        }

        private InputStream openStream(String reqUrl) throws Exception {
            // Stored in the field rather than a local so the finally block in loadDrawable can
            // shut it down; it stays null if this line is never reached.
            httpClient = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(reqUrl);
            HttpResponse response = httpClient.execute(getRequest);
            return response.getEntity().getContent();
        }

        @Override
        protected Drawable doInBackground(String... strings) {
            return loadDrawable(strings[0]);
        }


        public Drawable loadDrawable(String urlString) {
            InputStream stream = null;
            try {
                stream = openStream(urlString);

                // If decoding yields null, the setBounds call below throws, and the catch turns
                // that into a null result.
                Drawable drawable = Drawable.createFromStream(stream, "src");
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            } catch (Exception e) {
                // Any failure, whether network, decoding or a null drawable, ends as null, which
                // onPostExecute ignores.
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        Timber.d("failed to close image stream");
                    }
                }
                // Shutting down the connection manager releases the connection whether the load
                // succeeded or failed.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable == null || target == null) {
                return;
            }

            // The placeholder takes the image's intrinsic size; invalidating the host makes draw()
            // paint the newly assigned inner drawable.
            target.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            target.drawable = drawable;
            hostView.invalidate();
        }
    }

}
