package com.lanretix.au.android.brandgarden;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.api.MasterUpdaterAPI;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressLint("NewApi")
public class LandingPageActivity extends BaseActivity implements
		MasterUpdaterAPI.MasterUpdaterAPIDelegate {

	/**
	 * Created only when applying item-list queries throws AppException; its results come back
	 * through onFinished and onSuccess.
	 */
	private MasterUpdaterAPI mMasterUpdateAPI;
	/**
	 * Holds the item-list queries while the master update runs so onFinished can apply them; set
	 * back to null at the start of each item-list transition.
	 */
	private List<NameValuePair> mQueries;

	public static final String LANDING_PAGE_TAG = "LANDING_PAGE_TAG";
	private WebView mView;

	private static final String LANDING_PAGE_FOR_MEN = "http://lp.example/r/sappnewsm";
	private static final String LANDING_PAGE_FOR_WOMEN = "http://lp.example/r/sappnewsw";

	/**
	 * Dialog id for the wait spinner shown during the master update; onCreateDialog builds it and
	 * onFinished removes it.
	 */
	private static final int DIALOG_PROGRESS = 1000;

	public static final String URL_KEY = "URL_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.landing_page_view);

		mView = (WebView) findViewById(R.id.landing_page_view);
		mView.setBackgroundResource(R.color.white);
		WebSettings webViewSettings = mView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);

		// FROYO and later use the plugin state ON_DEMAND; older versions use the boolean
		// setPluginsEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webViewSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		} else {
			webViewSettings.setPluginsEnabled(true);
		}

		// The bottom margin equals the footer height, so the fixed footer does not cover the end
		// of the page.
		mView.setLayoutParams(getWebViewLayoutParams());
		mView.setWebViewClient(new CustomWebViewClientForLandingPage());
		WebSettings setting = mView.getSettings();
		// The custom user agent is built from the WebView's default user agent string.
		setting.setUserAgentString(AubgUtil.getWebViewUserAgent(mView.getSettings().getUserAgentString()));

		setFooterView();

		// URL設定
		String url = getLandingPageUrl();
		if (url == null) {
			throw new IllegalArgumentException();
		}
		mView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracks a page view each time the activity becomes visible, not only when it is created.
		doTrackingPageView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume: with SEX_ALL the activity closes itself and opens the top
		// screen instead of the landing page.
		if(getUserInfoSex() == UserInfo.SEX_ALL) {
			finish();
			pushTopIntent();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Landing Page の WebViewを停止して破棄する。
		stop();
		// Loading is stopped before destroy, and mView is set to null afterward so that stop() and
		// onKeyDown skip it.
		unregisterForContextMenu(mView);
		mView.destroy();
		mView = null;
	}

	// ---------------------------------------------------------------- //
	// Dialog
	// ---------------------------------------------------------------- //

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			return showProgressDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected Dialog showProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.msg_please_wait));
		dialog.setCanceledOnTouchOutside(false);
		// Search and Back are consumed, and outside taps are disabled, so the spinner stays until
		// removeDialog is called in onFinished.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode;
			}
		});
		return dialog;
	}

	private RelativeLayout.LayoutParams getWebViewLayoutParams() {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// Reserves the footer height at the bottom of the page.
		p.setMargins(0, 0, 0, getFooterHeight());
		return p;
	}

	private void pushMailToAction(String url) {
		stop();
		MailTo mt = MailTo.parse(url);
		String email = mt.getTo();
		String subject = mt.getSubject();
		String body = mt.getBody();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent,
				getString(R.string.label_choose)));
	}

	/**
	 * ACTION_DIAL opens the dialer with the tel: number filled in but does not place the call.
	 */
	private void pushDialAction(String url) {
		stop();
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(intent);
	}

	/**
	 * Removes the scheme prefix and matches the rest: "top", "brandList" and "saleBrandList" must
	 * match exactly, while the item list and item detail cases only need to contain their marker;
	 * anything else shows the invalid-URL dialog.
	 */
	private void openSomeAction(String url) {
		stop();
		String openUrl = url.replace("brandgarden://", "");
		if ("top".equals(openUrl)) {
			// rule01
			pushTopIntent();
			LogUtil.e(LANDING_PAGE_TAG, "Transit from LP to Top.");
		} else if (openUrl.contains("itemList?")) {
			// rule02
			List<NameValuePair> queries = null;
			try {
				// The URI "itemList?brand=5" has the raw query "brand=5", which gives one pair
				// brand=5; text that is not a valid URI throws and shows the error dialog.
				queries = URLEncodedUtils
						.parse(new URI(openUrl), "UTF-8");
				if (queries != null) {
					LogUtil.d(LANDING_PAGE_TAG,
							"Transit from LP to AdvancedSerachResult. : "
									+ queries.toString());
				}
			} catch (URISyntaxException e) { // invalid url
				showFaildDialogInvalidUrl();
				LogUtil.e(LANDING_PAGE_TAG, "Invalid URL: " + openUrl);
				return;
			}
			pushItemListActivity(queries);
		} else if (openUrl.contains("itemDetail?model_cd=")) {
			// rule03
			String modelCd = openUrl.replace("itemDetail?model_cd=", "");
			pushItemDetailActivity(modelCd);
			LogUtil.e(LANDING_PAGE_TAG, "Transit from LP to ItemDetail.");
		} else if ("brandList".equals(openUrl)) {
			// rule04
			pushBrandListIntent();
			LogUtil.e(LANDING_PAGE_TAG, "Transit from LP to BrandList.");
		} else if ("saleBrandList".equals(openUrl)) {
			// rule05
			pushSaleBrandIntent();
			LogUtil.e(LANDING_PAGE_TAG, "Transit from LP to SaleBrandList.");
		} else {
			// invalidパラメータ

			showFaildDialogInvalidUrl();
			LogUtil.e(LANDING_PAGE_TAG, "Invalid URL: " + openUrl);
			return;
		}
	}

	/**
	 * Clears the previous search state before the new queries are applied.
	 */
	private void pushItemListActivity(List<NameValuePair> queries) {
		// キャッシュの削除
		mQueries = null;
		SearchQueryUtil.clearAll();
		clearSearchResult();

		Intent intent = new Intent();
		// The target class name comes from getTargetActivityByShakeMode.
		intent.setClassName(getApplicationContext(), getTargetActivityByShakeMode());

		try {
			// On AppException this intent is not used; onFinished builds its own once the master
			// update is done.
			SearchQueryUtil.setQueryFromNameValuePair(this, queries);
		} catch (AppException ex) {
			mQueries = queries;
			// マスター情報を更新してから再設定する
			showDialog(DIALOG_PROGRESS);
			mMasterUpdateAPI = new MasterUpdaterAPI(this, this);
			// THREAD_POOL_EXECUTOR lets the update run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			mMasterUpdateAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}

		startActivity(intent);
	}

	private void pushItemDetailActivity(final String modelCd) {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(),
				ItemDetailActivity.class.getName());
		// Item detail opens at list position 0 with the model code and an affiliate id built from
		// a fixed base by getAffiliateId.
		intent.putExtra("item_list_position", 0);
		intent.putExtra("MODEL_KEY", modelCd);

		String affId = "sapp10002";
		intent.putExtra("AFFID_KEY", getAffiliateId(affId));
		startActivity(intent);
	}

	private String getLandingPageUrl() {
		// Returns one of the two constant URLs.
		return isMen() ? LANDING_PAGE_FOR_MEN : LANDING_PAGE_FOR_WOMEN;
	}

	// ---------------------------------------------------------------- //
	// Header
	// ---------------------------------------------------------------- //

	@Override
	protected void setHeaderView() {
		// none
	}

	// ---------------------------------------------------------------- //
	// Footer
	// ---------------------------------------------------------------- //
	/**
	 * フッターを生成・表示します。
	 */
	@Override
	protected void setFooterView() {
		// フッター
		View footerView = findViewById(R.id.landing_page_view_footer);
		// The footer uses full width and the footer height, aligned to the parent bottom.
		ViewGroup.LayoutParams layout = getFooterRelativeLayoutLayoutParams();
		footerView.setLayoutParams(layout);

		// TOPボタン
		ImageView top = (ImageView) findViewById(R.id.landing_page_view_top);
		top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(getApplicationContext(),
						Splash.class.getName());
				// CLEAR_TOP removes any activities above an existing Splash in the task before
				// showing it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				doTrackingTapped("TopButton");
			}
		});

		// うしろに戻るボタン
		ImageView back = (ImageView) findViewById(R.id.landing_page_view_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the activity directly, skipping the WebView history that hardware Back
				// walks through.
				finish();
				doTrackingTapped("CancelButton");
			}
		});

	}

	@Override
	protected int getFooterHeight() {
		return super.getFooterHeight();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware Back first steps back through the WebView history; only when there is none, or
		// after destroy, does the default handling close the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mView != null && mView.canGoBack()) {
			mView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// ---------------------------------------------------------------- //
	// WebView
	// ---------------------------------------------------------------- //

	protected void stop() {
		// 今読み込もうとしているページを中止します
		if (mView != null) {
			// The null check allows calls after onDestroy has released the WebView.
			mView.stopLoading();
		}
	}

	@Override
	protected void reload() {
		// Rechecks connectivity; when offline it shows the error dialog, otherwise it reloads the
		// landing page.
		isConnected = AubgUtil.isConnected(getApplicationContext());
		if (!isConnected) {
			onFaild();
		} else {
			startOnAPI();
		}
	}

	protected void onFaild() {
		// 異常終了
		showFaildDialogInvalidUrl();
	}

	private void showFaildDialogInvalidUrl() {
		new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.title_network_error))
				.setMessage(this.getString(R.string.msg_invalid_url))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.label_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return KeyEvent.KEYCODE_SEARCH == keyCode
								|| KeyEvent.KEYCODE_BACK == keyCode;
					}
				}).show();
	}

	@Override
	protected void startOnAPI() {
		// WebView(ProgressDialog) stop
		stop();
		// URL設定
		String url = getLandingPageUrl();
		if (url == null) {
			throw new IllegalArgumentException();
		}
		mView.loadUrl(url);
	}

	// 当画面専用のWebViewClient。
	class CustomWebViewClientForLandingPage extends WebViewClient {

		/**
		 * One loading dialog per page load; it is replaced when a page starts and set to null when
		 * the page finishes or fails.
		 */
		private ProgressDialog mProgress = null;

		public CustomWebViewClientForLandingPage() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Dismisses any earlier dialog first, so a load that starts before the previous one
			// finished does not stack spinners.
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mProgress = null;
			mProgress = new ProgressDialog(view.getContext());
			mProgress.setMessage(getString(R.string.msg_loading));
			// The Cancel button cancels the dialog, which runs the cancel listener below.
			mProgress.setButton(Dialog.BUTTON_NEGATIVE,
					LandingPageActivity.this.getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.cancel();
						}
					});
			mProgress.setCancelable(true);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					LandingPageActivity.this.stop();
					// When the cancelled load had no earlier page to return to, the activity
					// closes instead of showing an empty WebView.
					if (!mView.canGoBack()) {
						LandingPageActivity.this.finish();
					}
				}
			});
			mProgress.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mProgress = null;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mProgress = null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the URL itself; only the last branch
			// returns false, so ordinary links load in place.
			boolean result = true;

			if (url.startsWith("mailto:")) {
				pushMailToAction(url);
			} else if (url.startsWith("tel:")) {
				pushDialAction(url);
			} else if (url.contains("brandgarden://")) {
				openSomeAction(url);
			} else if (url.startsWith("control-auoneidsetting://")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// auuoneidsettingが端末にインストールされていない場合
					
				}
				// After handing the settings link to another app, returning true keeps the WebView
				// from loading it; a missing target app is silently ignored.
				super.shouldOverrideUrlLoading(view, url);
				result = true;
			} else {
				// その他のリンクTap時の動作
				super.shouldOverrideUrlLoading(view, url);
				result = false;
			}
			return result;
		}
	}

	// ---------------------------------------------------------------- //
	// Layout
	// ---------------------------------------------------------------- //

	@Override
	protected RelativeLayout.LayoutParams getFooterRelativeLayoutLayoutParams() {
		int h = getFooterHeight();
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, h);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return p;
	}

	/**
	 * A second AppException is ignored; the spinner is removed and the result screen opens either
	 * way.
	 */
	@Override
	public void onFinished(MasterUpdaterAPI api) {
		try {
			SearchQueryUtil.setQueryFromNameValuePair(this, mQueries);
		} catch (AppException ex) {
		}
		removeDialog(DIALOG_PROGRESS);

		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), getTargetActivityByShakeMode());
		startActivity(intent);
	}

	@Override
	public void onSuccess(String task, String sex) {
		// Passes the task name and sex reported by the master update to updateTaskScheduler.
		updateTaskScheduler(task, sex);
	}

}
