/*
 * Stand-in for Volley's ImageLoader. The served Volley (1.0.19) lacks three members that
 * AnimatedNetworkImageView calls (static getCacheKey, getCache and ImageCache.removeBitmap), so this
 * class, written from its callers (the app and Volley's own NetworkImageView), takes its place. It
 * loads for real through Volley's ImageRequest and RequestQueue and keeps bitmaps in the given cache.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

/**
 * Loads images by URL through a RequestQueue, answering from an ImageCache when it can.
 */
public class ImageLoader {

    /** Bitmap cache keyed by getCacheKey. */
    public interface ImageCache {
        public Bitmap getBitmap(String url);

        public void putBitmap(String url, Bitmap bitmap);

        public void removeBitmap(String url);
    }

    /** Told once at once (bitmap or null) and again when a network load ends. */
    public interface ImageListener extends Response.ErrorListener {
        public void onResponse(ImageContainer response, boolean isImmediate);
    }

    /** One image request: its URL, its bitmap once loaded, and its network request. */
    public class ImageContainer {
        private Bitmap mBitmap;
        private final String mRequestUrl;
        private Request<?> mRequest;

        ImageContainer(Bitmap bitmap, String requestUrl) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        /**
         * Cancels outright; Volley cancels only once no other container waits on the request.
         */
        public void cancelRequest() {
            if (mRequest != null) {
                mRequest.cancel();
            }
        }
    }

    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    public ImageCache getCache() {
        return mCache;
    }

    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        return mCache.getBitmap(getCacheKey(requestUrl, maxWidth, maxHeight)) != null;
    }

    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, listener, maxWidth, maxHeight, ScaleType.CENTER_INSIDE);
    }

    /**
     * Unlike Volley's, which throws when called off the main thread, this get has no thread check.
     */
    public ImageContainer get(String requestUrl, final ImageListener listener, int maxWidth,
            int maxHeight, ScaleType scaleType) {
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);
        final ImageContainer container = new ImageContainer(mCache.getBitmap(cacheKey), requestUrl);
        listener.onResponse(container, true);
        if (container.mBitmap != null) {
            return container;
        }
        // Each call starts its own request, answered at once; Volley shares one per cache key and
        // delivers results in delayed batches.
        container.mRequest = mRequestQueue.add(new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                mCache.putBitmap(cacheKey, bitmap);
                container.mBitmap = bitmap;
                listener.onResponse(container, false);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, listener));
        return container;
    }
}
