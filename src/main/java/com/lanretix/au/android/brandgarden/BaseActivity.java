/*
 * Gives every screen of the app one shared base: preference access, common dialogs, the options
 * menu, layout sizes, navigation, analytics tracking, push registration and the au ID login.
 * Subclasses must supply the header and footer views, and may override startOnAPI, startAuPointAPI
 * and cancelAuIDLogin to receive loads and login results. The sex preference is recorded in
 * mBeforeUserInfoSex in onCreate and again by setUserInfoSex, so confirmChangedUserInfo can close
 * a screen whose data was made for another sex. Login runs from doLoginByWebView to doLoginByALML,
 * then ends in startAuPointAPI when a token arrives or in cancelAuIDLogin otherwise. Failure
 * dialogs that take mFinishListener close the screen, and the retry dialog calls reload.
 */
package com.lanretix.au.android.brandgarden;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanretix.au.android.brandgarden.c2dm.C2DMessaging;
import com.lanretix.au.android.brandgarden.dao.QueryDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.gcm.GCMUtil;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.utils.StringUtil;
import com.lanretix.au.android.brandgarden.view.PopupWindowDialog;
import com.lanretix.market.auth.AuthConstants;

import java.io.File;
import java.util.Date;

/**
 * Base of every screen: preferences, common dialogs, options menu, navigation, tracking and au ID
 * login.
 */
public abstract class BaseActivity extends Activity {

	/** Second argument of updateUserInfoSex: also send the sex to the push server. */
	protected static final boolean UPDATE_SERVER_INFO = true;

	/** Progress dialog id (Splash shows it through showDialog). */
	private static final int DIALOG_PROGRESS = 2003;

	/**
	 * Key under which updateUserInfoSex writes the sex into the preferences returned by
	 * getSharedPreferences.
	 */
	private static final String PREF_USER_INFO_SEX = "preference_user_info_sex";

	/**
	 * Key read by getPushC2dmMode, which falls back to PUSH_C2DM_FLG_NOT_SELECT when nothing was
	 * written; this class writes the mode only through ApplicationBean.updatePushC2dmMode.
	 */
	private static final String PREF_C2DM = "preference_c2dm";

	/**
	 * Key read and written by getShakeMode and updateShakeMode, with SHAKE_FLG_OFF as the default;
	 * it decides which screen getTargetActivityByShakeMode returns.
	 */
	private static final String PREF_SHAKE = "preference_shake";

	/**
	 * Connectivity snapshot taken in onCreate and refreshed only by reload, so it can be stale
	 * after the network changes.
	 */
	protected boolean isConnected;

	/**
	 * Shared tracker instance used by every doTracking method; it stays null until onCreate has
	 * run.
	 */
	protected GoogleAnalyticsTracker mTracker;

	/** Sex recorded by setUserInfoSex / setBeforeUserInfoSex, for confirmChangedUserInfo. */
	private Integer mBeforeUserInfoSex;

	/**
	 * Records the current sex as the baseline, so confirmChangedUserInfo works even when a
	 * subclass never calls setUserInfoSex.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = GoogleAnalyticsTracker.getInstance();
		isConnected = AubgUtil.isConnected(getApplicationContext());
		mBeforeUserInfoSex = getUserInfoSex();
	}

	// ---------------------------------------------------------------- //
	// Hooks
	// ---------------------------------------------------------------- //

	protected abstract void setHeaderView();

	/**
	 * Neither setHeaderView nor setFooterView is called in this class; each subclass implements
	 * them and calls them from its own setup.
	 */
	protected abstract void setFooterView();

	/** Loads the screen's data from the server. */
	protected void startOnAPI() {
	}

	/** Shows the screen's data from the local cache. */
	protected void startOnCache() {
	}

	/**
	 * Rechecks the network on every call, so the menu reload and the retry button act on the
	 * current state. When offline, the dialog has no OK listener, so the screen stays open, unlike
	 * showNotConnectedNetworkDialog.
	 */
	protected void reload() {
		isConnected = AubgUtil.isConnected(getApplicationContext());
		if (isConnected) {
			startOnAPI();
		} else {
			networkErrorDialog(R.string.msg_not_connected, null).show();
		}
	}

	/** Called with the au one token ("1") or the device token ("2"). */
	protected void startAuPointAPI(String token, String flg, boolean refresh) {
	}

	/** Called when the au ID login could not get a token. */
	protected void cancelAuIDLogin() {
	}

	// ---------------------------------------------------------------- //
	// Preferences
	// ---------------------------------------------------------------- //

	public SharedPreferences getSharedPreferences() {
		// Delegates to the application-wide preferences, so every screen reads and writes the same
		// file.
		return ApplicationBean.getSharedPreferences();
	}

	/**
	 * Static, so it can be called without an activity; it reads the separate "preference_" file,
	 * not the app-wide one, and returns "" when no id is stored.
	 */
	public static String getNotifyId(Context context) {
		return context.getSharedPreferences("preference_", Context.MODE_PRIVATE).getString("notify_id", "");
	}

	protected Integer getUserInfoSex() {
		return ApplicationBean.getUserInfoSex();
	}

	/**
	 * Compares the unboxed int values, because == on two Integer objects would compare their
	 * identity; a null sex would throw NullPointerException here.
	 */
	protected boolean isMen() {
		return getUserInfoSex().intValue() == UserInfo.SEX_MEN.intValue();
	}

	protected boolean isWomen() {
		return getUserInfoSex().intValue() == UserInfo.SEX_WOMEN.intValue();
	}

	/**
	 * commit() writes synchronously. This overload changes only the local preference; the
	 * two-argument overload can also update the push server.
	 */
	protected void updateUserInfoSex(Integer sex) {
		getSharedPreferences().edit().putInt(PREF_USER_INFO_SEX, sex).commit();
	}

	/**
	 * Pass UPDATE_SERVER_INFO to send the sex as well; the local value is saved first, then the
	 * push server attribute is updated.
	 */
	protected void updateUserInfoSex(Integer sex, boolean updateServer) {
		updateUserInfoSex(sex);
		if (updateServer) {
			ApplicationBean.updatePusherSexAttribute();
		}
	}

	/** Puts the current sex into the search query and records it. */
	protected void setUserInfoSex() {
		// Example: with MEN stored, the search query and the baseline both become MEN; if settings
		// later store WOMEN, confirmChangedUserInfo finishes this screen.
		Integer sex = getUserInfoSex();
		SearchQueryUtil.setUserInfoSex(sex);
		mBeforeUserInfoSex = sex;
	}

	protected void setBeforeUserInfoSex() {
		mBeforeUserInfoSex = getUserInfoSex();
	}

	/** Closes the screen when the sex changed since it was recorded. */
	protected void confirmChangedUserInfo() {
		// With no baseline recorded nothing happens; with a baseline of MEN and a current sex of
		// WOMEN, the screen closes.
		if (mBeforeUserInfoSex != null
				&& mBeforeUserInfoSex.intValue() != getUserInfoSex().intValue()) {
			finish();
		}
	}

	/** Drops the search conditions and results made for another sex. */
	protected void checkUserInfoSex() {
		// Integer.equals compares values; a null sex in SearchQueryUtil never equals the stored
		// sex, so the conditions and cached results are cleared.
		if (!getUserInfoSex().equals(SearchQueryUtil.getUserInfoSex())) {
			SearchQueryUtil.clearAll();
			SearchResultCache.clear();
		}
	}

	protected Integer getPushC2dmMode() {
		return getSharedPreferences().getInt(PREF_C2DM, UserInfo.PUSH_C2DM_FLG_NOT_SELECT);
	}

	/** ON when a registration id of the old C2DM push is stored. */
	protected Integer getPushC2dmOldMode() {
		// C2DMessaging keeps its id in its own preference file and returns "" when none is stored;
		// the result is ON or OFF by StringUtil.isPresent, never NOT_SELECT.
		String registrationId = C2DMessaging.getRegistrationId(getApplicationContext());
		return StringUtil.isPresent(registrationId) ? UserInfo.PUSH_C2DM_FLG_ON : UserInfo.PUSH_C2DM_FLG_OFF;
	}

	protected boolean updatePushC2dmMode(Integer mode) {
		return ApplicationBean.updatePushC2dmMode(mode);
	}

	protected Integer getShakeMode() {
		return getSharedPreferences().getInt(PREF_SHAKE, UserInfo.SHAKE_FLG_OFF);
	}

	protected void updateShakeMode(Integer mode) {
		getSharedPreferences().edit().putInt(PREF_SHAKE, mode).commit();
	}

	protected String getTargetActivityByShakeMode() {
		// Calling equals on the constant tolerates a null mode; any value other than ON, including
		// OFF, selects the list screen. The caller gets a class name, not a class.
		if (UserInfo.SHAKE_FLG_ON.equals(getShakeMode())) {
			return ItemAnimationActivity.class.getName();
		}
		return ItemListActivity.class.getName();
	}

	/** Inserts or updates the task's row with the current time. */
	protected void updateTaskScheduler(String task, String sex) {
		// The timestamp is taken before the lookup and becomes the row's updatedAt, whether the
		// row is new or existing.
		String now = StringUtil.getDateStr(new Date());

		TaskSchedulerDao dao = new TaskSchedulerDao(this);
		TaskScheduler taskScheduler = null;
		try {
			// If the lookup throws AppException, the method returns and nothing is saved.
			taskScheduler = dao.findByNameAndSex(task, sex);
		} catch (AppException e) {
			e.printStackTrace();
			return;
		}

		if (taskScheduler == null) {
			// No row yet for this task and sex, so a new one is built; Integer.valueOf throws
			// NumberFormatException when sex is not numeric.
			taskScheduler = new TaskScheduler(task, Integer.valueOf(sex));
		}
		taskScheduler.setUpdatedAt(now);
		dao.save(taskScheduler);
	}

	protected void clearSearchResult() {
		SearchResultCache.clear();
	}

	/**
	 * Returns the given id unchanged; a subclass can override it to supply its own id.
	 */
	protected String getAffiliateId(String defaultId) {
		return defaultId;
	}

	// ---------------------------------------------------------------- //
	// Dialog
	// ---------------------------------------------------------------- //

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog(DIALOG_PROGRESS) lands here; Android's managed dialogs call onCreateDialog
		// once per id and reuse the dialog afterwards, and other ids fall through to the platform.
		switch (id) {
		case DIALOG_PROGRESS:
			return showProgressDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Despite its name, this only builds the dialog; showDialog displays it.
	 */
	protected Dialog showProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.msg_please_wait));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes BACK and SEARCH, so together with disabling outside
				// touches the spinner can only be dismissed by code.
				return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
			}
		});
		return dialog;
	}

	/** A network error with the given message; the listener (null: none) runs on OK. */
	private AlertDialog.Builder networkErrorDialog(int msgId, DialogInterface.OnClickListener ok) {
		// Returns the builder rather than a dialog, so callers can add cancelable flags or buttons
		// before show().
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_network_error))
				.setMessage(getString(msgId))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.label_ok), ok);
	}

	/**
	 * Shared OK handler that closes the activity, used by the failure dialogs that end the screen.
	 */
	private final DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/** Search failed: OK closes the screen. */
	protected void showFaildAPIDialog() {
		// setCancelable(false) stops BACK from dismissing the dialog, leaving OK, which finishes,
		// as the only way out.
		networkErrorDialog(R.string.msg_faild_search, mFinishListener).setCancelable(false).show();
	}

	/** Fetch failed; the cached data stays on screen. */
	protected void showFaildDialogHoldCache() {
		// No listener, so OK only dismisses the dialog and the screen keeps showing its cached
		// data.
		networkErrorDialog(R.string.base_msg_faild_hold_cache, null).show();
	}

	/** Fetch failed and nothing is cached: retry or cancel. */
	protected void showFaildDialogNotHoldCache() {
		// The retry button takes the positive slot and replaces the OK button that
		// networkErrorDialog set.
		networkErrorDialog(R.string.msg_failed_api, null)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.label_retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// reload checks the network again; if still offline, the user gets the
						// not-connected dialog instead of a new fetch.
						reload();
					}
				})
				.setNegativeButton(getString(R.string.label_cancel), null)
				.show();
	}

	/** No network: OK closes the screen. */
	protected void showNotConnectedNetworkDialog() {
		networkErrorDialog(R.string.msg_not_connected, mFinishListener).setCancelable(false).show();
	}

	/** No item found: OK closes the screen. */
	protected void showNotFoundItemIDialog() {
		// Unlike the network dialogs, this one has no title or icon; OK finishes the screen.
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.base_msg_not_found_item))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.label_ok), mFinishListener)
				.show();
	}

	/** Saves the current search conditions as a new my search, labelled by the user. */
	protected void showQueryDialog() {
		final EditText editText = new EditText(this);
		// Prefilled with the query's string form, which the user can edit into the label.
		editText.setText(SearchQueryUtil.getQuery().toString());
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.base_title_my_search))
				.setView(editText)
				.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The label, use time and id are set on the object that
						// SearchQueryUtil.getQuery returns when OK is pressed, before it is saved.
						Query query = SearchQueryUtil.getQuery();
						query.setLabel(editText.getText().toString());
						query.setUseAt(StringUtil.getDateStr(new Date()));
						// Always a new row
						query.setId(null);
						new QueryDao(getApplicationContext()).save(query);
					}
				})
				.setNegativeButton(getString(R.string.label_cancel), null)
				.show();
	}

	// ---------------------------------------------------------------- //
	// Menu
	// ---------------------------------------------------------------- //

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every screen gets the same default menu unless it overrides this.
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only reload and settings are handled here; other ids go to the platform so subclasses
		// and the framework can handle them.
		if (id == R.id.menu_reload) {
			reload();
			return true;
		} else if (id == R.id.menu_settings) {
			pushActivity(SettingActivity.class);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------- //
	// Search header texts
	// ---------------------------------------------------------------- //

	protected void setSearchWord(int textViewId) {
		// The id must name a TextView in the current layout; another view type throws
		// ClassCastException, and a missing view throws NullPointerException.
		TextView textView = (TextView) findViewById(textViewId);
		textView.setText(SearchQueryUtil.getQuery().toString());
	}

	protected void setSortWord(int textViewId) {
		TextView textView = (TextView) findViewById(textViewId);
		textView.setText(SearchQueryUtil.getSelectedSortName());
	}

	protected void setSearchCount(int textViewId, int count) {
		TextView textView = (TextView) findViewById(textViewId);
		// The count is passed as a format argument to the base_search_count string resource.
		textView.setText(getString(R.string.base_search_count, count));
	}

	// ---------------------------------------------------------------- //
	// Layout
	// ---------------------------------------------------------------- //

	protected int getHeaderHeight() {
		// Integer division: an 800-pixel-high display gives 800 / 10 - 20 = 60 pixels.
		return getWindowManager().getDefaultDisplay().getHeight() / 10 - 20;
	}

	protected int getFooterHeight() {
		return getWindowManager().getDefaultDisplay().getHeight() / 10 - 20;
	}

	protected LinearLayout.LayoutParams getHeaderLinearLayoutLayoutParams() {
		// Full width, with the height computed above.
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getHeaderHeight());
	}

	protected LinearLayout.LayoutParams getFooterLinearLayoutLayoutParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getFooterHeight());
	}

	protected RelativeLayout.LayoutParams getHeaderRelativeLayoutLayoutParams() {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, getHeaderHeight());
		// Pins the header to the top of a RelativeLayout parent.
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return p;
	}

	protected RelativeLayout.LayoutParams getFooterRelativeLayoutLayoutParams() {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, getFooterHeight());
		// Pins the footer to the bottom of a RelativeLayout parent.
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return p;
	}

	// ---------------------------------------------------------------- //
	// Navigation
	// ---------------------------------------------------------------- //

	private void pushActivity(Class<?> cls) {
		pushActivity(new Intent(), cls);
	}

	private void pushActivity(Intent intent, Class<?> cls) {
		// The component is set by class name within this app's package, and no flags are added
		// unless the caller's intent already has them.
		intent.setClassName(getApplicationContext(), cls.getName());
		startActivity(intent);
	}

	protected void pushTopIntent() {
		// CLEAR_TOP: if Splash is already in the task, the activities above it are closed and it
		// comes to the front instead of a new copy stacking up.
		pushActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), Splash.class);
	}

	protected void pushAdvancedSearch() {
		pushActivity(AdvancedSearchActivity.class);
	}

	protected void pushMySearchIntent() {
		pushActivity(MySearchActivity.class);
	}

	protected void pushBrandListIntent() {
		pushActivity(BrandListActivity.class);
	}

	protected void pushSaleBrandIntent() {
		pushActivity(SaleBrandListActivity.class);
	}

	protected void pushLCategoryListIntent() {
		pushActivity(LCategoryListActivity.class);
	}

	protected void pushFavoriteIntent() {
		pushActivity(FavoriteActivity.class);
	}

	protected void pushFavoriteIntentWithoutTopIntent() {
		pushActivity(FavoriteActivity.class);
	}

	protected void pushNewsIntent() {
		pushActivity(LandingPageActivity.class);
	}

	protected void pushBrowserIntent(String url) {
		// Hands the URL to whichever external app handles ACTION_VIEW, while pushWebViewIntent
		// keeps the page inside the app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	protected void pushWebViewIntent(String url) {
		// The URL travels as an extra under WebViewActivity.URL_KEY.
		pushActivity(new Intent().putExtra(WebViewActivity.URL_KEY, url), WebViewActivity.class);
	}

	// ---------------------------------------------------------------- //
	// Tracking (category: screen class name)
	// ---------------------------------------------------------------- //

	private String getTrackingName() {
		// The subclass's simple name becomes the page path and the event category, so renaming a
		// screen class changes its tracked names.
		return getClass().getSimpleName();
	}

	protected void doTrackingPageView() {
		// For ItemListActivity the tracked page is "/ItemListActivity".
		mTracker.trackPageView("/" + getTrackingName());
	}

	protected void doTrackingPageView(String page) {
		mTracker.trackPageView(page);
	}

	protected void doTrackingTapped(String label) {
		mTracker.trackEvent(getTrackingName(), "Tapped", label, 0);
	}

	protected void doTrackingTapped(String label, String value) {
		// Label and value are joined with a colon: label "brand" and value "12" give "brand:12".
		// The numeric event value is always 0.
		mTracker.trackEvent(getTrackingName(), "Tapped", label + ":" + value, 0);
	}

	protected void doTrackingFlicked(String label) {
		mTracker.trackEvent(getTrackingName(), "Flicked", label, 0);
	}

	protected void doTrackingFlicked(String label, String value) {
		mTracker.trackEvent(getTrackingName(), "Flicked", label + ":" + value, 0);
	}

	protected void doTrackingShaked(String label) {
		mTracker.trackEvent(getTrackingName(), "Shaked", label, 0);
	}

	// ---------------------------------------------------------------- //
	// Push
	// ---------------------------------------------------------------- //

	protected void registerGcmId() {
		// The returned id is not used here; the call is made only for its effect.
		GCMUtil.getRegistrationId(getApplicationContext());
	}

	/** C2DM is no longer registered. */
	@Deprecated
	protected void registerC2dmId() {
	}

	// ---------------------------------------------------------------- //
	// au ID login
	// ---------------------------------------------------------------- //

	/** Asks the au ID account for a token; a token goes to startAuPointAPI. */
	protected void doLoginByALML(final boolean refresh) {
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		Account[] accounts = accountManager.getAccountsByType(AuthConstants.ACCOUNT_TYPE_AST_AUONEID);
		// With no au ID account on the device, login is cancelled at once and no token request is
		// made.
		if (accounts.length == 0) {
			cancelAuIDLogin();
			return;
		}

		Bundle options = new Bundle();
		// The consumer id, key and refresh flag travel to the authenticator in the options bundle.
		options.putString(AuthConstants.AUTH_PARAM_CONSUMER_ID, Defines.AUID_CONSUMER_ID);
		options.putString(AuthConstants.AUTH_PARAM_CONSUMER_KEY, Defines.AUID_CONSUMER_SECRET);
		options.putBoolean(AuthConstants.AUTH_PARAM_REFRESH, refresh);

		// Only the first account is used. Passing this activity lets the authenticator show any
		// prompt it needs, and a null handler makes the callback run on the main thread.
		accountManager.getAuthToken(accounts[0], AuthConstants.AUTH_TYPE_AUONE_TOKEN, options, this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						String token = null;
						try {
							// getResult throws when the request is cancelled or fails; the
							// exception is caught, the token stays null, and the login is
							// cancelled.
							Bundle result = future.getResult();
							token = result.getString(AuthConstants.AUTH_RESULT_KEY_TOKEN);
							// Android's own key, as AccountManager's authenticators answer
							if (StringUtil.isEmpty(token)) {
								token = result.getString(AccountManager.KEY_AUTHTOKEN);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (StringUtil.isPresent(token)) {
							// "1" marks an au one token for startAuPointAPI.
							startAuPointAPI(token, "1", refresh);
						} else {
							cancelAuIDLogin();
						}
					}
				}, null);
	}

	/** Shows the au ID login page; a completed login asks the account again. */
	protected void doLoginByWebView() {
		PopupWindowDialog dialog = new PopupWindowDialog(this, Defines.AUID_LOGIN_URL, true,
				new PopupWindowDialog.PopupWindowDialogDelegate() {
					@Override
					public void onOverrindeUrl(String url) {
					}

					@Override
					public void onClickCancelButton() {
						cancelAuIDLogin();
					}

					@Override
					public void onComplete() {
						// After the web login completes, the account is asked again with refresh
						// set to true.
						doLoginByALML(true);
					}

					@Override
					public void onDismiss() {
					}
				});
		dialog.show();
	}

	// ---------------------------------------------------------------- //
	// Cache
	// ---------------------------------------------------------------- //

	protected void deleteLocalCacheImageFile() {
		BitmapCache.clear();
	}

	protected void deleteLocalCacheImageFileByItemList() {
		// Deletes every file under the item list image directory from ImageFileUtil.
		ImageFileUtil.deleteAll(ImageFileUtil.getItemListIDir());
	}

	protected void deleteLocalCacheImageFileByBanner() {
		ImageFileUtil.deleteAll(ImageFileUtil.getBannerDir());
	}

	protected void deleteLocalCacheImageFileBySalesItems() {
		// Sale item images live in the "sitems" folder of the app's internal files directory and
		// are removed with deleteFiles, not deleteAll.
		ImageFileUtil.deleteFiles(new File(getFilesDir(), "sitems"));
	}
}
