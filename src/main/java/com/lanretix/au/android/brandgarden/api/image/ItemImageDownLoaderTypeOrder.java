/*
 * Loads up to three item images into a left, centre and right ImageView with a single AsyncTask.
 * The left image is fetched on the task's own thread while two helper threads fetch the centre and
 * right images. Each result goes into a synchronized map and is pushed to its view through
 * publishProgress. Every image is looked up by its local image path in BitmapCache, then on
 * storage, and only then downloaded, with one retry, and downloaded bitmaps are written back to
 * BitmapCache. All three views get placeholder drawables pointing to the task, and the left view's
 * URL decides whether a running task is kept or cancelled.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ItemImageDownLoaderTypeOrder {
	
	/**
	 * Indices into both the image-view list and the item list.
	 */
	private static final int LEFT = 0;
	private static final int CENTER = 1;
	private static final int RIGHT = 2;
	
	private Options mBitmapFactoryOptions;
	
	private List<BaseBitmapDownloaderTaskTypeOrder> apis;


	/**
	 * Chooses BitmapCache.setImageForce over setImage when storing downloads.
	 */
	private boolean mIsCacheForce;

	public ItemImageDownLoaderTypeOrder() {
		this(false);
	}

	public ItemImageDownLoaderTypeOrder(boolean isCacheForce) {
		apis = new ArrayList<ItemImageDownLoaderTypeOrder.BaseBitmapDownloaderTaskTypeOrder>();
		mIsCacheForce = isCacheForce;
	}

	/**
	 * imageViews must hold at least three views. items may be shorter; the missing positions then
	 * get a null URL and the task skips them.
	 */
	public void download(List<ItemImage> items, List<ImageView> imageViews, int w, int h) {
		ImageView viewLeft = imageViews.get(LEFT);
		ImageView viewCenter = imageViews.get(CENTER);
		ImageView viewRight = imageViews.get(RIGHT);

		String lImgUrl = getImgUrl(LEFT, items, w, h);
		// Only the left view is checked. If it already has a task for the same left URL, the call
		// does nothing and the centre and right views keep their current state.
		if (cancelPotentialDownload(lImgUrl, viewLeft)) {
			try {
				BaseBitmapDownloaderTaskTypeOrder task = new BaseBitmapDownloaderTaskTypeOrder(
						viewLeft, viewCenter, viewRight, items);
				// One placeholder per view, each holding a weak reference to the same task, so any
				// of the three views leads back to it.
				BaseDownloadedDrawableTypeOrder downloadedDrawableLeft = new BaseDownloadedDrawableTypeOrder(
						task);
				BaseDownloadedDrawableTypeOrder downloadedDrawableCenter = new BaseDownloadedDrawableTypeOrder(
						task);
				BaseDownloadedDrawableTypeOrder downloadedDrawableRight = new BaseDownloadedDrawableTypeOrder(
						task);
				viewLeft.setImageDrawable(downloadedDrawableLeft);
				
				String cImgUrl = getImgUrl(CENTER, items, w, h);
				viewCenter.setImageDrawable(downloadedDrawableCenter);
				
				String rImgUrl = getImgUrl(RIGHT, items, w, h);
				viewRight.setImageDrawable(downloadedDrawableRight);
				
				// The URLs are passed in left, centre, right order, which doInBackground reads as
				// params 0 to 2.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lImgUrl,
						cImgUrl, rImgUrl);
				
				apis.add(task);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	private String getImgUrl(int position, List<ItemImage> items, int w, int h) {
		// Example: with two items, position 2 is not below size 2, so the right URL is null.
		return items.size() > position ? ImageUrlUtil.getItemImageUrl(items
				.get(position).getModelCd(), items.get(position)
				.getProductImgPathTop(), w, h) : null;
	}

	protected static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		boolean result = true;
		BaseBitmapDownloaderTaskTypeOrder bitmapDownloaderTask = getBaseBitmapDownloaderTaskTypeC(imageView);
		if (bitmapDownloaderTask != null) {
			// lImgUrl is only set once doInBackground starts, so a queued task has a null URL and
			// is cancelled even when the new request is identical.
			String bitmapUrl = bitmapDownloaderTask.lImgUrl;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}

	protected static BaseBitmapDownloaderTaskTypeOrder getBaseBitmapDownloaderTaskTypeC(
			ImageView imageView) {
		BaseBitmapDownloaderTaskTypeOrder task = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BaseDownloadedDrawableTypeOrder) {
				BaseDownloadedDrawableTypeOrder downloadedDrawable = (BaseDownloadedDrawableTypeOrder) drawable;
				task = downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return task;
	}
	
	/**
	 * Built once per downloader and reused. inSampleSize 2 decodes at half width and half height,
	 * a quarter of the pixels, and RGB_565 uses two bytes per pixel.
	 */
	private BitmapFactory.Options getBitmapfactoryOptions(){
		if (mBitmapFactoryOptions == null) {
			mBitmapFactoryOptions = new Options();
			mBitmapFactoryOptions.inSampleSize = 2;
			mBitmapFactoryOptions.inDither = true;
			mBitmapFactoryOptions.inPreferredConfig =Bitmap.Config.RGB_565;
		}
		return mBitmapFactoryOptions;
	}

	/**
	 * 実行中のTaskをすべてキャンセルする。
	 */
	public void cancelAPI() {
		// cancel(true) leads to each task's onCancelled, which closes its HTTP clients. The list
		// is cleared here because cancelled tasks never run onPostExecute, where completed tasks
		// remove themselves.
		for (BaseBitmapDownloaderTaskTypeOrder task : apis) {
			task.cancel(true);
		}
		apis.clear();
	}

	protected static class BaseDownloadedDrawableTypeOrder extends ColorDrawable {
		private final WeakReference<BaseBitmapDownloaderTaskTypeOrder> bitmapDownloaderTaskReference;

		public BaseDownloadedDrawableTypeOrder(
				BaseBitmapDownloaderTaskTypeOrder bitmapDownloaderTask) {
			bitmapDownloaderTaskReference = new WeakReference<ItemImageDownLoaderTypeOrder.BaseBitmapDownloaderTaskTypeOrder>(
					bitmapDownloaderTask);
		}

		public BaseBitmapDownloaderTaskTypeOrder getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}


	protected class BaseBitmapDownloaderTaskTypeOrder
			extends AsyncTask<String, Integer, Object> {
		private String lImgUrl;

		protected WeakReference<ImageView> imageViewReferenceLeft;
		protected WeakReference<ImageView> imageViewReferenceCenter;
		protected WeakReference<ImageView> imageViewReferenceRight;
		/**
		 * Written from the task thread and two helper threads, so it is synchronized.
		 */
		protected Map<Integer, Bitmap> bitmaps;
		/**
		 * Helper threads for the centre and right images, created in doInBackground and dropped
		 * when the task ends.
		 */
		private GetBitmapThread threadCenter;
		private GetBitmapThread threadRight;
		/**
		 * Every client opened by getBitmap on any of the three threads, kept so onCancelled can
		 * close them.
		 */
		private List<SimpleHTTPClient> clients;
		private List<ItemImage> items;

		public BaseBitmapDownloaderTaskTypeOrder(ImageView imageViewLeft,
				ImageView imageViewCenter, ImageView imageViewRight,
				List<ItemImage> items) {
			imageViewReferenceLeft = new WeakReference<ImageView>(imageViewLeft);
			imageViewReferenceCenter = new WeakReference<ImageView>(imageViewCenter);
			imageViewReferenceRight = new WeakReference<ImageView>(imageViewRight);
			clients = new ArrayList<SimpleHTTPClient>();
			this.items = items;
			bitmaps = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		}

		@Override
		protected Object doInBackground(String... params) {
			// The helper threads start before the left image is fetched, so all three fetches run
			// at the same time.
			if (!isCancelled()) {
				lImgUrl = params[0];
				String cImgUrl = params[1];
				String rImgUrl = params[2];
				setBitmapOnOtherThread(cImgUrl, CENTER);
				setBitmapOnOtherThread(rImgUrl, RIGHT);
				try {
					setBitmap(lImgUrl, LEFT);
				} catch (AppException e) {
					e.printStackTrace();
				}
				try {
					// Waiting for both helpers keeps the task, and so onPostExecute, from
					// finishing until every position has been tried. cancel(true) interrupts this
					// thread, which ends the wait early.
					threadRight.join();
					threadCenter.join();
				} catch (InterruptedException e) {
					LogUtil.d(" InterruptedException center and right thread ");
				}
			}
			return null;
		}

		private void setBitmapToHashMap(int position, Bitmap bitmap) {
			bitmaps.put(position, bitmap);
		}

		private void setBitmap(String url, int position) throws AppException {
			if (url != null) {
				Bitmap bitmap = getBitmap(position, url);
				if (bitmap != null) {
					setBitmapToHashMap(position, bitmap);
					publishProgress(position);
				}
			}
		}

		/**
		 * Nothing starts once the task is cancelled. A thread still starts for a null URL;
		 * getBitmap then returns null because the item list is too short for that position.
		 */
		private void setBitmapOnOtherThread(String url, int position) {
			if (!isCancelled()) {
				if (position == CENTER) {
					threadCenter = new GetBitmapThread(position, url);
					threadCenter.start();
				} else if (position == RIGHT) {
					threadRight = new GetBitmapThread(position, url);
					threadRight.start();
				}
			}
		}

		private class GetBitmapThread extends Thread {
			private int position;
			private String url;

			public GetBitmapThread(int position, String url) {
				this.position = position;
				this.url = url;
			}

			@Override
			public void run() {
				// Runs on its own thread. publishProgress hands the position to onProgressUpdate
				// on the UI thread, which reads the bitmap back from the map.
				Bitmap bitmap = getBitmap(position, url);
				if (bitmap != null) {
					setBitmapToHashMap(position, bitmap);
					publishProgress(position);
				}
			}
		}

		private Bitmap getBitmap(int position, String url) {
			Bitmap bitmap = null;
			if (!isCancelled()) {
				// Deleted items and positions beyond the list give null, so their view keeps its
				// placeholder.
				if (items.size() > position) {
					if (items.get(position).isDeleted()) {
						bitmap = null;
					} else {
						// The cache key is the item's image path, not the URL, so requests with
						// different sizes for the same item share one entry.
						bitmap = getBitmapFromCache(items.get(position)
								.getImagePath());
						if (bitmap == null) {
							bitmap = BitmapCache.getBitmapBySDCard(items.get(position)
									.getImagePath());
						}
						if (bitmap == null) {
							SimpleHTTPClient client = new SimpleHTTPClient(
									false);
							// Staggers network starts: the centre thread waits 100 ms and the
							// right thread 200 ms, while the left fetch starts at once.
							if (position != LEFT) {
								SystemClock.sleep(100 * position);
							}
							try {
								// Cancellation is checked again after the sleep. A cancelled task
								// closes the unused client and returns without touching the cache.
								if (isCancelled()) {
									client.closeConnection();
									return null;
								} else {
									clients.add(client);
									bitmap = client.getImage(url);
								}
							} catch (AppException e) {
								e.printStackTrace();
							}
							// A null result, from a failed request or a caught AppException, gets
							// exactly one more attempt with a fresh client.
							if (bitmap == null) {
								try {
									if (isCancelled()) {
										return null;
									} else {
										client = new SimpleHTTPClient(false);
										clients.add(client);
										bitmap = client.getImage(url);
									}
								} catch (AppException e) {
									e.printStackTrace();
								}
							}
							// addBitmapToCache ignores a null bitmap or path, so a failed download
							// stores nothing.
							addBitmapToCache(items.get(position).getImagePath(),
									bitmap);
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ImageView imageView = null;
			// values holds one position per call.
			int position = values[0];
			switch (position) {
			case ItemImageDownLoaderTypeOrder.LEFT:
				imageView = imageViewReferenceLeft.get();
				break;
			case ItemImageDownLoaderTypeOrder.CENTER:
				imageView = imageViewReferenceCenter.get();
				break;
			case ItemImageDownLoaderTypeOrder.RIGHT:
				imageView = imageViewReferenceRight.get();
				break;
			default:
				break;
			}
			// An unknown position leaves imageView null; this lookup then returns null and nothing
			// is drawn. The check also skips views that have since been given another task.
			BaseBitmapDownloaderTaskTypeOrder bitmapDownloaderTask = getBaseBitmapDownloaderTaskTypeC(imageView);
			if (this == bitmapDownloaderTask) {
				imageView.setImageBitmap(bitmaps
						.get(position));
				imageView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel and closes every client the three threads
			// registered.
			for (SimpleHTTPClient client : clients) {
				if (client != null) {
					client.closeConnection();
				}
			}
			clients.clear();
			bitmaps.clear();
			threadCenter = null;
			threadRight = null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Only tasks that complete normally remove themselves here; cancelled tasks leave apis
			// only when cancelAPI clears it.
			clients.clear();
			threadCenter = null;
			threadRight = null;
			ItemImageDownLoaderTypeOrder.this.apis.remove(this);
		}

		protected Bitmap getBitmapFromCache(String imagePath) {
			Bitmap bitmap = BitmapCache.getImage(imagePath);
			if (bitmap == null) {
				bitmap = null;
			}
			return bitmap;
		}

		protected void addBitmapToCache(String imagePath, Bitmap bitmap) {
			if (bitmap != null && imagePath != null) {
				// Whether the store is forced or normal is fixed per downloader by the constructor
				// flag.
				if (mIsCacheForce) {
					BitmapCache.setImageForce(imagePath, bitmap);
				} else {
					BitmapCache.setImage(imagePath, bitmap);
				}
			}
		}

		public Bitmap getBitmapBySDCard(String imagePath) {
			// Decodes a file from storage with the shared downsampling options. A path that is not
			// a regular file, or a decode that runs out of memory, returns null.
			File file = new File(imagePath);
			Bitmap bitmap = null;
			if (file.isFile()) {
				try {
					Options option = getBitmapfactoryOptions();
					bitmap = BitmapFactory.decodeFile(file
							.getAbsolutePath(), option);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

	}

}
