/*
 * Loads account icons into ImageViews, using a PNG saved under the app's files directory by
 * account name or else downloading it on the thread pool. Each started task is kept in a list so
 * that cancelAPI can cancel every pending download at once, and a task leaves the list when it
 * finishes. Downloaded icons are written to disk on the worker thread, so later calls for that
 * account load from the file.
 */
package com.lanretix.au.android.brandgarden.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TwitterIconDownloader {
    private Context mContext;
    private List<IconDownloaderTask> tasks;
    public TwitterIconDownloader(Context context){
        mContext = context;
        tasks = new ArrayList<IconDownloaderTask>();
    }
    
    public void download(String url,String accountName,ImageView icon){
        // A missing or undecodable file yields null and falls through to a network fetch.
        Bitmap localBitmap = getBitmapByLocalFile(accountName);
        if(localBitmap == null){
            forceDownload(url,accountName,icon);
        }else{
            icon.setImageBitmap(localBitmap);
        }
    }
    
    protected void forceDownload(String url,String accoutName, ImageView imageView) {
        IconDownloaderTask task = new IconDownloaderTask(imageView);
        // doInBackground reads the arguments by position: the URL first, then the account name.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url,accoutName);
        tasks.add(task);
    }
    
    public void saveBitmapToLocalFile(String accountName,final Bitmap bitmap){
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        // Icons live at files dir/twicon/accountName.png, the path that getBitmapByLocalFile
        // decodes.
        File folder = new File(rootPath,"/twicon");
        if(!folder.exists()){
            folder.mkdir();
        }
        String fileName = "/"+accountName+".png";
        File file = new File(folder, fileName);
        // An existing icon is kept, so a later download for the same account does not replace it.
        if(!file.exists()){
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file would be taken as the saved icon from then on.
                file.delete();
            }
        }
    }
    
    public Bitmap getBitmapByLocalFile(String accoutName){
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        String fileName = rootPath+"/twicon"+"/"+accoutName+".png";
        return BitmapFactory.decodeFile(fileName);
    }
    
    public void cancelAPI(){
        // A cancelled AsyncTask does not run onPostExecute, so these tasks never remove themselves
        // and the list is cleared here.
        for(IconDownloaderTask task : tasks){
            task.cancel(true);
        }
        tasks.clear();
    }
    
    private class IconDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private SimpleHTTPClient httpClient;
        private String accountName;
        public IconDownloaderTask(ImageView v) {
            imageView = v;
            httpClient = new SimpleHTTPClient(false);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            accountName = params[1];
            Bitmap bmp = null;
            try {
                bmp = httpClient.getImage(url);
            } catch (AppException e) {
                return bmp;
            }
            //如果取到了数据
            saveBitmapToLocalFile(accountName, bmp);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Removed first, so a finished task no longer counts for cancelAPI whether or not it
            // paints the view.
            tasks.remove(this);
            if (!isCancelled()) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                } else {
                    imageView.setImageResource(R.drawable.ico_news);
                }
            }
        }
    }
}
