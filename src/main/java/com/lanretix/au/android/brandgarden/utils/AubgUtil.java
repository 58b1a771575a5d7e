package com.lanretix.au.android.brandgarden.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.api.AuPointAPI;

/**
 * Static helpers of the app. Members without a Context use the application context.
 */
public class AubgUtil {

	/**
	 * Product token of the app in User-Agent headers.
	 */
	private static final String USER_AGENT_APP_NAME = "auBG";

	private AubgUtil() {
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when getActiveNetworkInfo returns null, and that case counts
		// as offline.
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the app is built debuggable; false without a context
	 */
	public static boolean isDebuggable(Context context) {
		if (context == null) {
			return false;
		}
		ApplicationInfo info = context.getApplicationInfo();
		if (info == null) {
			return false;
		}
		// This reads the manifest's debuggable flag at run time.
		return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * au point API: staging host when debuggable, else production.
	 */
	public static String getAUPointAPIURL() {
		// This is decided on each call, so a debuggable build never gets the production host.
		if (isDebuggable(ApplicationBean.getAppContext())) {
			return AuPointAPI.AUPOINT_URL_STAGING;
		}
		return AuPointAPI.AUPOINT_URL_PRODUCTION;
	}

	/**
	 * @return "appName/versionName"
	 */
	public static String getUserAgent(String appName) {
		// An unknown version gives "appName/".
		return appName + "/" + getVersionName();
	}

	/**
	 * @return the WebView's default user agent followed by the app's token
	 */
	public static String getWebViewUserAgent(String defaultUA) {
		// For example, a default agent "X" gives "X auBG/<versionName>".
		return defaultUA + " " + getUserAgent(USER_AGENT_APP_NAME);
	}

	public static String getString(int resId) {
		return ApplicationBean.getAppContext().getString(resId);
	}

	/**
	 * Text of the information dialog (version of the app).
	 */
	public static String getInfomationMsg() {
		return "Version " + getVersionName();
	}

	public static boolean hasHoneycombMR1() {
		// This needs API level 12 or higher.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Focuses the field and shows the soft keyboard for it.
	 */
	public static void showKeyboard(EditText editText) {
		// Focus is requested first, because showSoftInput acts only on the view that has focus.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * dip to pixels, e.g. 70 dip at density 1.5 gives 105.
	 */
	public static int getDipByPixel(int dip) {
		float density = ApplicationBean.getAppContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values.
		return (int) (dip * density + 0.5f);
	}

	public static int getDisplayHeightWithPadding(int padding) {
		return getDisplay().getHeight() - padding;
	}

	public static int getDisplayWidthWithPadding(int padding) {
		return getDisplay().getWidth() - padding;
	}

	/**
	 * Row of the 3-column item grids.
	 *
	 * @return [0] row height (image height + 3 px above and below), [1] item width
	 */
	public static int[] getItemWidthAndHeight(int winW, int winH, int maxH) {
		int[] image = getItemImageViewWidthAndHeight(winW, winH, maxH);
		// For example, an image 320 high gives a row 326 high.
		return new int[] { image[0] + 6, image[1] };
	}

	/**
	 * Image of one grid item: the largest 3:4 (width:height) box with
	 * width <= winW / 3 and height <= maxH.
	 *
	 * @return [0] image height, [1] image width
	 */
	public static int[] getItemImageViewWidthAndHeight(int winW, int winH, int maxH) {
		// For example, with winW 720 the width is 240 and the height 320. With maxH 300 the height
		// becomes 300 and the width 225. Integer division rounds down.
		int width = winW / 3;
		int height = width * 4 / 3;
		if (height > maxH) {
			height = maxH;
			width = height * 3 / 4;
		}
		return new int[] { height, width };
	}

	/**
	 * One cell of the item detail gallery: display width by the content area
	 * (below the system/action bars, the header and content header, above the footer).
	 *
	 * @return [0] width, [1] height
	 */
	public static int[] getItemDetailGalleryWidthAndHeight() {
		Context context = ApplicationBean.getAppContext();
		Resources res = context.getResources();
		// This is the height of the whole display, so each bar is subtracted from it below.
		int displayHeight = getDisplayHeightWithPadding(0);

		int height = displayHeight;
		// status bar, unless the app theme is full screen
		int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
		// These flags come from the application context's theme, so a theme set only on one
		// activity is not seen here.
		if (statusBarId > 0 && !isThemeFlag(context, android.R.attr.windowFullscreen)) {
			height -= res.getDimensionPixelSize(statusBarId);
		}
		// action bar, when the app theme has one
		TypedValue value = new TypedValue();
		if (isThemeFlag(context, android.R.attr.windowActionBar)
				&& !isThemeFlag(context, android.R.attr.windowNoTitle)
				&& context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			height -= TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics());
		}
		// header and footer (display height / 10 - 20 each, as BaseActivity)
		height -= (displayHeight / 10 - 20) * 2;
		// content header (ItemDetailActivity always uses the two-line height)
		height -= (int) res.getDimension(R.dimen.item_detail_content_header_height_2line);

		return new int[] { getDisplayWidthWithPadding(0), height };
	}

	/**
	 * Image in one item detail cell: the largest 3:4 (width:height) box inside it.
	 *
	 * @return [0] width, [1] height
	 */
	public static int[] getItemDetailImageViewWidthAndHeight() {
		int[] cell = getItemDetailGalleryWidthAndHeight();
		int width = cell[0];
		int height = width * 4 / 3;
		// For example, a cell of 720 x 800 gives a height of 960, which is over 800. The image
		// becomes 800 high and 600 wide.
		if (height > cell[1]) {
			height = cell[1];
			width = height * 3 / 4;
		}
		return new int[] { width, height };
	}

	/**
	 * @return the boolean attribute of the app theme, false when absent
	 */
	private static boolean isThemeFlag(Context context, int attr) {
		TypedValue value = new TypedValue();
		// A value of a type other than boolean counts as false.
		return context.getTheme().resolveAttribute(attr, value, true)
				&& value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
	}

	private static Display getDisplay() {
		WindowManager wm = (WindowManager) ApplicationBean.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * @return versionName of the manifest, "" when unknown
	 */
	private static String getVersionName() {
		Context context = ApplicationBean.getAppContext();
		try {
			// A null versionName also gives "".
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
