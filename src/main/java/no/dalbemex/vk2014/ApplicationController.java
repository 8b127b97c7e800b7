package no.dalbemex.vk2014;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application object. It holds the one Volley request queue and image loader of the app, and
 * is reachable from anywhere through getInstance() once the app has started.
 */
public class ApplicationController extends Application {

	public static final String TAG = "VolleyPatterns";

	private static ApplicationController sInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static synchronized ApplicationController getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		// Created on first use.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new LruBitmapCache());
		}
		return mImageLoader;
	}

	/**
	 * Tags the request so cancelPendingRequests can drop it later. An empty tag becomes TAG.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	/**
	 * Bitmap cache for the ImageLoader, limited to an eighth of the memory the app may use.
	 */
	public static class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		public LruBitmapCache() {
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// In kilobytes, like the max size.
			return value.getRowBytes() * value.getHeight() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
