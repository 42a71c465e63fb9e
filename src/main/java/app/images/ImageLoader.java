package app.images;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import c.a.b.n;
import c.a.b.o;
import c.a.b.u;
import c.a.b.w.k;
import c.a.b.w.q;
import c.b.a.b.i.c_2;
import c.b.a.b.i.h_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.b_2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.HtmlUtils;

/**
 * Process-wide loader. It shares one request queue and one bitmap cache for all image loads and
 * authenticated requests.
 */
public class ImageLoader {

    private static ImageLoader instance;
    private Context context;
    private o requestQueue;
    private k imageLoader;

    public ImageLoader(Context context) {
        this.context = context;
        this.requestQueue = q.a(context);
        this.imageLoader = new k(this.requestQueue, new BitmapMemoryCache());
    }

    /**
     * Not synchronized. The instance keeps whichever Context it was first created with, and later
     * contexts are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }


    public void loadImageInto(String data, final ImageView imageView) {

        // With null data or a null view, nothing is requested and only a log line is written.
        if ((data != null) && (imageView != null)) {
            imageLoader.e(data, new k.h_2() {
                @Override
                public void a(u volleyError) {

                    // Crashlytics may not be initialized yet, so a failure while reporting is
                    // caught and logged instead of crashing the error callback.
                    try {
                        FirebaseCrashlytics.getInstance().recordException(volleyError);
                    } catch (Exception e) {
                        i.a.a.c("Fabric was not yet initialized!");
                    }

                    i.a.a.d(volleyError);
                }

                @Override
                public void c(k.g_2 response, boolean isImmediate) {
                    imageView.setImageBitmap(response.d());
                }
            });
        } else {
            i.a.a.a("image not loaded. data or image null");
        }
    }


    /**
     * The view is cast to ImageView when the bitmap arrives, so callers must pass an ImageView.
     */
    public void loadImageIntoView(String data, final View view) {

        if ((data != null) && (view != null)) {
            imageLoader.e(data, new k.h_2() {
                @Override
                public void a(u volleyError) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(volleyError);
                    } catch (Exception e) {
                        i.a.a.c("Fabric was not yet initialized!");
                    }

                    i.a.a.d(volleyError);
                }

                @Override
                public void c(k.g_2 response, boolean isImmediate) {
                    // A response without a bitmap leaves the view untouched.
                    if ((view != null) && (response != null) && (response.d() != null)) {
                        ((ImageView) view).setImageBitmap(response.d());

                        // The 50 ms fade runs only when isImmediate is false. Immediately
                        // delivered bitmaps appear without animation.
                        if (!isImmediate) {
                            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                            animation1.setDuration(50);
                            view.startAnimation(animation1);
                        }
                    }
                }
            });
        } else {
            i.a.a.a("image not loaded. data or image null");
        }
    }

    public void addAuthenticatedRequest(final n request) {
        // a stored google id token older than 3500 seconds is refreshed by a silent sign in
        // before the request is queued
        if ((AppPrefs.getGoogleIdToken(context) != null) &&
                ((HtmlUtils.unixTime() - AppPrefs.getGoogleIdTokenTimestamp(context)) > 3500)) {

		    GoogleSignInOptions gso = new GoogleSignInOptions.a(GoogleSignInOptions.q).
                    d(context.getString(R.string.server_client_id)).b().a();

			// The request is queued only from this callback, after the new token is saved. If b_2
			// is thrown, the stack trace is printed and the request is never queued.
			h_2<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a.b(context, gso).p();
			task.c(new c_2<GoogleSignInAccount>() {
                @Override
                public void a(h_2<GoogleSignInAccount> t) {
					i.a.a.a("***** We have a silent sign in with Google.");
					i.a.a.a("We handle the signIn result of Google: ...");

					try {
						GoogleSignInAccount account = t.l(b_2.class);
						i.a.a.a("We have an account: " + account.L());

						String token = account.N();
                        AppPrefs.saveGoogleIdToken(context, token);

                        requestQueue.a(request);
                    } catch (b_2 e) {
						e.printStackTrace();
					}
				}
			});

            // Returns here so the request is not queued a second time before the sign-in finishes.
            return;
        }

		// With no stored token, or one younger than 3500 seconds, the request is queued at once.
		requestQueue.a(request);
	}
}
