/*
 * Loads one bitmap per item into the image view at the same list index, in parallel, and tells a
 * delegate when every load has ended. A call to download starts an AsyncTask whose background
 * method starts one thread per item and then waits for each of them. Each thread tries the shared
 * BitmapCache by the item's image path, then downloads the image. It stores the result in a
 * synchronized map keyed by position and publishes that position, so the UI thread sets the bitmap
 * on the matching view. If the task ends without being cancelled, the delegate gets the view list;
 * cancelling closes each thread's HTTP client.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAnimationImageDownLoader {

	/**
	 * Holds only the latest task, so cancel stops the most recent download call.
	 */
	private BaseBitmapDownloaderTask mBaseBitmapDownloaderTask;
	
	private int width;
	private int height;
	
	private ItemAnimationImageDownLoaderDelegate delegate;

	public ItemAnimationImageDownLoader(ItemAnimationImageDownLoaderDelegate delegate) {
		this.delegate = delegate;
	}
	
	
	/**
	 * The size is stored on this object before the task starts, so the worker threads build their
	 * URLs with it; imageViews must have at least as many entries as items, because positions
	 * index both lists.
	 */
	public void download(List<Item> items , List<ImageView> imageViews , int w , int h) {
		this.width = w;
		this.height = h;
		
		mBaseBitmapDownloaderTask = new BaseBitmapDownloaderTask(imageViews, items);
		mBaseBitmapDownloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	protected class BaseBitmapDownloaderTask extends AsyncTask<String, Integer, Bitmap> {
		
		private List<ImageView> mImageViews;
		private List<Item> mItems;
		private List<GetBitmapThread>threads=new ArrayList<GetBitmapThread>();
		/**
		 * Written by the item threads and read on the UI thread, hence synchronized; it may hold
		 * null for a failed item.
		 */
		protected Map<Integer,Bitmap> bitmaps=Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
        public BaseBitmapDownloaderTask(List<ImageView> imageViews , List<Item> items) {
            mImageViews = imageViews;
            mItems = items;
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
            // download bitmap
            if (isCancelled()) {
                return null;
            }
            
			for(int i=0;i<mItems.size();i++){
				
				final Item item = mItems.get(i);
				
				String imgURL = ImageUrlUtil.getItemImageUrl(item.getModelCd(), item.getProductImgPathTop(), width, height);
				
				GetBitmapThread thread = new GetBitmapThread(i,imgURL,item.getImagePath());
				threads.add(thread);

				thread.start();
			}
			if(!isCancelled()){
				for(GetBitmapThread t:threads){
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		
              
            // The bitmaps reach the views through onProgressUpdate, so the task result is always
            // null.
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        	
            // Value is the position published by one item thread, e.g. 2 for the third item, and
            // selects both the view and the map entry.
            int i = values[0];
            ImageView imageView = mImageViews.get(i);
            // The map is written from the item threads, so it is synchronized.
            Bitmap bitmap = bitmaps.get(i);
            
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }     
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	if(!isCancelled()){
        		delegate.onSuccess(mImageViews);
        		threads.clear();
        		bitmaps.clear();
        	}
        }

        @Override
        protected void onCancelled() {
        	// Closes the client each thread holds, which after a retry is the second client.
        	for(GetBitmapThread t:threads){
        		if(t.client!=null){
        			t.client.closeConnection();
        		}
    		}
        	
        	bitmaps.clear();
        	threads.clear();
        }
        
    	/**
    	 * The cache key is the item's image path rather than its URL, so a later load finds the
    	 * image under the same path.
    	 */
    	private Bitmap getBitmapFromCach(String urlOrPath) {
			
    		Bitmap bitmap = BitmapCache.getImage(urlOrPath);
    		
    		if (bitmap == null) {
    			bitmap = BitmapCache.getBitmapBySDCard(urlOrPath);
    		}
    		
			return bitmap;
		}
		

		public  Bitmap getBitmapBySDCard( String path ) {
			Bitmap bitmap = null;
			File file=new File(path);
			if( file.isFile() ) {
				// RGB_565 with dithering uses 2 bytes per pixel instead of 4; the method returns
				// null if the path is not a file or decoding runs out of memory.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inDither		  = true;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			
				try {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),opt);
				}
				catch(OutOfMemoryError e){
					e.printStackTrace();
				}
				
			}
			return bitmap;
		}
		

        private class GetBitmapThread extends Thread {

        	private String url;
        	private String imagePath;
        	private int position;

        	private SimpleHTTPClient client;
        	
			public GetBitmapThread(int position,String url,String path) {
				this.position = position;
				this.url = url;
				this.imagePath = path;
				
			}
			
			@Override
			public void run() {
				
				
				Bitmap bitmap = getBitmapFromCach(imagePath);
	        	
	        	if (bitmap == null) {
	        		
	        		// Staggers requests by position: item 0 starts at once, item 3 waits 150 ms.
	        		SystemClock.sleep(50 * position);
	        		// download, retrying once if no bitmap was returned
	        		if (bitmap == null) {
	        			try {
	        				client = new SimpleHTTPClient(false);
            				bitmap = client.getImage(url);
            				
            				// One retry with a fresh client when the first call returns no bitmap;
            				// an AppException skips the retry.
            				if (bitmap == null) {
            					
            					client = new SimpleHTTPClient(false);
             				   	bitmap = client.getImage(url);
	             			}
						} catch (AppException e) {
							e.printStackTrace();
						}
        				
        			}
	        	}
        	
	        	if(bitmap!=null){
					addBitmapToCache(imagePath, bitmap);
				}
				// Published even when bitmap is null so progress is reported for every position;
				// onProgressUpdate then leaves that view unchanged.
				bitmaps.put(position, bitmap);	
				publishProgress(position);
			}

		}

    }
	
	private void addBitmapToCache(String imagePath, Bitmap bitmap) {
		if (bitmap != null) {
			BitmapCache.setImage(imagePath, bitmap);
		}
	}

	public void clearCache(){
		BitmapCache.clear();
	}
	
	
	/**
	 * cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the delegate is
	 * not called.
	 */
	public void cancel(){
		// Nothing to cancel if download was never called.
		if (mBaseBitmapDownloaderTask != null) {
			mBaseBitmapDownloaderTask.cancel(true);
		}
	}
	
	public interface ItemAnimationImageDownLoaderDelegate {
		
		void onSuccess(List<ImageView> imageViews);
		
		void onFaild();
		
	}
	
}
