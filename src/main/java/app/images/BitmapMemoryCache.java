/*
 * Keeps Volley images in memory as an LRU map from request key to bitmap, with capacity and entry
 * sizes both counted in kilobytes so that eviction follows memory use.
 */
package app.images;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapMemoryCache() {
        this(getDefaultCacheSize());
    }

    public BitmapMemoryCache(final int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    public static int getDefaultCacheSize() {
        // The cache gets one eighth of the heap limit in KB: a 256 MB limit is 262144 KB, which
        // gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    @Override
    public Bitmap getBitmap(final String key) {
        return get(key);
    }

    @Override
    public void putBitmap(final String key, final Bitmap bitmap) {
        put(key, bitmap);
    }

    @Override
    protected int sizeOf(final String key, final Bitmap value) {
        // Bytes per row times height, divided by 1024 to match the KB capacity; integer division
        // makes a bitmap under 1 KB weigh 0.
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
