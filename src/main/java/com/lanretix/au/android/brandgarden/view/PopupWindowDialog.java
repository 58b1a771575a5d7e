/*
 * Shows web content in a titleless popup dialog whose content view is inflated from the
 * popup_dialog layout and sized to a fraction of the display height. Either the layout's own
 * WebView loads a given URL, or a caller-supplied WebView is hosted in place of it. A nested
 * WebViewClient shows a loading ProgressDialog while http(s) pages start, reveals the content and
 * re-shows this dialog when they finish, and dismisses on load errors. Certain URLs and non-http
 * schemes are sent to external activities or to the optional delegate, which also hears about
 * cancel, completion and dismissal.
 */
package com.lanretix.au.android.brandgarden.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

@SuppressLint("NewApi")
public class PopupWindowDialog extends Dialog {

    /**
     * Optional callback receiver; every use is null-checked, and the two-argument and WebView
     * constructors leave it null.
     */
    private PopupWindowDialogDelegate _delegate;
    private ProgressDialog _progressDialog;
    private RelativeLayout _contents;
    private WebView _webview;
    /**
     * When non-null, onCreate loads this URL into the layout's WebView; when null, as after the
     * WebView constructor, the supplied _webview is hosted instead.
     */
    private String _url;
    private boolean _isShowCancelButton;
    /**
     * Set by onReceivedError and never cleared, so after an error the dialog is not shown again by
     * onPageFinished.
     */
    private boolean _isReceivedError;

    public PopupWindowDialog(Context context, String url) {
        this(context, url, false, null);
    }

    public PopupWindowDialog(Context context, String url, boolean isShowCancelButton, PopupWindowDialogDelegate delegate) {
        super(context, R.style.PopupDialog);
        _url = url;
        _isShowCancelButton = isShowCancelButton;
        _delegate = delegate;
    }

    /**
     * The given WebView is added to contents_layout in onCreate, and Android's addView throws if a
     * view already has a parent. This constructor does not load anything, so the client callbacks
     * follow whatever that WebView loads.
     */
    public PopupWindowDialog(Context context, WebView webview){
        super(context, R.style.PopupDialog);
        _webview = webview;
        _isShowCancelButton = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress dialog is built before the WebView is set up because onPageStarted calls
        // show() on it as soon as loading begins.
        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _progressDialog.setMessage(getContext().getResources().getString((R.string.msg_loading)));
        _progressDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Swallow search and back keys while loading
                if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
                    // Consuming the key keeps the spinner up until onPageFinished dismisses it.
                    return true;
                }

                return false;
            }
        });

        // The no-title feature has to be requested before content is added, which is why this
        // comes before addContents.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so its root layout params are dropped and
        // addContents supplies the size instead.
        _contents = (RelativeLayout)inflater.inflate(R.layout.popup_dialog, null);

        if(_url != null){
            setUpWebViewByURL();
        }
        else{
            setUpWebView();
        }

        if(_isShowCancelButton){
            setCancelButton();
        }

        addContents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and search are also ignored by the popup itself, so it closes through its buttons,
        // the close URL, a load error or an outside dismiss() call.
        if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void addContents(){

        // The height is the padded display height for padding 0 divided by 1.2 and truncated; for
        // example, 1200 gives 1000. The width matches the parent.
        int height = (int) (AubgUtil.getDisplayHeightWithPadding(0) / 1.2f);
        addContentView(_contents, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    private void setUpWebView(){

        // The layout's own WebView is set to GONE so the supplied one, inserted at index 0 of
        // contents_layout, takes its place.
        View view = _contents.findViewById(R.id.webview);
        view.setVisibility(View.GONE);
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.setVerticalScrollBarEnabled(false);
        _webview.setHorizontalScrollBarEnabled(false);
        _webview.setWebViewClient(new PopupWindowDialogWebViewClient());
        // LinearLayout params are used because contents_layout is a LinearLayout. The view stays
        // INVISIBLE until onPageFinished shows it.
        _webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
        _webview.setVisibility(View.INVISIBLE);

        LinearLayout contents_layout = (LinearLayout)_contents.findViewById(R.id.contents_layout);
        contents_layout.addView(_webview, 0);
    }

    private void setUpWebViewByURL(){
        // The layout's WebView stays in the layout, and loading starts right away, so client
        // callbacks can arrive before the dialog is first shown.
        _webview = (WebView) _contents .findViewById(R.id.webview);
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.setVerticalScrollBarEnabled(false);
        _webview.setHorizontalScrollBarEnabled(false);
        _webview.setWebViewClient(new PopupWindowDialogWebViewClient());
        _webview.loadUrl(_url);
    }

    private void setCancelButton(){
        _contents.findViewById(R.id.cancel_layout).setVisibility(View.VISIBLE);
        View view = _contents.findViewById(R.id.cancel_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate is told about the cancel before dismiss. Dismissing detaches the
                // window, which then reaches onDetachedFromWindow and its onDismiss callback.
                if(_delegate != null){
                    _delegate.onClickCancelButton();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((ViewGroup) _contents.findViewById(R.id.contents_layout)).removeView(_webview);
        if(_delegate != null){
            _delegate.onDismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class PopupWindowDialogWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Only http(s) loads show the spinner; other schemes are routed in
            // shouldOverrideUrlLoading.
            if(url.startsWith("http:") || url.startsWith("https:")){
                _progressDialog.show();
            }

            // When the login-complete page starts, cancel_button is relabelled and rebound so a
            // tap reports onComplete instead of onClickCancelButton. The button is looked up from
            // the layout, so this rebinding happens even if setCancelButton never ran.
            if(url.equals("http://portal.example/app/auid_complete_login")){
                Button cancel_button = (Button) _contents.findViewById(R.id.cancel_button);
                cancel_button.setText(R.string.label_close);
                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(_delegate != null){
                            _delegate.onComplete();
                        }
                        _webview.stopLoading();
                        dismiss();
                    }
                });
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished http(s) page hides the spinner and makes the content visible,
            // including the hosted WebView that setUpWebView left INVISIBLE.
            if(url.startsWith("http:") || url.startsWith("https:")){
                _contents.setBackgroundColor(Color.TRANSPARENT);
                _progressDialog.dismiss();
                _webview.setVisibility(View.VISIBLE);
                _contents.setVisibility(View.VISIBLE);
                // This runs after every http(s) page finishes. Calling show() on a dialog that is
                // already showing just keeps it up; one closed by a load error stays closed.
                if(!_isReceivedError){
                    show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            _isReceivedError = true;
            dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // True stops the WebView from loading the URL itself. It stays true when an external
            // activity handles the scheme.
            boolean ret = true;

            if(url.startsWith("http:") || url.startsWith("https:")){
                // With a null delegate, the close URL falls to the else branch and loads like any
                // other http URL.
                if(url.equals("http://popup.example/close") && _delegate != null){
                    _delegate.onComplete();
                    view.stopLoading();
                    dismiss();
                }
                else{
                    // The base WebViewClient returns false here, so the WebView loads the page
                    // itself.
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
            }
            // Known app schemes are opened externally; anything else goes to the delegate
            else if(url.startsWith("control-auoneidsetting://")
                    || url.startsWith("ast-servicestart://")
                    || url.startsWith("auonemkt://"))
            {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                }catch(ActivityNotFoundException anfe){
                    // When no activity handles the scheme, the delegate gets the URL and false
                    // hands loading back to the WebView.
                    if(_delegate != null){ _delegate.onOverrindeUrl(url); }
                    ret = false;
                }
            }
            else{
                // Any other scheme is given to the delegate, then returned to the WebView to load.
                if(_delegate != null){ _delegate.onOverrindeUrl(url); }
                ret = false;
            }


            return ret;
        }
    }

    /**
     * Callbacks from the dialog: onOverrindeUrl receives non-http URLs not opened externally,
     * onClickCancelButton the cancel tap, onComplete the close URL or the post-login close tap,
     * and onDismiss each detach from the window.
     */
    public interface PopupWindowDialogDelegate{
        void onOverrindeUrl(String url);
        void onClickCancelButton();
        void onComplete();
        void onDismiss();
    }
}
