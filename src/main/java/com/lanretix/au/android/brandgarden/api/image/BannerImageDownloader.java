package com.lanretix.au.android.brandgarden.api.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BannerImageDownloader {
	
	/**
	 * The cap is in bytes, because sizeOf reports each bitmap's byte size: 1024 * 512 = 524288
	 * bytes.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 512;
	/**
	 * The cache is static, so every instance shares it; each constructor replaces it and clear()
	 * empties it for all instances.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;

	private List<BannerImageDownloaderTask> queue;
	/**
	 * Callbacks are keyed by view id, so two views with the same id share one slot and the later
	 * registration wins.
	 */
	private SparseArray<BannerImageDownloaderCallBack> mCallbacks;
	/**
	 * Constructor  
	 */
	public BannerImageDownloader(Context context) {
		init(context);
	}

	
	public void clear() {
		if(mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
		
		if(queue!=null){
		queue.clear();
		}
		
		if(mCallbacks!=null){
		mCallbacks.clear();
		}
		
	}
	
	/**
	 * Creates a task list that starts tasks when they are added and cancels
	 * them when they are removed or cleared.
	 */
	private List<BannerImageDownloaderTask> generateQueue() {
		
		// Adding a task to this list starts it and removing it cancels it, so a task must be added
		// exactly once and removed only when it is finished or should stop.
		return new ArrayList<BannerImageDownloaderTask>() {

			private static final long serialVersionUID = -5345222382309195561L;

			@Override
			public boolean add(BannerImageDownloaderTask object) {
				if(object != null) {
					object.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				return super.add(object);
			}
			
			@Override
			public boolean remove(Object object) {
				if(object != null) {
					((BannerImageDownloaderTask)object).cancel(true);
				}
				return super.remove(object);
			}
			
			@Override
			public void clear() {
				
				// cancel(true) runs onCancelled later on the main thread, and that in turn calls
				// remove, so the list is emptied by super.clear() first.
				for(BannerImageDownloaderTask task : this) {
					task.cancel(true);
				}
				
				super.clear();
			}
		};
	}
	
	private void init(Context context) {
		queue = generateQueue();
		mCallbacks = new SparseArray<BannerImageDownloaderCallBack>();
		mMemoryCache = new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return getBitmapSize(bitmap);
			}
		};
	}

	/**
	 * Download the specified image from the Internet and reports the result
	 * to the given callback, which is registered under the ImageView's id.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 * @param imageView
	 *            The ImageView the download belongs to.
	 */
	public void download(String url,ImageView imageView, BannerImageDownloaderCallBack callbacks) {
		
		// The callback is registered before the old download is cancelled, so a cancelled task for
		// this view reports through the new callback.
		mCallbacks.put(imageView.getId() ,callbacks);
		cancelPotentialDownload(url, imageView);

		forceDownload(url, imageView);
	}

	/**
	 * Cancels the download in progress on this image view unless it deals
	 * with the same url.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 * @param imageView
	 *            The ImageView the download belongs to.
	 */
	private static void cancelPotentialDownload(String url, ImageView imageView) {
		BannerImageDownloaderTask task = (BannerImageDownloaderTask)imageView.getTag();

		if (task != null) {
			String bitmapUrl = task.getUrl();
			// A running download for the same url is left alone, but forceDownload still starts a
			// second task for the view.
			if (bitmapUrl == null || (!bitmapUrl.equals(url))) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Starts a new download task for the image view, or hides the view if
	 * the url is empty.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 * @param imageView
	 *            The ImageView the download belongs to.
	 */
	private void forceDownload(String url, ImageView imageView) {
		
		if (StringUtil.isEmpty(url)) {
			imageView.setVisibility(View.GONE);
			// With no url, no task is started and the callback is never invoked.
			imageView.setTag(null);
		} else {

			BannerImageDownloaderTask task = new BannerImageDownloaderTask(url, imageView);
			// The tag marks this task as the current one for the view; setBitmap uses it to decide
			// whether to report success.
			imageView.setTag(task);
			
			queue.add(task);
		}
	}

	
	/**
	 * Synchronized together with addBitmapToMemoryCache, because doInBackground reads the cache on
	 * a worker thread.
	 */
	private synchronized Bitmap loadFromCache(String url) {
		
		
		if(mMemoryCache != null) {
			
			Bitmap bitmap = mMemoryCache.get(url);
			
			if (bitmap != null) {
				LogUtil.d(" Memory cache hit!");
				return bitmap;
			}
		}
		
		return null;
	}
	
	
    public synchronized void addBitmapToMemoryCache(String data, Bitmap bitmap) {
        if (bitmap != null && data != null && mMemoryCache != null) {
                // An existing entry is kept rather than replaced by a bitmap for the same url.
                if(mMemoryCache.get(data) == null) {
                	mMemoryCache.put(data, bitmap);
                }
        }
    }
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap bitmap) {
	    // getByteCount needs API 12; on older versions the size is rows times row stride, e.g. 100
	    // rows of 400 bytes gives 40000.
	    if (AubgUtil.hasHoneycombMR1()) {
	        return bitmap.getByteCount();
	    }

	    return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Receives the result of a banner image download.
	 */
	public interface BannerImageDownloaderCallBack {

		public void onDownLoadSuccess(Bitmap bitmap , String url, ImageView imageView);

		public void onDonwLoadError();
	}
	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */
	protected class BannerImageDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {

		private String mUrl;
		private SimpleHTTPClient mHttpClient;
		private ImageView mImageView;
		

		public BannerImageDownloaderTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;

		}

		public String getUrl() {
			return mUrl;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
	
			
			Bitmap bitmp = loadFromCache(mUrl);
			
			if(bitmp == null) {
				// The client is created per download, so closeConnection can only close the one
				// this task opened.
				bitmp = null;
				try {
					mHttpClient = new SimpleHTTPClient(true);
					bitmp = mHttpClient.getImage(mUrl);
				} catch (AppException e) {
					// ignored; returns null
				}
			}
			
			return bitmp;
		}
		
		/**
		 * Closes the current Http Client (attached to this view by its image
		 * url) and removes the processing bitmap.
		 */
		private void closeConnection() {
			
			// remove on the queue calls cancel(true) on this task again, which has no further
			// effect once it is cancelled.
			queue.remove(this);
			
			if (mHttpClient != null) {
				mHttpClient.closeConnection();
			}
			
			// A newer task that already owns the view keeps its tag and image.
			if(mImageView != null && mImageView.getTag() == this) {
				mImageView.setTag(null);
				mImageView.destroyDrawingCache();
				mImageView.setImageDrawable(null);
			}
			
			mHttpClient = null;
			mImageView = null;
			// After cleanup mUrl is null, so a later setBitmap with this task's url takes the
			// error branch.
			mUrl = null;
		}

		@Override
		protected void onCancelled() {
			closeConnection();
		}

		/**
		 * Once the image is processed, reports it to the callback and caches it
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (!isCancelled() && bitmap != null) {
				
				setBitmap(bitmap, mUrl, mImageView);
				
				addBitmapToMemoryCache(mUrl, bitmap);
				
			} else {
				// A null bitmap makes the callback report an error
				setBitmap(null, mUrl, mImageView);
			}
			
			
			
			// Callbacks are removed by view id, so the callback stays while a newer download
			// still owns the view.
			if (mImageView.getTag() == null || mImageView.getTag() == this) {
				mCallbacks.remove(mImageView.getId());
			}
			queue.remove(this);
		}
	}

	/**
	 * Reports the downloaded bitmap to the callback of the provided image view.
	 * 
	 * @param bitmap
	 *            The downloaded bitmap, or null on error.
	 * @param url
	 *            The URL of the downloaded image, identifies it uniquely.
	 * @param imageView
	 *            The image view the download belongs to.
	 */
	private void setBitmap(Bitmap bitmap, String url, ImageView imageView) {
		
		BannerImageDownloaderCallBack callback = mCallbacks.get(imageView.getId());
		
		BannerImageDownloaderTask task  = (BannerImageDownloaderTask)imageView.getTag();
		

		if (task != null && !StringUtil.isEmpty(url) && bitmap != null) {

			// Success is reported only when the view's current task has this url; a mismatch still
			// clears the tag but reports nothing.
			if (task.getUrl().equals(url) && callback != null) {
				callback.onDownLoadSuccess(bitmap,url, imageView);
			}
			
			// The tag is cleared even when no callback fired, so the next call sees no running
			// task.
			imageView.setTag(null);
			
		} else if (callback != null) {
			callback.onDonwLoadError();
		}
		
	}
}
