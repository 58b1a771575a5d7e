/*
 * Shows a WebView supplied by the caller inside a dialog with no title, sized to a third of the
 * usable screen height, with a modal loading indicator while pages load. onCreate builds the
 * progress dialog and a FrameLayout and puts the WebView in the frame, hidden. The frame is added
 * to the window only when the first page finishes, through FbDialogWebViewClient. A page start
 * shows the spinner, a page finish hides it and reveals the WebView, and a load error dismisses
 * the whole dialog. When the dialog is detached, the WebView is taken out of the frame.
 */
package com.lanretix.au.android.brandgarden.facebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lanretix.au.android.brandgarden.R;

@SuppressLint("NewApi")
public class FbLikeConfirmDialog extends Dialog {

	/**
	 * Margins in dp, width first and height second, subtracted from the display size in
	 * addContents; landscape keeps less horizontal margin.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

	private ProgressDialog _progressDialog;

	private FbLikeConfirmDialogListener _listener;
	private WebView _webview;

	private FrameLayout _contents;

	public FbLikeConfirmDialog(Context context, WebView webview, FbLikeConfirmDialogListener listener) {
		super(context);
		this._webview = webview;
		this._listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_progressDialog = new ProgressDialog(this.getContext());
		
		_progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_progressDialog.setMessage(this.getContext().getResources().getString(R.string.msg_loading));
		// Consuming the search and back keys stops the user from dismissing the spinner while a
		// page is loading.
		_progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) 
					return true;

				return false;
			}
		});

		// This must run before any content is added to the window. The frame is attached only
		// later, in addContents.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this._contents = new FrameLayout(this.getContext());
		setUpWebView();
	}

	private void addContents() {
		Display display = this.getWindow().getWindowManager()
				.getDefaultDisplay();
		float density = this.getContext().getResources().getDisplayMetrics().density;
		float[] margins = null;
		if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			margins = DIMENSIONS_DIFF_LANDSCAPE;
		} else {
			margins = DIMENSIONS_DIFF_PORTRAIT;
		}

		// The dp margins become pixels rounded to the nearest value. With density 2 in portrait,
		// 40*2+0.5 gives 80 px off the width and 60*2+0.5 gives 120 px, so a display 1280 px tall
		// gives a height of (1280-120)/3 = 386.
		int width = display.getWidth() - ((int) (margins[0] * density + 0.5f));
		int height = (display.getHeight() - ((int) (margins[1] * density + 0.5f)))/3;

		this.addContentView(_contents, new ViewGroup.LayoutParams(
				width, height));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.setVerticalScrollBarEnabled(false);
		_webview.setHorizontalScrollBarEnabled(false);
		_webview.setWebViewClient(new FbDialogWebViewClient());
		_webview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Kept hidden until onPageFinished so a half-loaded page is not shown.
		_webview.setVisibility(View.INVISIBLE);
		_contents.addView(_webview);

		
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A View can have only one parent, so the WebView is removed from the frame here and can
		// be attached somewhere else again.
		_contents.removeView(_webview);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the dialog's own back handling, which cancels it, so the listener sees the
		// back press once the dialog is already closing.
		_listener.onBackPressed();
	}

	class FbDialogWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			_progressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			_contents.setBackgroundColor(Color.TRANSPARENT);
			_progressDialog.dismiss();
			_webview.setVisibility(View.VISIBLE);
			// This runs on every finished page; only the first adds the frame to the window.
			if (_contents.getParent() == null) {
				addContents();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the dialog instead of leaving an error page on screen.
			FbLikeConfirmDialog.this.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	public interface FbLikeConfirmDialogListener {
		public void onBackPressed();
	}
}
