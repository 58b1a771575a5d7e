package com.lanretix.au.android.brandgarden.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class BrandImageDownloader {
	private List<BrandBitmapDownloaderTask> apis;
	private Context mContext;

	public BrandImageDownloader(Context context) {
		this.mContext = context;
		apis = new ArrayList<BrandBitmapDownloaderTask>();
	}
	
	 /**
	     * Binds the brand image to the provided ImageView. The binding is
	     * immediate if the image is found in the local file and will be done
	     * asynchronously otherwise.
	     * 
	     * @param brandCd
	     *            The brand code of the image to download.
	     * @param imageView
	     *            The ImageView to bind the downloaded image to.
	     */
	public void download(String brandCd,ImageView imageView) {
		String url = ImageUrlUtil.getBrandImageUrl(brandCd);
		
		Bitmap bitmap = getBitmapByLocalFile(brandCd);

	    // The local file is checked before any network use, so a saved brand image never starts a
	    // download.
	    if (bitmap == null) {
	        forceDownload(brandCd, url, imageView);
	    } else {
	        // A pending download for a different url is cancelled so it cannot overwrite the local
	        // image later.
	        cancelPotentialDownload(url, imageView);
	        imageView.setImageBitmap(bitmap);
	        imageView.setVisibility(View.VISIBLE);
	    }
	}
	
	protected void forceDownload(String brandCd, String url, ImageView imageView) {
		// A null url hides the view; an empty url is passed on and downloaded.
		if (url == null) {
			imageView.setVisibility(View.GONE);
			return;
		}

		// Returns false when the same url is already loading, and in that case no second task is
		// started.
		if (cancelPotentialDownload(url, imageView)) {
			BrandBitmapDownloaderTask task = null;
			
			try {
			      task = new BrandBitmapDownloaderTask(brandCd, imageView);
	            	BaseDownloadedDrawable downloadedDrawable = new BaseDownloadedDrawable(task);
	                // The placeholder drawable is set before execution so the view already points
	                // at this task when it finishes.
	                imageView.setImageDrawable(downloadedDrawable);
	                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
	                // The task is tracked only after it has been accepted; a rejected task is
	                // neither tracked nor started.
	                apis.add(task);
	        } catch (RejectedExecutionException e) {
	          e.printStackTrace();
	          } 
		}
	}
	
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BrandBitmapDownloaderTask bitmapDownloaderTask = getBaseBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}
	
	private static BrandBitmapDownloaderTask getBaseBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BaseDownloadedDrawable) {
				BaseDownloadedDrawable downloadedDrawable = (BaseDownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
	
	/**
	 * Saves the bitmap as a local file, unless one already exists.
	 */
	public void saveBitmapToLocalFile(String brandcd ,Bitmap bitmap){
		
		String filePath = mContext.getFilesDir().getAbsolutePath();

		// The subdirectory is created on demand; mkdir fails quietly if it already exists.
		File appFileDir = new File(filePath,"/brands");
		appFileDir.mkdir();
		String fileName = "/"+brandcd+".jpg";
		File appFile = new File(appFileDir, fileName);
		
		// An existing file is never overwritten, so a changed remote image is not picked up.
		if(!appFile.exists()){
		 try {   
			 FileOutputStream fos = new FileOutputStream(appFile);   
		     // JPEG at quality 70 drops any alpha channel of the bitmap.
		     bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);   
		     fos.flush();   
		     fos.close();   
		   } catch (Exception e) { 
		     e.printStackTrace();
		   }  
		}
	}
	
	/**
	 * Loads the bitmap from the local file, or returns null if there is none.
	 */
	public Bitmap getBitmapByLocalFile(String brandcd){

		String filePath = mContext.getFilesDir().getAbsolutePath();

		// This path has to match the one built in saveBitmapToLocalFile for a saved image to be
		// found again.
		String fileName = filePath + "/brands" + "/" + brandcd + ".jpg";
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(fileName);
	}

	public void cancelAPI() {
		for (BrandBitmapDownloaderTask api : apis) {
			api.cancel(true);
		}
		apis.clear();
	}
	
	/**
     * A fake Drawable that will be attached to the imageView while the download
     * is in progress.
     * 
     * <p>
     * Contains a reference to the actual download task, so that a download task
     * can be stopped if a new binding is required, and makes sure that only the
     * last started download process can bind its result, independently of the
     * download finish order.
     * </p>
     */
	protected static class BaseDownloadedDrawable extends ColorDrawable {
		private final WeakReference<BrandBitmapDownloaderTask> bitmapDownloaderTaskReference;

		public BaseDownloadedDrawable(BrandBitmapDownloaderTask bitmapDownloaderTask) {
			// A weak reference keeps the drawable from holding on to a finished task; once the
			// task is collected it is no longer seen as pending.
			bitmapDownloaderTaskReference = new WeakReference<BrandBitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BrandBitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */
	protected class BrandBitmapDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {

		private String url;
        private final WeakReference<ImageView> imageViewReference;
        private String brandCd;
        private SimpleHTTPClient httpClient;
		public BrandBitmapDownloaderTask(String brandcd, ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			// The client is created when the task is built, so cancelling before execution still
			// has a client to close.
			httpClient = new SimpleHTTPClient(false);
            this.brandCd = brandcd;
		}

		@Override
		protected void onCancelled() {
			closeConnection();
		}

		/**
		 * Closes the current Http Client.
		 */
		private void closeConnection() {
			if (httpClient != null) {
				httpClient.closeConnection();
			}
		}
		
		@Override
        protected Bitmap doInBackground(String... params) {
            // download bitmap
            Bitmap bitmp = null;
            if (isCancelled()) {
                return bitmp;
            }

            // The url is only stored once the task runs, so a task that is still queued has a null
            // url and cancelPotentialDownload always cancels it.
            this.url = params[0];
            try {
            	bitmp = httpClient.getImage(url);
            } catch (AppException e) {
                // error happened. Ignore it and returns null;
            }
            return bitmp;
        }
		
		@Override
        protected void onPostExecute(Bitmap bitmap) {
			// Untracked first, on every outcome, so cancelAPI does not cancel tasks that have
			// already finished.
			apis.remove(this);
            if (!isCancelled() &&  bitmap != null && imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BrandBitmapDownloaderTask bitmapDownloaderTask = getBaseBitmapDownloaderTask(imageView);
                // Only the task that the view's placeholder still points to may bind, so a slow
                // older download cannot overwrite a newer one.
                if (this == bitmapDownloaderTask) {
                    imageView.setVisibility(View.VISIBLE);
                	imageView.setImageBitmap(bitmap);
                    saveBitmapToLocalFile(brandCd, bitmap);
                }
            }
        }
        
	}
}
