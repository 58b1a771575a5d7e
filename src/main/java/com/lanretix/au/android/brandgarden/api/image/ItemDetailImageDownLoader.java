/*
 * Loads one product image into each ImageView for a detail screen, keyed by a URL built from the
 * item's model code, image path and size. A lookup first checks a strong LRU map of up to ten
 * bitmaps, then a soft-reference map that receives entries evicted from the first map. On a miss,
 * an AsyncTask downloads the image. The view gets a placeholder drawable holding a weak reference
 * to its task, so a later request for the same view can find and cancel that task, and a finished
 * task draws only if it is still the view's current task. Running tasks are kept in apis so
 * clearCacheAndCancelAPI can stop them.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * DetailPageFragment画像用Downloader
 * 
 */
public class ItemDetailImageDownLoader {
	
	/**
	 * これは何回使うと決める。
	 */
	protected static int HARD_CACHE_CAPACITY = 10;

	/**
	 * Bitmapのキャッシュスペース、最大10個。
	 */
	private static final LinkedHashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1128921593810665810L;

		// removeEldestEntry runs after each put. With capacity 10, the eleventh entry pushes the
		// least recently used bitmap out of this map and into sSoftBitmapCache as a SoftReference,
		// where it can still be found until the garbage collector clears it.
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			boolean result = false;
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				result = true;
			}
			return result;
		}
	};

	/**
	 * 他のバッファーMap
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	/**
	 * Tasks started by forceDownload; each removes itself in onPostExecute or onCancelled.
	 */
	protected List<ItemDetailImageDownloaderTask> apis;

	public ItemDetailImageDownLoader() {
		apis = new ArrayList<ItemDetailImageDownLoader.ItemDetailImageDownloaderTask>();
	}

	/**
	 * On a cache hit, any task on the view for a different URL is cancelled before the cached
	 * bitmap is shown and the progress bar is hidden. On a miss, forceDownload runs and the
	 * progress bar stays until the task finishes.
	 */
	public void download(Item item, String imageFilePath, ImageView imageView, ProgressBar progressBar, int w,
			int h) {
		//ダウンロードリンクを作る。
		String url = ImageUrlUtil.getItemImageUrl(item.getModelCd(), imageFilePath, w, h);
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap == null) {
			forceDownload(url, imageView, progressBar); //ダウンロードを開始する。
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 指定したURLがキャッシュに存在すれば、キャッシュからデータを返す。
	 * 
	 * @param url
	 *            URL
	 * @return　存在すれば、存在しないと、null
	 */
	private Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		bitmap = sHardBitmapCache.get(url);
		// A hard hit is removed and reinserted so it sits at the newest end and is evicted last.
		if (bitmap != null) {
			sHardBitmapCache.remove(url);
			sHardBitmapCache.put(url, bitmap);
		} else {
			SoftReference<Bitmap> bitmapReference = sSoftBitmapCache
					.get(url);
			if (bitmapReference != null) {
				// A soft hit is returned but not moved back into the hard map. An entry whose
				// bitmap was already collected is dropped, so the map does not keep empty
				// references.
				Bitmap sBitmap = bitmapReference.get();
				if (sBitmap != null) {
					bitmap = sBitmap;
				} else {
					sSoftBitmapCache.remove(url);
				}
			}
		}

		return bitmap;
	}

	/**
	 * @param url
	 *            URL
	 * @param bitmap
	 *            ダウンロードをしたデータ
	 */
	protected void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			sHardBitmapCache.put(url, bitmap);
		}
	}

	/**
	 * ダウンロードをする。
	 * 
	 * @param url
	 *            URL
	 * @param imageView
	 * @param progressBar
	 */
	protected void forceDownload(String url, ImageView imageView, ProgressBar progressBar) {
		// A null URL hides the view and starts nothing.
		if (url == null) {
			imageView.setVisibility(View.GONE);
		} else {
			// False means a task for this same URL already owns the view, so no second download
			// starts.
			if (cancelPotentialDownload(url, imageView)) {
				try {
					ItemDetailImageDownloaderTask task = new ItemDetailImageDownloaderTask(
							imageView, progressBar);
					BaseDownloadedDrawable downloadedDrawable = new BaseDownloadedDrawable(
							task);
					// The placeholder is set before execute so the view already points to the new
					// task when that task's onPostExecute compares against it.
					imageView.setImageDrawable(downloadedDrawable);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					apis.add(task);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 個のTaskを存在のは否かは。
	 * 
	 * @param url
	 * @param imageView
	 * @return
	 */
	protected static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		// Returns true when a new download is needed: the view has no task, or its task was for
		// another URL and has been closed and cancelled. A task's url is only set in
		// doInBackground, so a task that has not started yet has a null url and is cancelled even
		// when the URL matches.
		boolean result = true;
		ItemDetailImageDownloaderTask bitmapDownloaderTask = getItemDetailImageDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.closeConnection();
				bitmapDownloaderTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}

	private static ItemDetailImageDownloaderTask getItemDetailImageDownloaderTask(
			ImageView imageView) {
		ItemDetailImageDownloaderTask task = null;
		if (imageView != null) {
			Drawable drawable = imageView
					.getDrawable();
			// Any other drawable, including a finished bitmap, means the view has no pending task;
			// a collected weak reference also gives null.
			if (drawable instanceof BaseDownloadedDrawable) {
				BaseDownloadedDrawable downloadedDrawable = (BaseDownloadedDrawable) drawable;
				task = downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return task;
	}

	/**
	 * データ、
	 * すべて　クリアー
	 */
	public void clearCacheAndCancelAPI() {
		// Both caches are static, so clearing them affects every instance; only this instance's
		// tasks are closed and cancelled.
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
		for (ItemDetailImageDownloaderTask task : apis) {
			task.closeConnection();
			task.cancel(true);
		}

	}

	/**
	 * ImageViewに紐づくTaskをキャンセルする。
	 * 
	 * @param imageView
	 */
	public void cancelPotentialDownload(ImageView imageView) {
		// Unlike the static overload, this cancels the view's task without comparing URLs and
		// without closing its HTTP client.
		ItemDetailImageDownloaderTask task = getItemDetailImageDownloaderTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	public static class BaseDownloadedDrawable extends ColorDrawable {
		/**
		 * Weak, so the drawable does not keep a finished or abandoned task alive.
		 */
		private final WeakReference<ItemDetailImageDownloaderTask> bitmapDownloaderTaskReference;

		public BaseDownloadedDrawable(
				ItemDetailImageDownloaderTask bitmapDownloaderTask) {
			bitmapDownloaderTaskReference = new WeakReference<ItemDetailImageDownLoader.ItemDetailImageDownloaderTask>(
					bitmapDownloaderTask);
		}

		public ItemDetailImageDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * Task本人
	 * 
	 */
	protected class ItemDetailImageDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {
		protected String url;
		protected final WeakReference<ImageView> imageViewReference;
		protected final WeakReference<ProgressBar> proguressBarReference;
		private SimpleHTTPClient httpClient;

		public ItemDetailImageDownloaderTask(ImageView imageView, ProgressBar progressBar) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			proguressBarReference = new WeakReference<ProgressBar>(progressBar);
			httpClient = new SimpleHTTPClient(false);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Set here on the worker thread, and read later by cancelPotentialDownload and
			// onPostExecute.
			url = params[0];
			Bitmap bitmap = null;
			// Any exception from the request is swallowed and gives a null result, which
			// onPostExecute then ignores.
			try {
				bitmap = httpClient.getImage(url);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			apis.remove(this);
			// The bitmap is cached even if the view has moved on, so the next request for this URL
			// is served from memory.
			if (!isCancelled() && bitmap != null) {
				addBitmapToCache(url, bitmap);
				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					ItemDetailImageDownloaderTask bitmapDownloaderTask = getItemDetailImageDownloaderTask(imageView);
					// The view may have been reused for another URL; only the task its placeholder
					// still refers to may set the bitmap.
					if (this == bitmapDownloaderTask) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmap);
						if (proguressBarReference != null) {
							proguressBarReference.get().setVisibility(View.GONE);
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Tasks that finish normally remove themselves in onPostExecute.
			apis.remove(this);
		}

		/**
		 * httpClientを閉じる。
		 */
		public void closeConnection() {
			if (httpClient != null) {
				httpClient.closeConnection();
			}
		}
	};

}
