/*
 * An ImageView that loads a list of image URLs through a Volley ImageLoader and, once every URL
 * has a live bitmap, plays them as a looping frame animation. setImageUrls resets state and issues
 * one request per URL, and onLayout repeats that on each layout so that requests held back while
 * the view had no size get issued. Two maps keyed by URL hold the shared state: one holds the
 * containers returned by requests, the other holds containers whose response carried a live
 * bitmap. The first URL's bitmap fades in as a still image before the animation replaces it, and
 * clean() cancels requests, recycles bitmaps and evicts their cache entries.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.pridanor.selfie360.model.AnimationLoadedDelegate;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AnimatedNetworkImageView extends ImageView {
	/** The fade-in time (in milliseconds) when an image is set in the view. */
	private static final int FADE_IN_TIME_MS = 250;

	private List<String> imageUrls;
	private int frameDuration;
	private boolean backForth;
	private ImageLoader mImageLoader;
	private AnimationDrawable animationDrawable;
	/**
	 * URL to the container whose response had a live bitmap; a null value means that URL has not
	 * loaded yet, which is what allImagesLoaded() checks.
	 */
	private Map<String, ImageLoader.ImageContainer> mapLoadedImageContainers;
	/**
	 * URL to the container returned by the latest request, or null when the request was held back;
	 * it is passed back into loadImageIfNecessary so that a request for the same URL is reused.
	 */
	private Map<String, ImageLoader.ImageContainer> mapImageContainers;
	private AnimationLoadedDelegate delegate;
	/**
	 * Size limits of the last request, zero for a wrap-content side; clean() uses them to rebuild
	 * the cache keys it evicts.
	 */
	private int maxWidth;
	private int maxHeight;

	public class UILimageContainer {
		public Bitmap bitmap;
		public String url;
		public ImageView imageView;

		public UILimageContainer(String url, ImageView imageView, Bitmap bitmap) {
			this.url = url;
			this.imageView = imageView;
			this.bitmap = bitmap;
		}
	}

	public AnimatedNetworkImageView(Context context) {
		super(context);
		init(context);
	}

	public AnimatedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnimatedNetworkImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		this.frameDuration = 0;
	}

	public void setImageUrls(List<String> imageUrls, ImageLoader imageLoader,
			boolean backForth, Integer frameDuration) {
		// A null duration falls back to 70 ms per frame.
		this.frameDuration = frameDuration == null ? 70 : frameDuration;
		this.imageUrls = imageUrls;
		this.mImageLoader = imageLoader;
		this.backForth = backForth;
		this.animationDrawable = null;
		// A fresh drawable drops frames from any earlier list; onResponse builds frames only while
		// the frame count is zero, so this reset lets the new list be built.
		this.animationDrawable = new AnimationDrawable();

		// TreeMap keys are sorted and unique, so a URL repeated in the list shares one entry, and
		// a null URL throws NullPointerException on put.
		mapLoadedImageContainers = new TreeMap<String, ImageLoader.ImageContainer>();
		mapImageContainers = new TreeMap<String, ImageLoader.ImageContainer>();

		// Seeding every URL with null keeps allImagesLoaded() false until each URL has had a
		// live-bitmap response.
		for (String url : this.imageUrls) {
			mapLoadedImageContainers.put(url, null);
			mapImageContainers.put(url, null);
		}

		// Issued outside a layout pass; if the view has no size yet, null is stored and onLayout
		// retries.
		for (String url : imageUrls) {
			if (mapImageContainers.get(url) != null) {
				mapImageContainers.put(url, loadImageIfNecessary(
						false, url, mapImageContainers.get(url)));
			} else
				mapImageContainers.put(url,
						loadImageIfNecessary(false, url, null));
		}

	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	ImageLoader.ImageContainer loadImageIfNecessary(
			final boolean isInLayoutPass, final String url,
			ImageLoader.ImageContainer imageContainer) {
		int width = getWidth();
		int height = getHeight();
		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// if the view's bounds aren't known yet, and this is not a wrap-content
		// image view, hold off on loading the image.
		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return null;
		}

		// if the URL to be loaded in this view is empty, cancel any old
		// requests and clear the
		// currently loaded image.
		if (TextUtils.isEmpty(url)) {
			if (imageContainer != null)
				imageContainer.cancelRequest();
			setDefaultImageOrNull();
			return null;
		}

		// If there is an old request for another URL, cancel it; if it is for
		// the same URL, there is nothing to do and the old request is kept.
		if (imageContainer != null
				&& imageContainer.getRequestUrl() != null) {
			if (imageContainer.getRequestUrl().equals(url)) {
				return imageContainer;
			} else {
				imageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}

		// Calculate the max image width / height to use while ignoring WRAP
		// content dimens.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;

		// Kept for clean(), which must build the same cache keys that these requests used.
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;

		// Final copies for the listener, which evicts a recycled bitmap under the same cache key.
		final int fmaxWidth = maxWidth;
		final int fmaxHeight = maxHeight;

		return mImageLoader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only printed; the URL's loaded entry stays null, so allImagesLoaded()
				// stays false for it.
				System.err.println("error: "
						+ String.valueOf(error.getClass()));

			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response,
					boolean isImmediate) {
				// A cache hit is delivered synchronously inside get(); during layout, the drawable
				// change is deferred with post() and replayed as a non-immediate response.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}

				// A null bitmap, as in the immediate call made before a network result arrives,
				// changes nothing.
				if (response.getBitmap() != null) {
					if (!response.getBitmap().isRecycled()) {
						mapLoadedImageContainers.put(response.getRequestUrl(),
								response);
						// The first URL's bitmap is shown only while the view has no drawable, so
						// it fades in once, whichever response arrives first.
						if (getDrawable() == null
								&& mapLoadedImageContainers
										.get(imageUrls.get(0)) != null
								&& !mapLoadedImageContainers
										.get(imageUrls.get(0)).getBitmap()
										.isRecycled()) {
							if (delegate != null)
								delegate.firstImageLoaded();
							setImageBitmap(mapLoadedImageContainers.get(
									imageUrls.get(0)).getBitmap());
						}

						// Built once: a later response, such as a cached one, adds no frames again.
						if (allImagesLoaded() && animationDrawable.getNumberOfFrames() == 0) {
							if (delegate != null)
								delegate.animationLoaded();
							loadImagesForAnimation();
							startAnimation();
						}
					} else {
						// A recycled bitmap is not stored; evicting its cache entry makes a later
						// request for that URL fetch a new bitmap.
						if (mImageLoader.isCached(response.getRequestUrl(),
								fmaxWidth, fmaxHeight)) {
							String cacheKey = ImageLoader.getCacheKey(
									response.getRequestUrl(), fmaxWidth,
									fmaxHeight);
							mImageLoader.getCache().removeBitmap(cacheKey);

						}
					}
				}
			}

		}, maxWidth, maxHeight);
	}

	private void setDefaultImageOrNull() {
	}

	/**
	 * Scans the loaded map for any null value; an empty map yields true.
	 */
	public boolean allImagesLoaded() {
		boolean result = true;
		for (Map.Entry<String, ImageLoader.ImageContainer> entry : mapLoadedImageContainers
				.entrySet()) {
			if (entry.getValue() == null) {
				result = false;
				break;
			}
		}
		return result;
	}

	public void loadImagesForAnimation() {
		// Walks the list, not the map, so a URL repeated in the list yields a repeated frame.
		for (int i = 0; i < imageUrls.size(); i++) {
			if (mapLoadedImageContainers != null
					&& mapLoadedImageContainers.get(imageUrls.get(i)) != null
					&& mapLoadedImageContainers.get(imageUrls.get(i))
							.getBitmap() != null
					&& !mapLoadedImageContainers.get(imageUrls.get(i))
							.getBitmap().isRecycled()) {
				// Each frame lasts `frameDuration` ms. URLs without a live bitmap are skipped, so
				// there can be fewer frames than URLs.
				animationDrawable.addFrame(
						new BitmapDrawable(getResources(),
								mapLoadedImageContainers.get(imageUrls.get(i))
										.getBitmap()), frameDuration);
			}
		}
		if (backForth) {
			// Walks from size-2 down to index 1. With 5 URLs the frames are 0,1,2,3,4,3,2,1, and
			// then the loop restarts at 0.
			for (int i = imageUrls.size() - 2; i > 0; i--) {
				if (mapLoadedImageContainers != null
						&& mapLoadedImageContainers.get(imageUrls.get(i)) != null
						&& mapLoadedImageContainers.get(imageUrls.get(i))
								.getBitmap() != null
						&& !mapLoadedImageContainers.get(imageUrls.get(i))
								.getBitmap().isRecycled()) {
					animationDrawable.addFrame(
							new BitmapDrawable(getResources(),
									mapLoadedImageContainers.get(
											imageUrls.get(i)).getBitmap()),
							frameDuration);
				}
			}
		}
	}

	public void startAnimation() {
		// Looping is set and the drawable attached before start(), so the animation runs in this
		// view and repeats without end.
		animationDrawable.setOneShot(false);
		setImageDrawable(animationDrawable);
		animationDrawable.start();

	}

	/**
	 * Sets the view's bitmap, fading it in from transparent. Recycled bitmaps
	 * are ignored.
	 * 
	 * @param bm
	 *            The newly loaded bitmap.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap throws NullPointerException here, since isRecycled() is called on it.
		if (!bm.isRecycled()) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(getContext().getResources(), bm) });
			setImageDrawable(td);
			td.startTransition(FADE_IN_TIME_MS);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Nothing loads until setImageUrls() has been called. Runs on every layout so that
		// requests held back for an unknown size get issued.
		if (imageUrls == null)
			return;
		// Marked as a layout pass; a stored container for the same URL is returned unchanged, so
		// repeated layouts send no duplicate requests.
		for (String url : imageUrls) {
			if (mapImageContainers.get(url) != null) {
				mapImageContainers.put(url, loadImageIfNecessary(
						true, url, mapImageContainers.get(url)));
			} else
				mapImageContainers.put(url,
						loadImageIfNecessary(true, url, null));

		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so the current frame reflects the new drawable state.
		invalidate();
	}

	public void cancelRequests() {
	}

	/**
	 * Two passes: the first recycles loaded bitmaps before evicting their cache entries, the
	 * second evicts before recycling, and both cancel every stored request before clearing their
	 * map. A container held in both maps has its bitmap recycled in the first pass, so the second
	 * pass takes its recycled branch and only evicts.
	 */
	public void clean() {

		if (mapLoadedImageContainers != null) {
			for (Map.Entry<String, ImageLoader.ImageContainer> entry : mapLoadedImageContainers
					.entrySet()) {
				if (entry.getValue() != null)
					entry.getValue().cancelRequest();
				if (entry.getValue() != null
						&& entry.getValue().getBitmap() != null
						&& !entry.getValue().getBitmap().isRecycled()) {
					entry.getValue().getBitmap().recycle();
					// Cache keys combine the URL with the last stored maxWidth and maxHeight, so
					// only an entry cached at those sizes is removed.
					if (mImageLoader.isCached(entry.getValue().getRequestUrl(),
							maxWidth, maxHeight)) {
						String cacheKey = ImageLoader.getCacheKey(entry
								.getValue().getRequestUrl(), maxWidth,
								maxHeight);
						mImageLoader.getCache().removeBitmap(cacheKey);
					}
					entry.setValue(null);
				} else if (entry.getValue() != null
						&& entry.getValue().getBitmap() != null
						&& entry.getValue().getBitmap().isRecycled()) {
					if (mImageLoader.isCached(entry.getValue().getRequestUrl(),
							maxWidth, maxHeight)) {
						String cacheKey = ImageLoader.getCacheKey(entry
								.getValue().getRequestUrl(), maxWidth,
								maxHeight);
						mImageLoader.getCache().removeBitmap(cacheKey);
					}
				}
			}
			mapLoadedImageContainers.clear();
		}
		if (mapImageContainers != null) {
			for (Map.Entry<String, ImageLoader.ImageContainer> entry : mapImageContainers
					.entrySet()) {
				if (entry.getValue() != null)
					entry.getValue().cancelRequest();
				if (entry.getValue() != null
						&& entry.getValue().getBitmap() != null
						&& !entry.getValue().getBitmap().isRecycled()) {
					if (mImageLoader.isCached(entry.getValue().getRequestUrl(),
							maxWidth, maxHeight)) {
						String cacheKey = ImageLoader.getCacheKey(entry
								.getValue().getRequestUrl(), maxWidth,
								maxHeight);
						mImageLoader.getCache().removeBitmap(cacheKey);
					}
					entry.getValue().getBitmap().recycle();
					entry.setValue(null);
				} else if (entry.getValue() != null
						&& entry.getValue().getBitmap() != null
						&& entry.getValue().getBitmap().isRecycled()) {
					if (mImageLoader.isCached(entry.getValue().getRequestUrl(),
							maxWidth, maxHeight)) {
						String cacheKey = ImageLoader.getCacheKey(entry
								.getValue().getRequestUrl(), maxWidth,
								maxHeight);
						mImageLoader.getCache().removeBitmap(cacheKey);
					}
				}
			}
			mapImageContainers.clear();
		}

	}

	public AnimationLoadedDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(AnimationLoadedDelegate delegate) {
		this.delegate = delegate;
	}

	public AnimationDrawable getAnimationDrawable() {
		return animationDrawable;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * Returns the live map, so changes by callers affect allImagesLoaded() and clean().
	 */
	public Map<String, ImageLoader.ImageContainer> getLoadedContainers() {
		return mapLoadedImageContainers;
	}

}
