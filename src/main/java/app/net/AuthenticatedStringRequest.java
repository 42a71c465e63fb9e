/*
 * Performs an authenticated GET and delivers the body as a string. Headers match the other
 * authenticated requests and are rebuilt from preferences on each getHeaders call, adding
 * RequestJWT for the profile URL when no authorization is stored. parseNetworkResponse stores a
 * returned Authorization header and resets the login state on a 401 if a Google ID token is
 * stored. It then decodes the body whatever the status.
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.SyncHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AuthenticatedStringRequest extends Request<String> {

    private Response.Listener<String> listener;
    private String authToken;
    private Context context;
    /**
     * Kept so that getHeaders can compare it with the profile URL.
     */
    private String url;

    public AuthenticatedStringRequest(Context context, final String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The value 0 is Volley's Request.Method.GET.
        super(0, url, errorListener);
        this.listener = listener;
        this.authToken = SyncHelper.getAuthHeader(context);
        this.context = context;
        this.url = url;
        // A 60 second timeout, one retry and a backoff multiplier of 1.
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));

        Timber.d("HTTP::Request::" + url);
    }


    @Override
    protected void deliverResponse(final String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getHeaders() {
        String versionName = "";
        int versionCode = 0;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, won't happen
        }

        final Map<String, String> headers = new HashMap<>();

        // RequestJWT is sent only when the URL equals AppPrefs.getProfileUrl and no Authorization
        // is stored yet; once a response has saved one, the header is no longer sent.
        if (url.equals(AppPrefs.getProfileUrl) && (AppPrefs.getAuthorization(context) == null)){
            headers.put("RequestJWT", "true");
        }

        headers.put("Accept", "application/json");
        // authToken was read at construction and may be null, in which case the log below prints
        // missing.
        headers.put("Authorization", authToken);
        headers.put("clientid", AppPrefs.getOrCreateClientId(context));
        headers.put("firebaseToken", AppPrefs.getFirebaseToken(context));
        headers.put("locale", Locale.getDefault().toString());
        headers.put("timezone", TimeZone.getDefault().getID());
        headers.put("WWW-Authenticate", "Basic Realm=Belvifen");
        headers.put("User-Agent", context.getString(R.string.app_name) + " v" + versionName + " Build " + versionCode + " " + System.getProperty("http.agent"));
        headers.put("build", String.valueOf(versionCode));
        headers.put("applicationId", context.getPackageName());

        if (AppPrefs.getGoogleIdToken(context) != null) {
            headers.put("googleIdToken", AppPrefs.getGoogleIdToken(context));
        }

        Timber.d("Auth-Token: " + (authToken != null ? "present" : "missing"));
        return headers;
    }

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Timber.d("HTTP::Response::");

        // Any exception while reading the headers is swallowed, so the body is still parsed.
        try {
            Map<String, String> responseHeaders = response.headers;

            // extract the Authorization token from the headers
            if (responseHeaders.containsKey("Authorization")) {
                String newAuth = responseHeaders.get("Authorization");
                AppPrefs.saveAuthorization(context, newAuth);
            }
        }
        catch (Exception ex) {
            // nothing to do here
        }

        try {
            Timber.d(AuthenticatedStringRequest.class.toString(), "*** The response code is: " + response.statusCode);
            // A 401 here does not produce an error: after the optional login reset, the body is
            // decoded and delivered to the listener like any other status.
            if (response.statusCode == 401) {
                // user needs to be logged out,
                // only log out a user who might be logged in
                if (AppPrefs.getGoogleIdToken(context) != null) {
                    AppPrefs.setLoginState(context, 0);
                }
            }

			// The charset comes from Content-Type and falls back to ISO-8859-1 if none is given.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			return Response.success(json,
					HttpHeaderParser.parseCacheHeaders(response));

		}
		catch (UnsupportedEncodingException e) {
			// The exception is logged and reported, then returned as a ParseError for the error
			// listener.
			Timber.e(e);

            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }

            return Response.error(new ParseError(e));
		}
	}

}
