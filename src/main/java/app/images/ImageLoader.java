/*
 * Loads remote images into views and queues requests that may first need a fresh Google ID token.
 * A lazily created singleton owns its own started Volley queue and a Volley image loader backed by
 * BitmapMemoryCache. Both load methods hand a URL to that loader, set the bitmap from the
 * listener, and report failures to Crashlytics and the log. addAuthenticatedRequest either queues
 * a request at once or, when the stored token is old, runs a silent Google sign-in and queues the
 * request from the completion callback.
 */
package app.images;

import timber.log.Timber;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.HtmlUtils;

public class ImageLoader {

    /**
     * Created on the first getInstance call, and that call's context is kept in this static
     * instance from then on.
     */
    private static ImageLoader instance;
    private Context context;
    private RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    public ImageLoader(Context context) {
        this.context = context;
        // Volley.newRequestQueue builds and starts the queue, so requests can be added right away;
        // this queue is separate from the one in RequestQueueManager.
        this.requestQueue = Volley.newRequestQueue(context);
        this.imageLoader = new com.android.volley.toolbox.ImageLoader(this.requestQueue, new BitmapMemoryCache());
    }

    public static ImageLoader getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }


    public void loadImageInto(String data, final ImageView imageView) {

        // A null URL or view only logs a debug line, and no request is made.
        if ((data != null) && (imageView != null)) {
            imageLoader.get(data, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    try {
                        // Crashlytics may throw if Firebase is not initialized yet; the catch lets
                        // the error still be logged below.
                        FirebaseCrashlytics.getInstance().recordException(volleyError);
                    } catch (Exception e) {
                        Timber.e("Fabric was not yet initialized!");
                    }

                    Timber.e(volleyError);
                }

                @Override
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                    // On a cache miss Volley first calls this with isImmediate true and a null
                    // bitmap, so the view is cleared until the network result arrives.
                    imageView.setImageBitmap(response.getBitmap());
                }
            });
        } else {
            Timber.d("image not loaded. data or image null");
        }
    }


    public void loadImageIntoView(String data, final View view) {

        if ((data != null) && (view != null)) {
            imageLoader.get(data, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(volleyError);
                    } catch (Exception e) {
                        Timber.e("Fabric was not yet initialized!");
                    }

                    Timber.e(volleyError);
                }

                @Override
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                    // The null checks skip the immediate cache-miss callback, whose bitmap is
                    // null; view must be an ImageView for the cast.
                    if ((view != null) && (response != null) && (response.getBitmap() != null)) {
                        ((ImageView) view).setImageBitmap(response.getBitmap());

                        // Only bitmaps that come later from the network fade in, over 50 ms;
                        // cached ones appear at once.
                        if (!isImmediate) {
                            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                            animation1.setDuration(50);
                            view.startAnimation(animation1);
                        }
                    }
                }
            });
        } else {
            Timber.d("image not loaded. data or image null");
        }
    }

    /**
     * For example, a token saved at time 1000 and checked at 4600 is 3600 seconds old, which is
     * above 3500, so it is refreshed first; with no stored token the request is queued directly.
     */
    public void addAuthenticatedRequest(final Request request) {
        // a stored google id token older than 3500 seconds is refreshed by a silent sign in
        // before the request is queued
        if ((AppPrefs.getGoogleIdToken(context) != null) &&
                ((HtmlUtils.unixTime() - AppPrefs.getGoogleIdTokenTimestamp(context)) > 3500)) {

		    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                    requestIdToken(context.getString(R.string.server_client_id)).requestEmail().build();

			// The request is queued only from this callback, after the new token is saved. If ApiException
			// is thrown, the stack trace is printed and the error is delivered to the request instead.
			Task<GoogleSignInAccount> task = GoogleSignIn.getClient(context, gso).silentSignIn();
			// Without an executor, Play services runs this listener on the main thread.
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> t) {
					Timber.d("***** We have a silent sign in with Google.");
					Timber.d("We handle the signIn result of Google: ...");

					try {
						GoogleSignInAccount account = t.getResult(ApiException.class);
						Timber.d("We have an account: " + account.getGivenName());

						String token = account.getIdToken();
                        // The new token is saved before queueing because the authenticated
                        // requests read the stored Google ID token in getHeaders when they are
                        // sent.
                        AppPrefs.saveGoogleIdToken(context, token);

                        requestQueue.add(request);
                    } catch (ApiException e) {
						e.printStackTrace();
						request.deliverError(new VolleyError(e));
					}
				}
			});

            // Returning here keeps the request from being queued twice, since the callback adds it
            // once sign-in completes.
            return;
        }

		requestQueue.add(request);
	}
}
