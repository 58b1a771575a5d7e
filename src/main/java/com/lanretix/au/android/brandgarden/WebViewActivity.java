/*
 * Shows a page from the URL_KEY extra in a WebView with JavaScript on and a user agent built by
 * AubgUtil, above a footer one tenth of the display high less 20 px. CustomWebViewClient puts up a
 * cancellable progress dialog for each page load and takes it down on finish or error; cancelling
 * stops loading and closes the screen when there is no history. Mail, phone and three app-scheme
 * links go to other apps, and back walks the WebView history before leaving.
 */
package com.lanretix.au.android.brandgarden;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.utils.AubgUtil;

public class WebViewActivity extends Activity {
    public static final String URL_KEY = "URL_KEY";
    private WebView mView;
    public final static String SCHEME_HTTP = "http:";
    public final static String SCHEME_HTTPS = "https:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        
        mView = (WebView) findViewById(R.id.web_view);
        mView.setBackgroundResource(R.color.white);
        mView.getSettings().setJavaScriptEnabled(true);
        mView.setLayoutParams(getWebViewLayoutParams());
        mView.setWebViewClient(new CustomWebViewClient());
        
        WebSettings setting = mView.getSettings();
        setting.setUserAgentString(AubgUtil.getWebViewUserAgent(mView.getSettings().getUserAgentString()));
        
        setFooterView();
        
        String url = getIntent().getStringExtra(URL_KEY);
        
        // The URL is required; without it the activity throws before loading anything.
        if (url == null) throw new IllegalArgumentException();
        
        mView.loadUrl(url);
    }
    
    private void setFooterView() {
        View footerView = findViewById(R.id.web_view_footer);
        footerView.setLayoutParams(getFooterRelativeLayoutLayoutParams());
        
        ImageView top = (ImageView)findViewById(R.id.web_view_top);
        top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // CLEAR_TOP returns to an existing Splash in the task and finishes the activities
                // above it, including this one.
                intent.setClassName(getApplicationContext(), Splash.class.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        
        ImageView back = (ImageView)findViewById(R.id.web_view_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private int getFooterHeight() {
        // Integer division: an 800 px display gives 80 - 20 = 60 px, and 854 px gives 85 - 20 = 65
        // px.
        return getWindow().getWindowManager().getDefaultDisplay().getHeight()/10 - 20;
    }
    
    protected RelativeLayout.LayoutParams getFooterRelativeLayoutLayoutParams() {
        int height = getFooterHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }
    
    private RelativeLayout.LayoutParams getWebViewLayoutParams() {
        int height = getFooterHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The bottom margin equals the footer height, so the page ends where the footer, aligned
        // to the parent's bottom, begins.
        params.setMargins(0, 0, 0, height);
        return params;
    }
    
    class CustomWebViewClient extends WebViewClient {
        private ProgressDialog mProgress = null;

        @Override
        public void onPageStarted(WebView view, String url,
        		android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            // A new page can start while the previous dialog is still up, for example on a
            // redirect; it is dismissed first so dialogs don't pile up.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            
            mProgress = new ProgressDialog(view.getContext());
            mProgress.setMessage(getString(R.string.msg_loading));
            mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                // キャンセルが選択された際の処理
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() rather than dismiss() so the OnCancelListener below runs.
                    dialog.cancel();    
                }
            });
            mProgress.setCancelable(true);
            // Touching outside is ignored; only the button or the back key cancels.
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // ProgressDialogのキャンセルが選択された際の処理
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    stop();
                    // With no history there is no earlier page to show, so the screen closes
                    // instead of leaving a blank view.
                    if(!mView.canGoBack()) {
                        finish();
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
            // A failed load takes the dialog down just as a finished one does.
            if (mProgress != null) {
                mProgress.dismiss();
            }
            mProgress = null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading these URLs itself.
            if (url.startsWith("mailto:")) {
                pushMailToAction(url);
                return true;
            } else if (url.startsWith("tel:")) {
                pushDialAction(url);
                return true;
            } else if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://")) {
                // If no app handles one of these schemes, the exception is ignored and the URL
                // falls through to the default handling.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    protected void stop() {
        if (mView != null) {
            mView.stopLoading();
        }
    }
       
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; with nothing to go back to, it falls
        // through to the default, which closes the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mView != null && mView.canGoBack()) {
                    mView.goBack();
                    return true;
                }
            }
        }
            
        return super.onKeyDown(keyCode, event);
    }

    private void pushMailToAction(String url) {
        // Loading is stopped before handing off to a mail app.
        stop();

        // mailto:xxxx@mail.example?subject=subject&body=body
        MailTo mt = MailTo.parse(url);
        String email = mt.getTo();
        String subject = mt.getSubject();
        String body = mt.getBody();

        // Email起動
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // The address goes in as a one-element array, the form EXTRA_EMAIL takes; the chooser lets
        // the user pick the app.
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.label_choose)));
    }

    private void pushDialAction(String url) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        stop();

        // tel:xxxxxxx
        Uri uri = Uri.parse(url);

        // 音声発信画面で開く
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }
}
