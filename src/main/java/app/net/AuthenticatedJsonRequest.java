/*
 * Sends a JSON object as the body of a PUT request and hands the response text to a listener. The
 * auth header is read once at construction, while getHeaders reads app info, sync time, client id
 * and tokens from preferences each time Volley asks. parseNetworkResponse stores any Authorization
 * header the server returns, turns a 401 into an auth failure, and otherwise decodes the body to a
 * string.
 */
package app.net;

import timber.log.Timber;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.SyncHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AuthenticatedJsonRequest extends Request<String> {
    private Response.Listener<String> listener;
    private String authToken;
    private Context context;
    private JsonObject requestBody;


    public AuthenticatedJsonRequest(final Context context, final JsonObject data, String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        // The value 2 is Volley's Request.Method.PUT.
        super(2, url, errorListener);
        Timber.d("HTTP::Request::" + url);
        this.listener = listener;
        // This is read once, so a token rotated by a later response is not used by this request.
        this.authToken = SyncHelper.getAuthHeader(context);

        this.context = context;
        // A 60 second timeout, one retry and a backoff multiplier of 1, so the retry also waits 60
        // seconds.
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));
        this.requestBody = data;
    }

    @Override
    protected void deliverResponse(final String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public byte[] getBody() {
        // The body is encoded in the platform default charset, which is UTF-8 on Android;
        // requestBody must not be null.
        return requestBody.toString().getBytes();
    }

    @Override
    public Map<String, String> getHeaders() {
        // If the package lookup fails, these fallbacks are sent: an empty version name and code 0.
        String versionName = "";
        int versionCode = 0;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, won't happen
        }

        // Of the authenticated requests, only this one sends lastSuccessfulSync.
        final long lastSuccessfulSync = AppPrefs.getLongValue(context, "lastSuccessfulSync");
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", authToken);
        headers.put("lastSuccessfulSync", String.valueOf(lastSuccessfulSync));
        headers.put("clientid", AppPrefs.getOrCreateClientId(context));
        headers.put("firebaseToken", AppPrefs.getFirebaseToken(context));
        headers.put("locale", Locale.getDefault().toString());
        headers.put("timezone", TimeZone.getDefault().getID());
        headers.put("WWW-Authenticate", "Basic Realm=Belvifen");
        headers.put("User-Agent", context.getString(R.string.app_name) + " v" + versionName + " Build " + versionCode + " " + System.getProperty("http.agent"));
        headers.put("build", String.valueOf(versionCode));
        headers.put("applicationId", context.getPackageName());

        // The Google ID token is optional and is only sent when one is stored.
        if (AppPrefs.getGoogleIdToken(context) != null) {
            headers.put("googleIdToken", AppPrefs.getGoogleIdToken(context));
        }

        Timber.d("Auth-Token: " + (authToken != null ? "present" : "missing"));
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Timber.d("Got HTTP Response");

        Map<String, String> responseHeaders = response.headers;

        // extract the Authorization token from the headers
        if (responseHeaders.containsKey("Authorization")) {
            // A token sent by the server replaces the stored one before the status is checked, so
            // even a 401 can update it.
            String newAuth = responseHeaders.get("Authorization");
            AppPrefs.saveAuthorization(context, newAuth);
        }

        // The login state is reset only when a Google ID token is stored; in either case the
        // listener is skipped and the error listener receives AuthFailureError.
        if (response.statusCode == 401) {
            // user needs to be logged out,
            // only log out a user who might be logged in
            if (AppPrefs.getGoogleIdToken(context) != null) {
                AppPrefs.setLoginState(context, 0);
            }
            return Response.error(new com.android.volley.AuthFailureError());
        }

        try {
            // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header names no
            // charset.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            return Response.success(json,
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {

            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }


            return Response.error(new ParseError(e));
        }
    }
}
