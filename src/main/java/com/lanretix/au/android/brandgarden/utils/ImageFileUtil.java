/*
 * Helpers for image files on the device: sizing item images from the current display, building
 * cache directory paths under external storage, deleting files and directory trees, and checking
 * file paths for PNG, JPEG or GIF suffixes. getWindowFrame is the only instance method and is
 * reached through the lazily created singleton; it hands the screen size to AubgUtil to get the
 * image size. Each path getter joins the external storage root with a subpath from Defines, and
 * the one-argument overloads place a file name inside that directory. The delete helpers and
 * suffix checks are static and share no state.
 */
package com.lanretix.au.android.brandgarden.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanretix.au.android.brandgarden.ApplicationBean;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 画像ファイルに対する操作を提供するユーティリティ。<br>
 */
public class ImageFileUtil {

    /**
     * Each pattern is anchored at the end of the path and ignores case, so "photo.PNG" and
     * "a.JPEG" match but "a.png.bak" does not.
     */
    private static final Pattern SUFFIX_PNG_PATTERN  = Pattern.compile("\\.png$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUFFIX_JPG_PATTERN  = Pattern.compile("(\\.jpg|\\.jpeg)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUFFIX_GIF_PATTERN  = Pattern.compile("\\.gif$", Pattern.CASE_INSENSITIVE);

    private static ImageFileUtil instance = null;


    private ImageFileUtil() {}


    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static ImageFileUtil getInstance() {
        if(instance == null) instance = new ImageFileUtil();
        return instance;
    }


    /**
     * The usable height is taken as 80% of the screen height, computed in whole tenths, less 10
     * more pixels when density is exactly 2, and a third of that goes to the helper. For a
     * 1280-pixel-high screen at density 2: 1280/10*8 = 1024, minus 10 is 1014, and 1014/3 = 338.
     */
    public WindowFrame getWindowFrame() {
        // 表示デバイスの表示領域の情報を取得する
        DisplayMetrics metrics = new DisplayMetrics();

        // 画面の向きから、表示できるエリアを調べ使用する画像を特定する
        WindowManager winMGR = (WindowManager)ApplicationBean.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        int windowWidth = winMGR.getDefaultDisplay().getWidth();
        int windowHeight= winMGR.getDefaultDisplay().getHeight();

        // DPIを取得する
        winMGR.getDefaultDisplay().getMetrics(metrics);

        // スクロール等を省き表示領域を80%とする
        int padding = (windowHeight/10) * 8;

        // DPIが2の場合だけPaddingを入れる
        if(metrics.density == 2) padding = (windowHeight / 10) * 8 - 10;

        // 高さを調整する
        int adjustHeight = padding/3;

        // 画面の向きから幅高を求める
        int[] widthAndHeight = AubgUtil.getItemImageViewWidthAndHeight(windowWidth, windowHeight, adjustHeight);

        WindowFrame wf = new WindowFrame();
        // The helper's array is read with index 1 as the width and index 0 as the height.
        wf.width = widthAndHeight[1];
        wf.height = widthAndHeight[0];

        return wf;
    }
    /**
     * Inner non-static class, so each instance is tied to an ImageFileUtil object, as in
     * getWindowFrame.
     */
    public class WindowFrame {
        public int width;
        public int height;
    }


    /**
     * 商品一覧画像アイテムのキャッシュディレクトリを取得する。
     * @return 商品一覧画像のキャッシュディレクトリパス
     */
    public static String getItemListIDir() {
        StringBuffer path = new StringBuffer();

        // 基準となるパス
        path.append(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        // 商品一覧画像キャッシュ用パス
        path.append(Defines.LOCAL_IMG_PATH_ITEM_LIST);

        return path.toString();
    }


    /**
     * お気に入り画像用キャッシュのパスを取得する。
     * @return キャシュのパス
     */
    public static String getFavoriteDir() {
        StringBuffer path = new StringBuffer();

        // 基準となるパス
        path.append(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        // お気に入り画像キャッシュ用パス
        path.append(Defines.LOCAL_IMG_PATH_FAVORITE);

        return path.toString();
    }


    /**
     * お気に入り画像用キャッシュのパスを取得する。
     * @param fileName ファイル名
     * @return キャシュのパス
     */
    public static String getFavoriteDir(String fileName) {
        File dir = new File(getFavoriteDir(), fileName);
        return dir.getAbsolutePath();
    }


    /**
     * バナー画像キャッシュのパスを取得する。
     * @return キャシュのパス
     */
    public static String getBannerDir() {
        StringBuffer path = new StringBuffer();

        // 基準となるパス
        path.append(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        // バナー画像キャッシュ用パス
        path.append(Defines.LOCAL_IMG_PATH_BANNER);

        return path.toString();
    }


    /**
     * バナー画像用キャッシュのパスを取得する。
     * @param fileName ファイル名
     * @return キャシュのパス
     */
    public static String getBannerDir(String fileName) {
        File dir = new File(getBannerDir(), fileName);
        return dir.getAbsolutePath();
    }

    /**
     * 指定したディレクトリ配下の全ファイルと全ディレクトリを削除する。
     * @param root
     */
    public static void deleteAll(String root) {

        //初期処理
        File rootFile = new File(root);

        //ファイルがあれば処理する。
        if(rootFile != null){

            //ファイルの場合は、処理せず削除のみ。
            if(!rootFile.isDirectory()){
                rootFile.delete();
                return;
            }

            // Child directories are emptied recursively before their own delete call, because
            // File.delete only removes empty directories. A root that is a directory is emptied
            // but kept, while a root that is a file is deleted.
            File childFiles[] = rootFile.listFiles();
            //ディレクトリ処理
            for (File file : childFiles) {
                //再帰処理
                if(file.isDirectory()) deleteAll(file.getAbsolutePath());
                //削除します。
                file.delete();
            }
        }
    }

    /**
     * 指定したパス配下のファイルを削除します。
     * @param path
     */
    public static void delete(String path) {
        File targetFile = new File(path);
        // Deletes only when the path names an existing regular file; directories and missing paths
        // are left as they are.
        if(targetFile != null && targetFile.isFile()) targetFile.delete();
    }

    /**
     * 指定したディレクトリ直下のファイルを削除します。
     * @param targetDirectory
     */
    public static void deleteFiles(File targetDirectory) {

        if ( targetDirectory.isDirectory() ) {

            // Only direct children are deleted. A child directory that still holds entries stays,
            // because File.delete fails on a non-empty directory.
            String list[] = targetDirectory.list();

            for(int i=0 ; i<list.length ; i++) {
                File deletFile = new File(targetDirectory, list[i]);
                deletFile.delete();
            }
        }
    }

    public static boolean isPngFile(File file) {

        if (file == null) {
            return false;
        }

        String filePath = file.getPath();
        Matcher matcher = SUFFIX_PNG_PATTERN.matcher(filePath);
        // find() with the trailing $ tests only the path suffix; the file contents are never read.
        return matcher.find();
    }

    public static boolean isJpegFile(File file) {

        if (file == null) {
            return false;
        }

        String filePath = file.getPath();
        Matcher matcher = SUFFIX_JPG_PATTERN.matcher(filePath);
        return matcher.find();
    }

    public static boolean isGifFile(File file) {

        if (file == null) {
            return false;
        }

        String filePath = file.getPath();
        Matcher matcher = SUFFIX_GIF_PATTERN.matcher(filePath);
        return matcher.find();
    }
}
