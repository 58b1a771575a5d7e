/*
 * Builds query URLs for the image resize service. Each URL is a fixed script address and an img
 * path for a brand logo or an item image, followed by width, height, padding colour, quality and
 * format parameters joined with '&'. The constants below hold the parameter names and default
 * values that both builders use.
 */
package com.lanretix.au.android.brandgarden.utils;

/**
 * 画像URLユーティリティです。<br>
 */
public final class ImageUrlUtil {

    // 画像取得用パラメーター
    public static final String PARAM_IMG_BRAND_PATH  = "img=stylife:/images/brand/";	// ブランドロゴ
    public static final String PARAM_IMG_ITEM_PATH   = "img=stylife:/images/item/";		// 商品
    public static final String IMAGE_FORMAT= "jpg";
    public static final String IMAGE_QUALITY= "70";
    public static final String IMAGE_PADDING= "0xFFFFFF";

    /**
     * Single-letter keys in the query string; each is followed by '=' and its value.
     */
    public static final String PARAM_WIDTH			= "w";	// 幅
    public static final String PARAM_HEIGHT			= "h";	// 高さ
    public static final String PARAMA_PADDING		= "c";	// 背景
    public static final String PARAM_QUALITY		= "q";	// 品質
    public static final String PARAMA_FORMAT		= "t";	// フォーマット
    public static final String PARAM_SIZE			= "s";	// サイズ

    /**
     * ブランド画像のURLを取得する。<br>
     *
     * @return ブランド画像URL
     * @param  brandCd ブランドコード
     */
    public static String getBrandImageUrl(String brandCd) {
        // Brand logos always get a fixed 170 by 50 size and quality 85 instead of IMAGE_QUALITY.
        // The code goes between the brand path and the ".jpg" suffix, so "ABC" gives
        // ...brand/ABC.jpg&w=170&h=50&c=0xFFFFFF&q=85&t=jpg.
        StringBuilder sb = new StringBuilder();

        sb.append("http://images.example/mgen/stylife:scripts/resize.ms?");
        sb.append(PARAM_IMG_BRAND_PATH);
        sb.append(brandCd);
        sb.append('.');
        sb.append(IMAGE_FORMAT);
        sb.append('&');
        sb.append(PARAM_WIDTH);
        sb.append('=');
        sb.append(170);
        sb.append('&');
        sb.append(PARAM_HEIGHT);
        sb.append('=');
        sb.append(50);
        sb.append('&');
        sb.append(PARAMA_PADDING);
        sb.append('=');
        sb.append(IMAGE_PADDING);
        sb.append('&');
        sb.append(PARAM_QUALITY);
        sb.append('=');
        sb.append("85");
        sb.append('&');
        sb.append(PARAMA_FORMAT);
        sb.append('=');
        sb.append(IMAGE_FORMAT);

        return sb.toString();
    }

    /**
     * 商品画像のURLを取得する。<br>
     *
     * @param modelCd 商品コード
     * @param imageName 商品画像ファイル名
     * @param width 画像の幅
     * @param height 画像の高さ
     * @return 商品画像URL
     */
    public static String getItemImageUrl(String modelCd, String imageName, int width, int height) {
    	// URLパラメータ用フォルダ名を取得
    	// 商品コードの末尾3文字を除いたものがフォルダ名となる。
    	// 例：商品コード「9B2951」→フォルダ名「9B2」

    	if (modelCd == null || modelCd.length() == 0) {
    		// A null or empty code yields null instead of a URL.
    		return null;
    	}

    	// The folder name is the code minus its last three characters. Codes of three or fewer
    	// characters clamp the position to 0 and give an empty folder: "AB1" builds item//AB1/,
    	// while "ABCD" builds item/A/ABCD/.
    	int downstairsPosition = modelCd.length()-3;
    	if (downstairsPosition < 1) {
    		downstairsPosition = 0;
    	}
    	String sibstairsDirName = modelCd.substring(0, downstairsPosition);

        StringBuilder sb = new StringBuilder();

        sb.append("http://images.example/mgen/stylife:scripts/resize.ms?");
        sb.append(PARAM_IMG_ITEM_PATH);
        sb.append(sibstairsDirName).append('/');
        sb.append(modelCd).append('/');
        // The image name is appended exactly as given, with no extension or encoding added.
        sb.append(imageName);
        sb.append('&');
        sb.append(PARAM_WIDTH);
        sb.append('=');
        sb.append(width);
        sb.append('&');
        sb.append(PARAM_HEIGHT);
        sb.append('=');
        sb.append(height);
        sb.append('&');
        sb.append(PARAMA_PADDING);
        sb.append('=');
        sb.append(IMAGE_PADDING);
        sb.append('&');
        sb.append(PARAM_QUALITY);
        sb.append('=');
        sb.append(IMAGE_QUALITY);
        sb.append('&');
        sb.append(PARAMA_FORMAT);
        sb.append('=');
        sb.append(IMAGE_FORMAT);

        return sb.toString();
    }
}
