/*
 * Exposes methods that JavaScript in a WebView can call. loadLegalisDoc builds a query URL from
 * its arguments and opens a dialog holding a WebView and a progress indicator. It then fills the
 * WebView from an authenticated Volley request. loadTestActivity starts ActivityLegalis, and
 * showImage passes a local image file to an external viewer through a FileProvider content URI.
 * JavaScript calls arrive on a WebView background thread, so loadLegalisDoc does its view and
 * dialog work through runOnUiThread.
 */
package com.belvifen.cards.util;

import timber.log.Timber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.VolleyError;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityLegalis;

import java.io.File;

public class WebAppBridge {

    Context context;

    Activity activity;

    public WebAppBridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @JavascriptInterface
    public void loadLegalisDoc(String parPrefix, String artRef, final String parRef, String pktRef, String abrev) {

        // Dialogs and views must be built on the UI thread, while this method is called on the
        // JavaScript bridge thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                StringBuffer requestUrlSb = new StringBuffer("https://www.legal-quiz.example/legalis");
                StringBuilder queryParamSb;
                // With both parRef and pktRef empty, only parprefix, abrev and artref are sent.
                // Otherwise all five are sent, so parRef "3" with an empty pktRef gives
                // "&parref=3&pktref=".
                if (parRef.equals("") && pktRef.equals("")) {
                    // Each value is Uri.encode'd so spaces and reserved characters cannot break
                    // the query string.
                    queryParamSb = new StringBuilder()
                            .append("?parprefix=")
                            .append(Uri.encode(parPrefix))
                            .append("&abrev=")
                            .append(Uri.encode(abrev))
                            .append("&artref=")
                            .append(Uri.encode(artRef));
                } else {
                    queryParamSb = new StringBuilder()
                            .append("?parprefix=")
                            .append(Uri.encode(parPrefix))
                            .append("&abrev=")
                            .append(Uri.encode(abrev))
                            .append("&artref=")
                            .append(Uri.encode(artRef))
                            .append("&parref=")
                            .append(Uri.encode(parRef))
                            .append("&pktref=")
                            .append(Uri.encode(pktRef));
                }

                requestUrlSb.append(queryParamSb.toString());

                View view = activity.getLayoutInflater().inflate(R.layout.fragment_legalis, null);
                WebView webView = view.findViewById(R.id.legalisWebView);
                // The indicator stays visible until either the response or the error listener
                // hides it.
                view.findViewById(R.id.progressLegalis).setVisibility(View.VISIBLE);
                app.net.AuthenticatedStringRequest stringRequest = new app.net.AuthenticatedStringRequest(context, requestUrlSb.toString(), new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An exception while hiding the indicator or loading the HTML is
                            // swallowed, so the dialog simply stays as it is.
                            view.findViewById(R.id.progressLegalis).setVisibility(View.GONE);
                            HtmlUtils.loadHtmlIntoWebView(response, webView, activity);
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress indicator and tell the user when the request fails
                        view.findViewById(R.id.progressLegalis).setVisibility(View.GONE);
                        HtmlUtils.showToast(activity.getString(R.string.msg_connection_error_title), activity);
                    }
                });

                // The request is only queued here; the dialog is shown right away and its content
                // arrives asynchronously.
                app.images.ImageLoader.getInstance(context).addAuthenticatedRequest(stringRequest);
                builder.setView(view);
                builder.setNegativeButton(activity.getString(R.string.drawer_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
    }

    @JavascriptInterface
    public void loadTestActivity() {
        Intent intent = new Intent(context, ActivityLegalis.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void showImage(String path) {
        Timber.d("*** Showing image in image viewer: %s", path);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String fileSdCardUriString = path.replace("file://", "");

        File file = new File(fileSdCardUriString);

        Timber.d("*** "+"Provider: "+ context.getApplicationContext().getPackageName() +".util.provider");

        // The authority, the package name plus ".util.provider", must match a FileProvider
        // authority or getUriForFile throws.
        Uri contentUri = androidx.core.content.FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".util.provider", file);
        intent.setDataAndType(contentUri, "image/*");
        // Without this grant the receiving viewer app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(intent);
    }
}
