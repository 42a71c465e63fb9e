/*
 * Adds the app's auth and client headers to a multipart upload and checks its responses. A
 * returned Authorization header is stored, and a 401 resets the login state and becomes an auth
 * failure. Any other response is passed on unchanged to MultipartRequest.
 */
package app.net;

import timber.log.Timber;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.SyncHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AuthenticatedMultipartRequest extends MultipartRequest {

    private String authToken;
    private Context context;

    public AuthenticatedMultipartRequest(Context context, final int method, final String url,
                                         Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        // The caller chooses the HTTP method; no retry policy is set here, so Volley's default
        // applies.
        super(method, url, listener, errorListener);
        // This is read once at construction; later rotations are stored in preferences but this
        // instance does not use them.
        this.authToken = SyncHelper.getAuthHeader(context);
        this.context = context;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        Map<String, String> responseHeaders = response.headers;

        // extract the Authorization token from the headers
        if (responseHeaders.containsKey("Authorization")) {
            String newAuth = responseHeaders.get("Authorization");
            AppPrefs.saveAuthorization(context, newAuth);
        }

        // Unlike the JSON and string requests, this resets the login state on a 401 even when no
        // Google ID token is stored.
        if (response.statusCode == 401) {
            // user needs to be logged out
            AppPrefs.setLoginState(context, 0);
            return Response.error(new com.android.volley.AuthFailureError());
        }

        // The parent wraps the raw NetworkResponse with cache headers for the listener.
        return super.parseNetworkResponse(response);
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

        // These are the same headers as the JSON request except lastSuccessfulSync; the content
        // type with its boundary comes from MultipartRequest.getBodyContentType.
        final Map<String, String> headers = new HashMap<>();

        headers.put("Accept", "application/json");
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
}
