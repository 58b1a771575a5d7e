/*
 * Shows a sales item's picture in an ImageView, preferring a JPEG saved under the app's files
 * directory by model code and otherwise downloading it on the thread pool. Each download is tied
 * to its view through a BaseDownloadedDrawable that weakly points at the task. A new request for
 * the same view can then find and cancel the old task, and a finished task paints the view only if
 * it is still the one attached. A finished download is written to disk first, so the next download
 * call for that model code is served locally.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SalesItemImageDownLoader {

    /**
     * Upper bound for the hard cache; a put that grows it past 15 entries moves the eldest entry
     * into the soft cache.
     */
    protected static int HARD_CACHE_CAPACITY = 15;
    /**
     * Access-ordered (third argument true), so the eldest entry is the least recently read or
     * written one; the initial capacity is 15 / 2 = 7.
     */
    private static final LinkedHashMap<String, Bitmap> sHardBitmapCache =
            new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        private static final long serialVersionUID = 1128921593810665810L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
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
     * Second tier: the garbage collector may clear these references under memory pressure, so a
     * lookup can find a cleared entry.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

    private Context mContext;
    public SalesItemImageDownLoader(Context context){
        mContext = context;
    }
    
    public void download(Item salesItem,ImageView imageview,ProgressBar progressBar,int w,int h){
        // The URL depends on the requested width and height, but the local file is keyed only by
        // model code, so a saved image is reused for any size.
        String productImgPath = ImageUrlUtil.getItemImageUrl(salesItem.getModelCd(), salesItem.getProductImgPathTop(),w,h);
        // A locally saved image takes priority over downloading
        Bitmap localBitmap = getBitmapByLocalFile(salesItem.getModelCd());
        if(localBitmap==null){
            forceDownload(productImgPath, salesItem.getModelCd(),imageview,progressBar);
        }else{
            // Cancels a download still attached to this view for another URL so it cannot later
            // replace the local image; setImageBitmap also removes the placeholder that links the
            // view to a task.
            cancelPotentialDownload(productImgPath, imageview);
            imageview.setImageBitmap(localBitmap);
            imageview.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 保存图片到本地文件
     * @param modelCd
     * @param bitmap
     */
    public void saveBitmapToLocalFile(String modelCd,final Bitmap bitmap){
        // Writes to files dir/sitems/modelCd.jpg, the same path that getBitmapByLocalFile reads.
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        File folder = new File(rootPath,"/sitems");
        folder.mkdir();
        String fileName = "/"+modelCd+".jpg";
        File file = new File(folder, fileName);
        // An existing file is never overwritten, so the first image saved for a model code stays
        // in use.
        if(!file.exists()){
            try {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 70; any failure while writing is printed and otherwise ignored.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmapByLocalFile(String modelCd){
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        String fileName = rootPath+"/sitems"+"/"+modelCd+".jpg";
        File file = new File(fileName);
        Bitmap result = null;
        if(!file.exists()){
            result = null;
        }else{
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Decodes at half width and height, e.g. a 400x300 file yields a 200x150 bitmap.
            option.inSampleSize = 2;
            option.inDither = true;
            // decodeFile gives null for an undecodable file, which download treats the same as a
            // missing one.
            result = BitmapFactory.decodeFile(fileName, option);
        }
        return result;
    }

    /**
     * Adds this bitmap to the cache.
     * @param bitmap The newly downloaded bitmap.
     */
    protected void addBitmapToCache(String url, Bitmap bitmap) {
        // A put beyond 15 entries triggers removeEldestEntry.
        if (bitmap != null) {
            sHardBitmapCache.put(url, bitmap);
        }
    }
    
    
    protected void forceDownload(String url,String modelCd, ImageView imageView,ProgressBar progressBar) {
        // State sanity: url is guaranteed to never be null in DownloadedDrawable and cache keys.
        if (url == null) {
            // Only the view is hidden; the progress bar keeps its current visibility.
            imageView.setVisibility(View.GONE);
            return;
        }

        // False means the same URL is already in flight for this view, so no second task is
        // started.
        if (cancelPotentialDownload(url, imageView)) {
            SalesItemImageDownloaderTask task = new SalesItemImageDownloaderTask(imageView,progressBar,modelCd);
            BaseDownloadedDrawable downloadedDrawable = new BaseDownloadedDrawable(task);
            // The placeholder must be on the view before the task runs, because onPostExecute and
            // later cancel checks find the task through it.
            imageView.setImageDrawable(downloadedDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    protected static boolean cancelPotentialDownload(String url, ImageView imageView) {
        SalesItemImageDownloaderTask bitmapDownloaderTask = getSalesItemImageDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            // url is assigned only when doInBackground starts, so a task that is still queued has
            // null here and is cancelled even for the same URL.
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                // The cancelled task's onPostExecute then sees isCancelled and neither saves nor
                // shows its bitmap.
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static SalesItemImageDownloaderTask getSalesItemImageDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            // Returns null once the view shows something else, such as a bitmap set by a finished
            // or local load, or once the weakly held task is collected.
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BaseDownloadedDrawable) {
                BaseDownloadedDrawable baseDownloadedDrawable = (BaseDownloadedDrawable)drawable;
                return baseDownloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    public static class BaseDownloadedDrawable extends ColorDrawable {
        /**
         * Weak, so the view's drawable does not keep the task reachable.
         */
        private final WeakReference<SalesItemImageDownloaderTask> bitmapDownloaderTaskReference;

        public BaseDownloadedDrawable(SalesItemImageDownloaderTask bitmapDownloaderTask) {
            bitmapDownloaderTaskReference =
            new WeakReference<SalesItemImageDownloaderTask>(bitmapDownloaderTask);
        }

        public SalesItemImageDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    protected class SalesItemImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set on the worker thread and read by cancelPotentialDownload; null until the task starts
         * running.
         */
        protected String url;
        protected final WeakReference<ImageView> imageViewReference;
        protected final WeakReference<ProgressBar> proguressBarReference;
        private String modelCd;
        private SimpleHTTPClient httppClient;

        public SalesItemImageDownloaderTask(ImageView imageView,ProgressBar progressBar,String modelCd) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            proguressBarReference = new WeakReference<ProgressBar>(progressBar);
            this.modelCd = modelCd;
            httppClient = new SimpleHTTPClient(false);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            Bitmap bitmap = null;
            try {
                // Any exception leaves bitmap null, which onPostExecute treats as nothing to show.
                bitmap = httppClient.getImage(url);
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }

            // On a failed download the placeholder and the progress bar stay as they are.
            if(bitmap == null)return;
            //保存在本地
            saveBitmapToLocalFile(modelCd, bitmap);
            // Saving comes before the ownership check, so a result its view no longer wants is
            // still stored on disk for later calls.
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                SalesItemImageDownloaderTask bitmapDownloaderTask = getSalesItemImageDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if ((this == bitmapDownloaderTask)) {
                    
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    if(proguressBarReference != null){
                        ProgressBar bar = proguressBarReference.get();
                        bar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
