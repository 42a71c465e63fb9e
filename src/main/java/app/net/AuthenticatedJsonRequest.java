package app.net;

import android.content.Context;
import android.content.pm.PackageManager;

import c.a.b.k;
import c.a.b.m;
import c.a.b.n;
import c.a.b.p;
import c.a.b.w.g_2;
import c.b.b.o;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.SyncHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sends a JSON body with the stored auth headers. A 401 is turned into an error result.
 */
public class AuthenticatedJsonRequest extends n<String> {
    private p.b_2<String> listener;
    private String authToken;
    private Context context;
    private o requestBody;


    public AuthenticatedJsonRequest(final Context context, final o data, String url, final p.b_2<String> listener, final p.a errorListener) {
        super(2, url, errorListener);
        i.a.a.a("HTTP::Request::" + url);
        this.listener = listener;
        this.authToken = SyncHelper.getAuthHeader(context);

        this.context = context;
        R(new c.a.b.e_2(60000, 1, 1f));
        this.requestBody = data;
    }

    @Override
    protected void l(final String response) {
        if (listener != null) {
            listener.b(response);
        }
    }

    @Override
    protected Map<String, String> w() {
        return new HashMap<String, String>();
    }

    @Override
    public byte[] p() {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return requestBody.toString().getBytes();
    }

    @Override
    public Map<String, String> t() {
        String versionName = "";
        int versionCode = 0;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, won't happen
        }

        // The stored last sync time goes into the lastSuccessfulSync header on every request.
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

        if (AppPrefs.getGoogleIdToken(context) != null) {
            headers.put("googleIdToken", AppPrefs.getGoogleIdToken(context));
        }

        i.a.a.a("Auth-Token: " + (authToken != null ? "present" : "missing"));
        return headers;
    }

    @Override
    protected p<String> N(k response) {
        i.a.a.a("Got HTTP Response");

        Map<String, String> responseHeaders = response.c;

        // extract the Authorization token from the headers
        if (responseHeaders.containsKey("Authorization")) {
            // The token is saved before the 401 check, so a token sent with a 401 is still stored.
            String newAuth = responseHeaders.get("Authorization");
            AppPrefs.saveAuthorization(context, newAuth);
        }

        if (response.a == 401) {
            // user needs to be logged out,
            // only log out a user who might be logged in
            if (AppPrefs.getGoogleIdToken(context) != null) {
                AppPrefs.setLoginState(context, 0);
            }
            return p.a(new c.a.b.a());
        }

        try {
            String json = new String(response.b,
                    g_2.d(response.c));

            return p.c(json,
                    g_2.c(response));

        } catch (UnsupportedEncodingException e) {

            // Reporting is wrapped because Crashlytics may not be initialized yet.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                i.a.a.c("Fabric was not yet initialized!");
            }


            return p.a(new m(e));
        }
    }
}
