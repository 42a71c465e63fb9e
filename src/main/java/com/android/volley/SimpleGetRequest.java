/*
 * A Volley GET request that turns the response body into a string and passes it to an optional
 * listener. parseNetworkResponse runs first. It decodes the bytes with the charset named in the
 * headers and attaches cache metadata. deliverResponse then logs the text and forwards it only
 * when a listener is set.
 */
package com.android.volley;

import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class SimpleGetRequest extends Request<String> {
    /**
     * Stays null when the one-argument constructor is used, so deliverResponse then only logs.
     */
    private Response.Listener<String> listener;

    public SimpleGetRequest(String url, Response.Listener<String> listener) {
        super(Method.GET, url, null);
        Log.v("SimpleGetRequest", "URL: "+url);
        this.listener = listener;
    }

    public SimpleGetRequest(String url) {
        super(Method.GET, url, null);
    }

    @Override
    protected void deliverResponse(String response) {
        Log.v("SimpleGetRequest", "RESPONSE: "+response);
        if(listener!=null)
            listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If the header charset is unsupported, the bytes are decoded with the platform
            // default charset instead.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
