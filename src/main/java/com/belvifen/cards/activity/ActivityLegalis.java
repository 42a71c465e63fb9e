/*
 * Shows a legal text for a reference taken from the intent extras. It builds a query string,
 * fetches the HTML with an authenticated request, and renders the result into the WebView.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.belvifen.cards.R;
import com.belvifen.cards.util.HtmlUtils;

/**
 * Activity that allows access Legalis
 */
public class ActivityLegalis extends BaseCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_legalis);

        Intent i = getIntent();
        String parprefix = i.getStringExtra("parprefix");
        String artref = i.getStringExtra("artref");
        String parref = i.getStringExtra("parref");
        String pktref = i.getStringExtra("pktref");
        String abrev = i.getStringExtra("abrev");

        // The view is final so the response listener can render into it.
        final WebView webView = (WebView) findViewById(R.id.legalisWebView);

        String queryString = "";
        // Example: parref "" and pktref "" give "?parprefix=P&abrev=A&artref=R". If either one is
        // non-empty, both are appended, even the empty one.
        if(parref.equals("") && pktref.equals("")) {
            queryString = "?parprefix="+parprefix+"&abrev="+abrev+"&artref="+artref;
        }else{
            queryString = "?parprefix="+parprefix+"&abrev="+abrev+"&artref="+artref+"&parref="+parref+"&pktref="+pktref;
        }


        String call = "https://www.exam-portal.example/legalis" + queryString;
        AuthenticatedStringRequest legalisRequest = new AuthenticatedStringRequest(this, call, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    // Exceptions while loading the HTML, and request errors in the listener below,
                    // both leave the WebView unchanged.
                    HtmlUtils.loadHtmlIntoWebView(result, webView, ActivityLegalis.this);
                } catch (Exception e) {
                }

            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
            }

        });
        // The request is queued on the shared ImageLoader's authenticated queue, and the page
        // fills in when the response arrives.
        ImageLoader.getInstance(this).addAuthenticatedRequest(legalisRequest);

    }
}
