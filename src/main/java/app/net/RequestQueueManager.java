package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

/**
 * This class is the request queue manager. It manages image loader and request queue objects.
 */
public class RequestQueueManager {
    // App Context
    private static Context context;

    // Volley Request Queue Object
    private RequestQueue requestQueue;

    // Volley Image Loader Object
    private ImageLoader imageLoader;

    // Singleton Object
    private static RequestQueueManager instance;

    /**
     * Private constructor. For preventing to create its object directly
     * 
     * @param appContext
     *            This instance should be application context. We will handle
     *            application based manager not an Activity based.
     */
    private RequestQueueManager(final Context appContext) {
        // Static, so it outlives the instance. Callers should pass the application context,
        // because the first caller's context is kept.
        RequestQueueManager.context = appContext;

        // create a request queue
        requestQueue = getRequestQueue();

        // Image Loader
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // No sizeOf override, so the limit of 20 counts entries, not bytes: at most 20 bitmaps
            // are kept.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(final String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(final String url, final Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

    }

    /**
     * This method will give a single instance of the class.
     */
    public static synchronized RequestQueueManager getInstance(final Context context) {

        // Synchronized, so only one instance is created even when called from several threads.
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }

        return instance;
    }

    /**
     * It will return the ImageLoader object. We need only this object to load
     * image from URL
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Simple get method for the Request Queue Object
     */
    public RequestQueue getRequestQueue() {

        // Built lazily. The constructor calls this while requestQueue is still null, so the queue
        // exists once construction ends.
        if (requestQueue == null) {
            // The first argument is the app cache directory. 10485760 is 10 × 1024 × 1024.
            com.android.volley.toolbox.DiskBasedCache diskCache = new com.android.volley.toolbox.DiskBasedCache(RequestQueueManager.context.getCacheDir(),
                    10485760);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new HurlStack());

            requestQueue = new RequestQueue(diskCache, network);

            // Don't forget to start the volley request queue
            requestQueue.start();
        }

        return requestQueue;
    }

}
