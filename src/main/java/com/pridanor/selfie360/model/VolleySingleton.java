/*
 * Owns one RequestQueue and one ImageLoader built on it, created lazily by getInstance and shared
 * by every caller. The queue's HurlStack passes every URL through a rewriter before connecting,
 * image loads included, and that is where the selfie360.server property takes effect. Decoded
 * bitmaps are kept in an in-memory LRU cache.
 */
package com.pridanor.selfie360.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;

/**
 * The app's one request queue and image loader. When the Java system property selfie360.server
 * is set (e.g. http://127.0.0.1:8080), every request goes to that server instead of the scheme
 * and host written in its URL, path and query kept.
 */
public class VolleySingleton {

    private static VolleySingleton instance;

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // The property is read on every request, so setting or clearing it affects the
                // next request without rebuilding the queue.
                String server = System.getProperty("selfie360.server");
                if (server == null || server.isEmpty()) {
                    return originalUrl;
                }
                return originalUrl.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
            }
        }));
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /** In-memory bitmap cache using an eighth of the heap, sized in kilobytes. */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache() {
            // The capacity is in kilobytes: a 64 MB heap gives 65536 / 8 = 8192 KB. sizeOf must
            // report in the same unit.
            super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        @Override
        public void removeBitmap(String url) {
            remove(url);
        }
    }
}
