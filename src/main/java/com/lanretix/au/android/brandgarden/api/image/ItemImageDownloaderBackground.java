/*
 * Downloads item images in the background, one after another, so they are ready in BitmapCache or
 * on storage later, without drawing anything. Items wait in a queue. download takes the head,
 * skips it when its image path is already cached or exists as a file, and otherwise starts a
 * DownloadTask whose onPostExecute starts the next item. When the queue runs dry the delegate's
 * onFinished is called, and cancelAPI stops the tasks, empties the queue and reports onCanceled.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ItemImageDownloaderBackground {

	/**
	 * Requested image width and height, used for every URL this instance builds.
	 */
	private int w;
	private int h;
	private LinkedList<ItemImage> waits;
	private List<DownloadTask> apis;
	private ItemImageDownloaderBackgroundDelegate delegate;

	/**
	 * 強制でメモリー上キャッシュの有無？
	 */
	private boolean mIsCacheForce;

	public ItemImageDownloaderBackground(int w, int h) {
		this(w, h, false, null);
	}

	public ItemImageDownloaderBackground(int w, int h, boolean isCacheForce,
			ItemImageDownloaderBackgroundDelegate delegate) {
		this.w = w;
		this.h = h;
		waits = new LinkedList<ItemImage>();
		apis = new ArrayList<DownloadTask>();
		mIsCacheForce = isCacheForce;
		this.delegate = delegate;
	}

	/**
	 * Items are queued and downloaded one at a time; each finished download starts the next.
	 */
	public void excute(List<ItemImage> items) {
		// Calling this while a task is still running also starts a download at once, so two chains
		// then run side by side.
		for (ItemImage item : items) {
			waits.add(item);
		}
		download();
	}

	/**
	 * 一番目のItemImageを開始
	 */
	private void download() {

		ItemImage item = waits.poll();
		// An empty queue, including an empty list passed to excute, reports onFinished straight
		// away.
		if (item == null) {
			if (delegate != null) {
				delegate.onFinished();
			}
		} else {
			if (!isDownloadBitmap(item.getImagePath())) {
				String url = ImageUrlUtil.getItemImageUrl(item.getModelCd(),
						item.getProductImgPathTop(), w, h);
				DownloadTask task = new DownloadTask(item.getImagePath());
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				apis.add(task);

			} else {
				// Items that are already present are skipped by recursion, one call level per
				// consecutive skipped item.
				download();
			}
		}
	}

	/**
	 * この画像を既にのダウンロード有無をチェックする。
	 * 
	 * @param imagePath
	 * @return
	 */
	private boolean isDownloadBitmap(String imagePath) {
		// The memory cache is checked first; otherwise any existing file at the path counts as
		// downloaded, whatever its content.
		boolean isDownload = BitmapCache.contains(imagePath);
		if (!isDownload) {
			File file = new File(imagePath);
			isDownload = file.exists();
		}
		return isDownload;
	}

	/**
	 * 成功の場合。
	 * 次へう。
	 * 
	 * @param task
	 */
	public void onSuccess(DownloadTask task) {
		apis.remove(task);
		download();
	}

	protected void addBitmapToCache(String imagePath, Bitmap bitmap) {
		if (bitmap != null) {
			if (mIsCacheForce) {
				BitmapCache.setImageForce(imagePath, bitmap);
			} else {
				BitmapCache.setImage(imagePath, bitmap);
			}
		}
	}

	public void cancelAPI() {
		for (DownloadTask task : apis) {
			// Cancelled tasks do not start the next item, and with the queue also cleared nothing
			// further runs.
			task.cancel(true);
		}
		apis.clear();
		waits.clear();
		if (delegate != null) {
			delegate.onCanceled();
		}
	}

	public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		private SimpleHTTPClient httpclinet;
		private String imagePath;

		public DownloadTask(String imagePath) {
			this.imagePath = imagePath;
			httpclinet = new SimpleHTTPClient(false);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap result = null;
			try {
				result = httpclinet.getImage(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download (null result) also moves on to the next item; only a bitmap is
			// cached.
			if (!isCancelled()) {
				// The next item is started before this bitmap is cached.
				onSuccess(this);
				addBitmapToCache(imagePath, result);
			}
		}
	}

	public interface ItemImageDownloaderBackgroundDelegate {
		public void onFinished();

		public void onCanceled();

		public void onSuccess(DownloadTask task);

		public void onFaild();
	}

}
