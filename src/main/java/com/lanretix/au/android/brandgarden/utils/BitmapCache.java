package com.lanretix.au.android.brandgarden.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide bitmap cache keyed by image file path or URL.
 * Forced entries stay until clear(); normal entries live in a small LRU
 * that spills into soft references.
 */
public class BitmapCache {

	/**
	 * Number of bitmaps kept by hard reference in the LRU.
	 */
	private static final int HARD_CACHE_CAPACITY = 30;

	/**
	 * Entries kept until clear().
	 */
	private static final HashMap<String, Bitmap> sForceCache = new HashMap<String, Bitmap>();

	/**
	 * Entries the GC may reclaim.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> sSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Access-ordered LRU; the eldest entry moves to the soft cache.
	 */
	private static final LinkedHashMap<String, Bitmap> sHardCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 4176214593628915422L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// The eldest entry is copied into the soft cache before removal, so the GC decides
				// when it is lost.
				sSoftCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};

	private BitmapCache() {
	}

	/**
	 * @return the cached bitmap, or null when absent or collected
	 */
	public static synchronized Bitmap getImage(String key) {
		// Lookup order is forced, then hard, then soft. A key in the forced cache hides the same
		// key in the others.
		Bitmap bitmap = sForceCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = sHardCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		SoftReference<Bitmap> ref = sSoftCache.get(key);
		if (ref != null) {
			bitmap = ref.get();
			if (bitmap == null) {
				// A collected reference is removed so it does not pile up in the map.
				sSoftCache.remove(key);
			}
		}
		return bitmap;
	}

	/**
	 * Caches an evictable bitmap.
	 */
	public static synchronized void setImage(String key, Bitmap bitmap) {
		// The soft copy is dropped so that no stale bitmap remains after this entry is later
		// evicted.
		sSoftCache.remove(key);
		sHardCache.put(key, bitmap);
	}

	/**
	 * Caches a bitmap by hard reference until clear().
	 */
	public static synchronized void setImageForce(String key, Bitmap bitmap) {
		// Forced entries stay until clear(), so they are not counted in HARD_CACHE_CAPACITY.
		sForceCache.put(key, bitmap);
	}

	/**
	 * Caches a bitmap by soft reference only.
	 */
	public static synchronized void setImageSoft(String key, Bitmap bitmap) {
		sHardCache.remove(key);
		sSoftCache.put(key, new SoftReference<Bitmap>(bitmap));
	}

	public static synchronized boolean contains(String key) {
		// The lock is reentrant, so calling the synchronized getImage here does not block.
		return getImage(key) != null;
	}

	/**
	 * Decodes an image file.
	 *
	 * @return the bitmap, or null when the file is missing or unreadable
	 */
	public static Bitmap getBitmapBySDCard(String path) {
		// This touches none of the maps, so it runs without the lock and does not cache its
		// result.
		return BitmapFactory.decodeFile(path);
	}

	public static synchronized void clear() {
		sForceCache.clear();
		sHardCache.clear();
		sSoftCache.clear();
	}
}
