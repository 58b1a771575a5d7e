/*
 * Drives the app's home screen: a rotating cover-flow of sales items, a banner strip, a ticker and
 * flipping news lines, with buttons that open other screens. On the first launch, when no sex is
 * stored, it shows a chain of dialogs: sex choice, then a home-screen shortcut offer, then a
 * push-notification offer. After that it loads the items and banners for the chosen sex. Each data
 * source follows the same path. A TaskScheduler check decides whether to call an API or reuse the
 * database. The API callback saves the data, updates the scheduler timestamp and refreshes the
 * view from the database. Shared flags (isRunningBannerAPI, isRunningSalesItemAPI,
 * isShowingDialog) tie the parallel API calls to one progress overlay and one failure dialog, and
 * onStop cancels the calls and resets these flags.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretix.au.android.brandgarden.api.AuPointAPI;
import com.lanretix.au.android.brandgarden.api.BannerAPI;
import com.lanretix.au.android.brandgarden.api.ItemCommentAPI;
import com.lanretix.au.android.brandgarden.api.ItemSearchAPI;
import com.lanretix.au.android.brandgarden.api.MasterUpdaterAPI;
import com.lanretix.au.android.brandgarden.api.MultiBannerAPI;
import com.lanretix.au.android.brandgarden.api.SalesItemSearchAPI;
import com.lanretix.au.android.brandgarden.api.TweetSpareAPI;
import com.lanretix.au.android.brandgarden.api.image.SalesItemImageDownLoader;
import com.lanretix.au.android.brandgarden.c2dm.C2DMessaging;
import com.lanretix.au.android.brandgarden.dao.BannerDao;
import com.lanretix.au.android.brandgarden.dao.ItemDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.gcm.GCMUtil;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.model.BuUserInfo;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.TweetSpare;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.GAConstants;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.utils.StringUtil;
import com.lanretix.au.android.brandgarden.view.BannerScrollView;
import com.lanretix.au.android.brandgarden.view.CoverFlow;
import com.lanretix.au.android.brandgarden.view.TextViewMultilineEllipse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Splash extends BaseActivity implements ItemSearchAPI.ItemSearchAPIDelegate,
        MasterUpdaterAPI.MasterUpdaterAPIDelegate {

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds the
     * user-info, shortcut and push dialogs. DIALOG_PROGRESS is left to the superclass.
     */
    private static final int DIALOG_APP_SHORTCUT_INFO = 2002;

    private static final int DIALOG_FIRST_USER_INFO = 2001;

    private static final int DIALOG_PROGRESS = 2003;

    private static final int DIALOG_PUSH_NOTIFICATION = 2004;

    /**
     * Distance in positions from either end of the doubled cover-flow list at which
     * pushTransportView jumps the selection to the same item in the other copy.
     */
    private static final int pushIndex = 4;

    /**
     * Matches a model code wrapped in '#' at the very end of a news line. For example, "New bags
     * #AB12#" yields model code "AB12" and display text "New bags ".
     */
    private static final Pattern NEWS_MODEL_PATTERN = Pattern.compile(
            "#([a-zA-Z0-9]+)#$", Pattern.CASE_INSENSITIVE);

    private CoverFlowAdapter mCoverFlowAdapter;

    private CoverFlow mCoverFlow;

    private ViewFlipper mTweetViewFlipper;

    private TextView mTickerTextView;

    private RelativeLayout mProgressView;

    /**
     * Selected position in the doubled (virtual) cover-flow list, not an index into the item list.
     * It starts at 7 and is restored by coverFlowNotifyDataSetChanged after each refresh.
     */
    private int selectedIndex = 7;

    private List<Item> mMensItemList;

    private List<Item> mWomensItemList;

    /**
     * Stops a second failure dialog when both the banner API and the sales API fail. It is reset
     * only in onStop and startOnAPI.
     */
    private boolean isShowingDialog = false;

    /**
     * Last successful tweet result, reused by getNewsAndTickerInfo on every onStart. startOnAPI
     * sets it back to null to force a new API call.
     */
    private TweetSpare mTweetSpare;

    private SalesItemSearchAPI mSalesItemSearchAPI;

    private MultiBannerAPI mBannerAPI;

    private TweetSpareAPI mTweetSpareAPI;

    private ItemCommentAPI mItemCommentAPI;

    /**
     * Both flags must be false before invisibleProgressView hides the overlay, so the overlay
     * stays up until both the banner call and the sales call have finished.
     */
    private boolean isRunningBannerAPI = false;

    private boolean isRunningSalesItemAPI = false;

    private Dialog mUserInfoFirstDialog;

    private MasterUpdaterAPI mMasterUpdateAPI;

    private AuPointAPI mAuPointAPI;

    /**
     * Build views
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a fresh start, the stored transition source is removed before super.onCreate runs, so
        // BaseActivity's onCreate already sees it gone. A recreated activity keeps the value.
        if (savedInstanceState == null) {
            // 画面遷移元情報を削除
            getSharedPreferences().edit().remove(
                    "preference_transition_from").commit();
        }
        // The connectivity result is stored in isConnected before makeView, because getBanner
        // inside makeView reads it to choose between an API call and the failure path.
        super.onCreate(savedInstanceState);
        mTracker.start(GAConstants.getPropetyId(), 60, this);

        // VIEW作成
        isConnected = AubgUtil.isConnected(getApplicationContext());
        makeView();

    }

    @Override
    protected void onDestroy() {
        // Clean-up runs before super.onDestroy, while the views and the activity context are still
        // usable. The item comment call is cancelled only here, not in cancelAPI, so it keeps
        // running across onStop.
        deleteLocalCacheImageFile();
        deleteLocalCacheImageFileByItemList();
        cancelItemCommentAPI();

        getSharedPreferences().edit().remove(
                "preference_transition_from").commit();

        // The banner view's image downloader is cleared so its loads end with the activity.
        // mTracker is flushed and stopped after super.onDestroy.
        GCMUtil.destory(getApplicationContext());

        // バナー広告のImageDownLoaderの破棄
        BannerScrollView bannerScollView = (BannerScrollView) findViewById(R.id.banner_scroll_view);
        bannerScollView.clearBannerImageDownloader();

        // GA
        super.onDestroy();
        mTracker.dispatch();
        mTracker.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start. checkUserInfo either opens the first-use dialogs or loads
        // items and handles push settings. Ticker and news use the cached TweetSpare when one
        // exists.
        checkUserInfo();
        getNewsAndTickerInfo();

        // GA
        doTrackingPageView();

        // お知らせ(Item)コメント更新
        getItemComment();
    }

    @Override
    protected void onRestart() {
        // Search conditions left by other screens are cleared. setBanner then only restarts auto
        // scrolling when banners for the same sex are already set.
        super.onRestart();

        // 検索条件クリア
        SearchQueryUtil.clearAll();

        setBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending API calls are cancelled and the running flags cleared, so invisibleProgressView
        // can hide the overlay. The next start begins from a clean state.
        cancelAPI();

        isShowingDialog = false;
        isRunningBannerAPI = false;
        isRunningSalesItemAPI = false;
        invisibleProgressView();
        // Removing the managed dialogs discards them, so the next showDialog builds new ones
        // through onCreateDialog instead of reusing old instances.
        removeDialog(DIALOG_FIRST_USER_INFO);
        removeDialog(DIALOG_APP_SHORTCUT_INFO);
        removeDialog(DIALOG_PROGRESS);

        // 広告の自動スクロールストップ
        BannerScrollView bannerScollView = (BannerScrollView) findViewById(R.id.banner_scroll_view);
        // Auto scrolling is stopped here. setBanner restarts it in onRestart when the banner tag
        // still matches the user's sex.
        bannerScollView.stopAutoFling();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Maps the three dialog ids this class builds to their factory methods. Every other id,
        // including DIALOG_PROGRESS, goes to the superclass.
        return id == DIALOG_FIRST_USER_INFO ? showFirstUserInfoDialog()
                : id == DIALOG_APP_SHORTCUT_INFO ? showAppShortCutDialog()
                        : id == DIALOG_PUSH_NOTIFICATION ? showPushNotificationDialog()
                                : super.onCreateDialog(id);
    }

    private View getUserInfoDialogView() {
        return getLayoutInflater().inflate(R.layout.user_info_first, null);
    }

    /**
     * Create the first use dialog that you can choose
     * 
     * @return the dialog
     */
    protected Dialog showFirstUserInfoDialog() {
        // ダイアログのレイアウト
        View v = getUserInfoDialogView();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mUserInfoFirstDialog = new Dialog(this, R.style.UserInfoDialog);
        // The dialog cannot be cancelled and its key listener swallows BACK and SEARCH, so the
        // user can only leave it by picking men or women.
        mUserInfoFirstDialog.setCancelable(false);
        mUserInfoFirstDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUserInfoFirstDialog.setContentView(v, p);

        // 検索ボタン押下と戻るキーを無視する
        mUserInfoFirstDialog
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Returning true marks the key as handled. Every other key returns false
                        // and keeps its normal handling.
                        return KeyEvent.KEYCODE_SEARCH == keyCode
                                || KeyEvent.KEYCODE_BACK == keyCode;
                    }
                });

        // メンズ
        ImageView mensImageView = (ImageView) mUserInfoFirstDialog
                .findViewById(R.id.dialog_mens);
        // Bottom padding is 4% of the screen height. For example, an 800-pixel-high display gives
        // 32 pixels.
        mensImageView.setPadding(0, 0, 0, getDialogImageViewPadding());
        mensImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both buttons store the chosen sex and then start login with false, the same way
                // makeView does for returning users.
                selectUserSexAtFirst(UserInfo.SEX_MEN);
                doLoginByALML(false);
            }
        });

        // レディース
        ImageView womensImageView = (ImageView) mUserInfoFirstDialog
                .findViewById(R.id.dialog_womens);
        womensImageView.setPadding(0, 0, 0, getDialogImageViewPadding());
        womensImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectUserSexAtFirst(UserInfo.SEX_WOMEN);
                doLoginByALML(false);
            }
        });

        return mUserInfoFirstDialog;
    }

    /**
     * Register C2DM id if push is on and no id is stored
     */
    @Deprecated
    private void checkC2dmId() {
        // Runs only when a sex has been chosen and the stored push mode is ON. It registers only
        // if no registration id is stored yet.
        if (isMen() || isWomen()) {
            Integer pushSelect = getPushC2dmMode();
            if (pushSelect.equals(UserInfo.PUSH_C2DM_FLG_ON)) {
                String registId = C2DMessaging
                        .getRegistrationId(getApplicationContext());
                if (StringUtil.isEmpty(registId)) {
                    registerC2dmId();
                }
            }
        }
    }

    /**
     * Registers for push whenever a sex has been chosen and the stored push mode is not OFF.
     */
    private void checkGcmId() {
        if (isMen() || isWomen()) {
            Integer pushSelect = getPushC2dmMode();
            if (pushSelect != UserInfo.PUSH_C2DM_FLG_OFF) {
                registerGcmId();
            }
        }
    }

    /**
     * Return ImageView Padding by the screen size
     * 
     * @return padding in pixels
     */
    private int getDialogImageViewPadding() {
        // Uses the display height in pixels and truncates 4% of it to an int.
        return (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.04);
    }

    /**
     * Process after selecting user first sex
     * 
     * @param sex
     */
    private void selectUserSexAtFirst(int sex) {
        // ユーザーダイアログを閉じる
        mUserInfoFirstDialog.dismiss();

        // AppショートカットyesNoダイアログを表示
        showDialog(DIALOG_APP_SHORTCUT_INFO);

        // UserSex更新
        updateUserInfoSex(sex);
        setUserInfoSex();

        // Loading is delayed 1500 ms after the sex is stored, so the dialogs above are not held
        // up. The Handler is created on the UI thread, so the Runnable runs there too.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                // データ読み込み
                searchSalesItemList();
                setBanner();
            }
        }, 1500);
    }

    /**
     * @return dialog app shortcut yesNo
     */
    private Dialog showAppShortCutDialog() {
        // Whichever button is pressed, the push-notification dialog follows, so the first-use
        // chain always ends with the push question.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.short_cut_create_title));
        dialog.setMessage(getString(R.string.short_cut_create_meg));
        dialog.setPositiveButton(getString(R.string.positive_answer),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        createAppShortCut();
                        // ショートカットダイアログに続いてNotification設定ダイアログを表示
                        showDialog(DIALOG_PUSH_NOTIFICATION);
                    }
                });
        dialog.setNegativeButton(getString(R.string.negative_answer),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ショートカットダイアログに続いてNotification設定ダイアログを表示
                        showDialog(DIALOG_PUSH_NOTIFICATION);
                    }
                });
        // The dialog is shown as soon as it is built, and the shown dialog is returned to
        // onCreateDialog.
        return dialog.show();
    }

    /**
     * @return dialog Push notification yesNo
     */
    private Dialog showPushNotificationDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_home_name);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setMessage(getString(R.string.push_notification_dialog_msg,
                getString(R.string.app_home_name),
                getString(R.string.app_home_name)));
        // Accepting registers for push through checkGcmId. Declining stores OFF, so checkUserInfo
        // will not ask again on later starts.
        dialog.setPositiveButton(R.string.positive_answer_push_notification,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkGcmId();
                    }
                });
        // PUSH_C2DM_FLG_OFF is the value checkGcmId tests against, so once it is stored no
        // registration happens.
        dialog.setNegativeButton(R.string.negative_answer_push_notification,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 非通知設定を保存
                        updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_OFF);
                    }
                });
        return dialog.show();
    }

    /***
     * Create app shortcut
     */
    private void createAppShortCut() {

        // The inner intent is what the shortcut launches: this Splash activity in this app.
        Intent shortCutIntent = new Intent();

        // ## ショートカットをタップした時に起動するアクティビティ情報を指定 ##
        // ショートカットと紐ずけるアプリのコンテキスト(自アプリ)と起動するアクティビティクラス
        shortCutIntent.setClassName(getApplicationContext(), Splash.class
                .getName());

        // ## ショートカット登録に関する設定を行う ##
        // ショートカット情報として登録したいIntentクラスのオブジェクト
        Intent intent = new Intent();
        // The outer intent carries the launch intent, the name and the icon resource as the extras
        // the launcher reads for a shortcut request.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);

        // ショートカットの名前
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_home_name));

        // ショートカットに表示するアイコン情報をShortcutIconResouceクラスの
        // インスタンスから設定
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // ## ショートカット作成依頼を発行 ##
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // The request is sent as a broadcast with the launcher's install-shortcut action. Nothing
        // here checks whether a launcher handled it.
        sendBroadcast(intent);

    }

    /**
     * Check user info Show the first user dialog box if not select sex
     */
    private void checkUserInfo() {
        // SEX_ALL means no sex has been chosen yet and marks a first use.
        Integer sex = getUserInfoSex();

        // First use: the master data update runs behind the progress dialog, and onFinished
        // removes that dialog. The sex-choice dialog is shown at the same time.
        if (sex == UserInfo.SEX_ALL) {
            // progress dialog
            showDialog(DIALOG_PROGRESS);
            // UserSex未選択時
            mMasterUpdateAPI = new MasterUpdaterAPI(this, this);
            // executeOnExecutor with the thread pool lets this call run in parallel with the other
            // API tasks started by this activity.
            mMasterUpdateAPI.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
            // Item and banner loading for a first use waits for selectUserSexAtFirst, because
            // searchSalesItemList and setBanner do nothing while the sex is SEX_ALL.
            showDialog(DIALOG_FIRST_USER_INFO);

        } else {
            setUserInfoSex();
            searchSalesItemList();

            // プッシュ通知設定未選択時
            if (getPushC2dmMode() == UserInfo.PUSH_C2DM_FLG_NOT_SELECT) {
                // If the current push mode was never chosen but the old stored mode was ON, that
                // choice is carried over without asking. Otherwise the push dialog asks the user.
                Integer pushOldSelect = getPushC2dmOldMode();
                if (pushOldSelect == UserInfo.PUSH_C2DM_FLG_ON) {
                    updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_ON);
                    checkGcmId();
                } else {
                    showDialog(DIALOG_PUSH_NOTIFICATION);
                }
            } else {
                checkGcmId();
            }
        }
    }

    /**
     * Set all views
     */
    private void makeView() {
        // setContentView must come first, because addProgressView adds its overlay on top of this
        // layout with addContentView.
        setContentView(R.layout.top);

        // ProgressView設定
        addProgressView();

        // ヘッダ設定
        setHeaderView();

        // フッタ設定
        setFooterView();

        // account clear
        BuUserInfo.clear();
        setAuPointView();
        // Login starts here only for returning users. First-time users start it from the
        // sex-choice dialog buttons.
        if (getUserInfoSex() != UserInfo.SEX_ALL) {
            doLoginByALML(false);
        }

        // ティッカー設定
        setTickerView();

        // CoverFlow設定
        setGalleryViews();

        // clickアクション設定
        setViewClickActions();

        // バナー設定
        getBanner();
    }

    /**
     * Set header view
     */
    @Override
    protected void setHeaderView() {
        RelativeLayout headerView = (RelativeLayout) findViewById(R.id.top_header);
        // Applies the layout parameters the base class supplies for the header to the top header
        // view.
        LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
        headerView.setLayoutParams(p);
    }

    /**
     * Set footer view
     */
    @Override
    protected void setFooterView() {
        ImageView facebookBtn = (ImageView) findViewById(R.id.top_facebook_btn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer button opens a fixed web page in the browser and records the tap as
                // "FBButton".
                pushBrowserIntent("http://m.facebook.com/sampleStorePage");
                doTrackingTapped("FBButton");
            }
        });
    }

    /**
     * au point view
     */
    private void setAuPointView() {
        // The login button is hidden and the point text shown. An empty point is replaced by the
        // au_point_non_point string before formatting into au_point_count_label.
        BuUserInfo buInfo = BuUserInfo.get();
        String point = buInfo.getPoint();
        findViewById(R.id.aupoint_login_button).setVisibility(View.GONE);

        // StringUtil.isEmpty decides whether the placeholder text replaces the point.
        if (StringUtil.isEmpty(point)) {
            point = getString(R.string.au_point_non_point);
        }
        TextView tv = (TextView) findViewById(R.id.aupoint_textview);
        tv.setText(getString(R.string.au_point_count_label, point));
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Set ticker view
     */
    private void setTickerView() {
        LinearLayout tickerView = (LinearLayout) findViewById(R.id.top_ticker_view);
        // Bottom padding of 3 pixels, with centered text. The text itself is set later by
        // showTickerTweet or showErrorMessageTickerView.
        tickerView.setPadding(0, 0, 0, 3);

        mTickerTextView = (TextView) findViewById(R.id.top_ticker_textview);
        mTickerTextView.setGravity(Gravity.CENTER);
    }

    /**
     * Set flipper view
     */
    private void startSpareNewsView() {

        // Adds one text view per news string to the flipper and starts flipping. It relies on
        // showNewsTweet having removed old views and set the interval and animations first.
        List<String> news = mTweetSpare.getNews();
        for (String n : news) {
            TextViewMultilineEllipse textView = createNewsTextView(n);
            mTweetViewFlipper.addView(textView);
        }
        mTweetViewFlipper.startFlipping();
    }

    /**
     * News view in animation
     * 
     * @return fade-in animation
     */
    private AlphaAnimation getNewsInsertAnimation() {
        // The fade-in lasts 500 ms after a 500 ms delay, so it starts halfway through the 1000 ms
        // slide-out of the previous line.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setStartOffset(500);
        return animation;
    }

    /**
     * News view out animation
     * 
     * @return slide-down animation
     */
    private TranslateAnimation getNewsOutAnimation() {
        // Moves the outgoing view 100 pixels down while its x stays at 0.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                100.0f);
        animation.setDuration(1000);
        return animation;
    }

    /**
     * News scroll textView
     */
    private TextViewMultilineEllipse createNewsTextView(String comment) {
        TextViewMultilineEllipse textView = new TextViewMultilineEllipse(this);

        // Newlines are removed first, so the '$' in NEWS_MODEL_PATTERN anchors at the end of the
        // whole text and not at the end of a line.
        String news = comment.replaceAll("\n", "");

        // Only lines ending in a #code# become clickable. The click opens the item detail for that
        // model code. Other lines are plain text.
        Matcher matcher = NEWS_MODEL_PATTERN.matcher(news);
        if (matcher.find() && matcher.groupCount() > 0) {
            final String modelCd = matcher.group(1);
            // replaceAll removes the tag from the display text. The pattern is anchored at the
            // end, so only the trailing tag matches.
            news = matcher.replaceAll("");

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getItemDetailIntent(modelCd);
                    startActivity(intent);
                }
            });
        }

        textView.setText(news);
        textView.setTextColor(Color.BLACK);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setEllipsis("...");
        textView.setEllipsisMore("");
        textView.setPadding(12, 15, 12, 15);
        textView.setMaxLines(3);
        textView.setTextSize(12);

        return textView;
    }

    /**
     * @return mItemList
     */
    private List<Item> getItemList() {
        Integer sex = getUserInfoSex();
        // SEX_MEN selects the men's list. Every other value, including SEX_ALL, selects the
        // women's list.
        return sex == UserInfo.SEX_MEN ? getMensItemList() : getWomensItemList();
    }

    /**
     * @return mMensItemList
     */
    private List<Item> getMensItemList() {
        // Lists are created on first use, so callers never get null. Each sex keeps its own list
        // instance.
        if (mMensItemList == null) {
            mMensItemList = new ArrayList<Item>();
        }
        return mMensItemList;
    }

    /**
     * @return mWomensItemList
     */
    private List<Item> getWomensItemList() {
        if (mWomensItemList == null) {
            mWomensItemList = new ArrayList<Item>();
        }
        return mWomensItemList;
    }

    /***
     * 商品リスト取得
     */
    private void searchSalesItemList() {
        Integer sex = getUserInfoSex();

        // Nothing loads until a sex is chosen. selectUserSexAtFirst calls this again after the
        // choice.
        if (sex != UserInfo.SEX_ALL) {
            // An API call happens only when the scheduler says the ranking data for this sex is
            // due. Otherwise the cover flow is refilled from the database.
            if (TaskScheduler.isUpdateForRankingItem(getApplicationContext(),
                    sex)) {
                if (isConnected) {
                    // データ読み込み前にCoverFlowを隠す
                    mCoverFlow.setVisibility(View.INVISIBLE);
                    // APIコール
                    deleteLocalCacheImageFileBySalesItems();
                    // The cover flow is hidden and old item images are deleted before the call.
                    // onSuccess or onFaild then makes the cover flow visible again.
                    mSalesItemSearchAPI = new SalesItemSearchAPI(this, this);
                    mSalesItemSearchAPI
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] { sex.toString() });
                } else {
                    // おすすめ商品API失敗時の処理
                    onFaild();
                }
            } else {
                // API呼び出し不要時の処理
                coverFlowNotifyDataSetChanged();
            }
        }
    }

    @Override
    protected void startOnAPI() {
        // Runs when a full reload is requested. It restarts the sales, banner and tweet calls
        // together, whatever the scheduler says.
        Integer sex = getUserInfoSex();
        // API呼び出し前処理
        mProgressView.setVisibility(View.VISIBLE);
        mCoverFlow.setVisibility(View.INVISIBLE);

        // フラグ更新
        isRunningBannerAPI = true;
        // Both flags go true before the calls start, so the overlay stays until both callbacks
        // have cleared them. isShowingDialog is reset so a new failure can show its dialog.
        isRunningSalesItemAPI = true;
        isShowingDialog = false;

        // 商品リスト検索API起動
        mSalesItemSearchAPI = new SalesItemSearchAPI(this, this);
        mSalesItemSearchAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] { sex.toString() });

        // バナーAPI起動
        forceGetBanner();

        // つぶやきAPI起動
        mTweetSpare = null;
        // mTweetSpare is null at this point, so getNewsAndTickerInfo calls the tweet API instead
        // of redrawing the cached result.
        getNewsAndTickerInfo();
    }

    @Override
    protected void startOnCache() {
        // キャッシュでの起動なし
    }

    @Override
    protected void reload() {
        // Connectivity is checked again on each reload. When offline, no API is called and the
        // failure path shows the dialog and whatever the database holds.
        isConnected = AubgUtil.isConnected(getApplicationContext());
        if (isConnected) {
            // ProgressDialog表示後、各APIを起動
            mProgressView.setVisibility(View.VISIBLE);
            startOnAPI();
        } else {
            // 商品リストおすすめAPI
            onFaild();
        }
    }

    /**
     * ProgressBar非表示
     */
    private void invisibleProgressView() {
        // Hides the overlay only when both the banner call and the sales call have finished.
        // Callers clear their own flag before calling this.
        if (!isRunningBannerAPI && !isRunningSalesItemAPI) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Add progress view
     */
    private RelativeLayout addProgressView() {
        mProgressView = new RelativeLayout(this);
        mProgressView.setVisibility(View.GONE);
        mProgressView.setBackgroundResource(R.color.top_progress_background);

        // Returning true uses up every touch, so the screen below the visible overlay cannot be
        // tapped while loading.
        mProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ProgressBar bar = getProgressBar();
        mProgressView.addView(bar);

        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // The overlay is added over the whole content with fill-parent size and starts hidden.
        addContentView(mProgressView, pp);

        return mProgressView;
    }

    /**
     * @return ProgressBar
     */
    private ProgressBar getProgressBar() {
        ProgressBar bar = new ProgressBar(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The two rules center the spinner in the overlay.
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.setLayoutParams(p);

        return bar;
    }

    @Override
    public void onSuccess(ResultItem result) {
        // DBから最新データを取得
        List<Item> items = null;
        // The result argument is not read. The items are read again from the database for the
        // current sex. An AppException leaves items null and counts as empty.
        try {
            ItemDao dao = new ItemDao(getApplicationContext());
            items = dao.findBySex(getUserInfoSex());
        } catch (AppException e) {
            e.printStackTrace();
        }

        // ItemsAPIが成功したらTaskSchedulerの日付を更新
        if ((items != null) && items.size() != 0) {
            // The ranking timestamp moves forward only when at least one item was found. An empty
            // result leaves the data due, so the next search calls the API again.
            updateRankigItemsTaskScheduler();
        }

        // 画面更新
        coverFlowNotifyDataSetChanged();

        // The sales flag is cleared and the overlay hidden only if the banner call has also
        // finished.
        isRunningSalesItemAPI = false;
        invisibleProgressView();

    }

    /**
     * Update coverFlow by items
     */
    private void coverFlowNotifyDataSetChanged() {
        // UIパラメータ取得
        Integer sex = getUserInfoSex();

        // DBから最新データを取得
        List<Item> items = null;
        try {
            ItemDao dao = new ItemDao(getApplicationContext());
            items = dao.findBySex(sex);
        } catch (AppException e) {
            e.printStackTrace();
        }

        // アダプタ更新
        getItemList().clear();
        // The current sex's list is cleared first. An empty or failed database read therefore
        // leaves the list empty, the error text shown and the cover flow gone.
        if ((items != null) && items.size() != 0) {
            getItemList().addAll(items);
            // CoverFlowView
            mCoverFlow.setVisibility(View.VISIBLE);
            mCoverFlowAdapter.notifyDataSetChanged();
            mCoverFlow.setSelection(selectedIndex);

            // 異常系
            TextView v = (TextView) findViewById(R.id.top_coverflow_error);
            v.setVisibility(View.GONE);
        } else {
            // 異常系
            TextView v = (TextView) findViewById(R.id.top_coverflow_error);
            v.setVisibility(View.VISIBLE);
            // The error text takes the cover flow's layout parameters, so it fills the same space
            // the cover flow used.
            v.setLayoutParams(mCoverFlow.getLayoutParams());
            mCoverFlow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFaild() {
        // On failure the failure dialog is shown and the cover flow refilled from whatever the
        // database holds. No items gives the error text.
        isRunningSalesItemAPI = false;
        invisibleProgressView();
        showFaildDialog();
        // データ未取得時もCoverFlowを表示しアイテム0件とする
        coverFlowNotifyDataSetChanged();
    }

    private void showFaildDialog() {
        // Shows at most one failure dialog until isShowingDialog is reset. The dialog variant
        // depends on whether cached banner and ranking data exist.
        if (!isShowingDialog) {
            isShowingDialog = true;
            if (isCached()) {
                showFaildDialogHoldCache();
            } else {
                showFaildDialogNotHoldCache();
            }
        }
    }

    private boolean isCached() {
        Integer sex = getUserInfoSex();
        // Counts as cached only when both the banner task (sex 0) and the ranking task for the
        // current sex have cached data.
        return TaskScheduler.isCached(getApplicationContext(),
                "banner", 0)
                && TaskScheduler.isCached(getApplicationContext(),
                        "ranking_items", sex);

    }

    /**
     * Set up CoverFlow
     */
    private void setGalleryViews() {
        // CoverFlow生成
        mCoverFlow = (CoverFlow) findViewById(R.id.top_coverflow);
        CoverFlowAdapter adaper = getAdaper();
        mCoverFlow.setAdapter(adaper);
        mCoverFlow.setGravity(Gravity.CENTER_VERTICAL);
        // Negative spacing makes neighboring cover-flow items overlap by 20 pixels.
        mCoverFlow.setSpacing(-20);
        mCoverFlow.setAnimationDuration(500);
        mCoverFlow.setMaxZoom(-200);
        mCoverFlow.setBackgroundResource(R.color.backgroud_color);
        // The selection listener moves the selection between the two copies of the list. The click
        // listener opens the detail screen. The touch listener only records flicks.
        mCoverFlow.setOnItemSelectedListener(mCoverFlowOnItemSelectedListener);
        mCoverFlow.setOnItemClickListener(mCoverFlowOnItemClickListener);
        mCoverFlow.setOnTouchListener(this.mCoverFlowOnFlickedListener);
    }

    /**
     * @return CoverFlowAdapter
     */
    private CoverFlowAdapter getAdaper() {
        if (mCoverFlowAdapter == null) {
            mCoverFlowAdapter = new CoverFlowAdapter();
        }
        return mCoverFlowAdapter;
    }

    private Intent getItemDetailIntent(int position) {
        Intent intent = new Intent();
        // Maps a position in the doubled list back to a real index. For example, with 10 items
        // position 13 becomes 3 and position 7 stays 7.
        int i = (position >= getItemList().size()) ? (position - getItemList()
                .size()) : position;
        intent.setClassName(getApplicationContext(),
                ItemDetailActivity.class.getName());
        intent.putExtra("item_list_position", i);
        intent.putExtra("AFFID_KEY", getAffiliateId("sapp10001"));
        return intent;
    }

    /***
     * put key to intent
     * 
     * @param modelCd
     * @return item detail intent
     */
    private Intent getItemDetailIntent(String modelCd) {
        // The cached search result is cleared, so the detail screen opened for this model code
        // starts at list position 0 with no search list cached.
        clearSearchResult();
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(),
                ItemDetailActivity.class.getName());
        intent.putExtra("MODEL_KEY", modelCd);
        intent.putExtra("item_list_position", 0);
        intent.putExtra("AFFID_KEY", getAffiliateId("sapp10101"));
        return intent;
    }

    private Intent getItemListIntent(Banner banner) {
        // Search conditions are reset and then filled from the banner's brand, categories, price
        // range, discount, sale status and sort order.
        clearSearchResult();

        // 検索条件クリア
        SearchQueryUtil.clearAll();

        // バナーに設定されている条件を設定
        SearchQueryUtil.setSearchWord(banner.getSearchWord());

        SearchQueryUtil.addBrand(banner.getBrand(getApplicationContext()));
        SearchQueryUtil.addCategoryL(banner
                .getCategoryL(getApplicationContext()));
        SearchQueryUtil.addCategoryM(banner
                .getCategoryM(getApplicationContext()));

        String priceFrom = banner.getSelledPriceFrom();
        // Price and discount strings are set only when present. Integer.parseInt throws
        // NumberFormatException on a non-numeric value.
        if (StringUtil.isPresent(priceFrom)) {
            SearchQueryUtil.setSelledPriceFrom(Integer.parseInt(priceFrom));
        }

        String priceTo = banner.getSelledPriceTo();
        if (StringUtil.isPresent(priceTo)) {
            SearchQueryUtil.setSelledPriceTo(Integer.parseInt(priceTo));
        }

        String discount = banner.getDiscountRate();
        if (StringUtil.isPresent(discount)) {
            SearchQueryUtil.setDiscountRate(Integer.parseInt(discount));
        }

        SearchQueryUtil.addSaleStatusIndex(banner.getSellStatus());
        SearchQueryUtil.setSortIndex(banner.getSortIndex());

        // The target activity class comes from getTargetActivityByShakeMode, not from the banner.
        // The query is read from SearchQueryUtil, not from intent extras.
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(),
                getTargetActivityByShakeMode());

        return intent;
    }

    /**
     * Cache current item list as search result
     */
    private void setSearchResult() {
        // The current sex's item list is cached, so the detail screen can read the item at the
        // index passed in item_list_position.
        SearchResultCache.clear();
        SearchResultCache.setResult(getItemList());
    }

    /**
     * @return getItemList().size() * 2
     */
    private int getVirtualListSize() {
        // The adapter shows the item list twice. With 10 items there are 20 virtual positions,
        // numbered 0 to 19.
        return getItemList().size() * 2;
    }

    /***
     * Transport Cover Flow
     * 
     * @param selectedPosition
     */
    private void pushTransportView(int selectedPosition) {
        // Selections strictly between pushIndex and virtualSize - pushIndex stay where they are.
        // Only positions within pushIndex of either end are moved to the matching spot in the
        // other copy. A list of 2 * pushIndex items or fewer is not moved, as the spot would lie
        // within pushIndex of the other end.
        if (getItemList().size() <= pushIndex * 2 || (pushIndex < selectedPosition
                && selectedPosition < getVirtualListSize() - pushIndex)) {
            // Worked example with 10 items (20 positions): positions 5 to 15 stay where they are.
            return;
        }

        if (pushIndex >= selectedPosition) {
            int i = pushIndex - selectedPosition;
            // Position p at or below pushIndex moves to size + p. For example, with 10 items
            // position 2 moves to 12, the same item in the second copy.
            mCoverFlow.setSelection(getItemList().size() + pushIndex - i);
        } else if (getVirtualListSize() - pushIndex <= selectedPosition) {
            int i = selectedPosition - (getVirtualListSize() - pushIndex);
            // Position p at or above size*2 - pushIndex moves to p - size. For example, with 10
            // items position 18 moves to 8, the same item in the first copy.
            mCoverFlow.setSelection(getItemList().size() - pushIndex + i);
        }
    }

    /**
     * Bind each view click events
     */
    private void setViewClickActions() {
        // カテゴリーから探す
        View itemView = findViewById(R.id.top_item_cell);
        // Each cell opens its screen and records the tap under a fixed label. The advanced search
        // cell records the tap before it navigates.
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushLCategoryListIntent();
                doTrackingTapped("Item");
            }
        });

        // ブランドから探す
        View brandView = findViewById(R.id.top_brand_cell);
        brandView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushBrandListIntent();
                doTrackingTapped("Brand");
            }
        });

        // 詳細検索から探す
        View advancedSearch = findViewById(R.id.top_advanced_search_cell);
        advancedSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doTrackingTapped("Search");
                pushAdvancedSearch();
            }
        });

        // お気に入り
        View favorite = findViewById(R.id.top_favorite_cell);
        favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushFavoriteIntent();
                doTrackingTapped("Favorite");
            }
        });

        // マイニュース
        View myNews = findViewById(R.id.top_news_cell);
        myNews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushNewsIntent();
                doTrackingTapped("News");
            }
        });
    }

    /***
     * Update or insert taskName = ranking_items
     */
    private void updateRankigItemsTaskScheduler() {
        // Creates or updates the ranking_items row for the current sex with the current time,
        // which TaskScheduler reads to decide when data is due.
        Integer sex = getUserInfoSex();
        String now = StringUtil.getDateStr(new Date());

        TaskSchedulerDao dao = new TaskSchedulerDao(this);
        TaskScheduler task = null;
        // If the lookup fails, nothing is saved. The old timestamp stays, so the data stays due.
        try {
            task = dao.findByNameAndSex(
                    "ranking_items", sex.toString());
        } catch (AppException e) {
            e.printStackTrace();
            return;
        }

        // When no row exists yet, a new one is created, so the first success also records a
        // timestamp.
        if (task == null) {
            task = new TaskScheduler("ranking_items", sex);
        }
        task.setUpdatedAt(now);
        dao.save(task);
    }

    /**
     * Update or insert taskName = banner
     */
    private void updateBannerTaskScheduler() {
        // Same upsert as for ranking_items, but for the single banner row stored under sex 0.
        String now = StringUtil.getDateStr(new Date());

        TaskSchedulerDao dao = new TaskSchedulerDao(this);
        TaskScheduler task = null;
        try {
            task = dao.findBanner();
        } catch (AppException e) {
            e.printStackTrace();
            return;
        }

        // The banner row is created with sex 0, which matches the key isCached checks.
        if (task == null) {
            task = new TaskScheduler("banner", 0);
        }
        task.setUpdatedAt(now);
        dao.save(task);
    }

    /***
     * Judge need to update banner
     */
    private void getBanner() {
        // The banner API is called only when the scheduler marks banners as due. Otherwise the
        // stored banners are shown right away.
        if (TaskScheduler.isUpdateForBanner(getApplicationContext())) {
            // When offline, the delegate's failure path runs at once. It still calls setBanner and
            // shows the failure dialog.
            if (isConnected) {
                mBannerAPI = new MultiBannerAPI(getApplicationContext(),
                        mBannerAPIDelegate);
                mBannerAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] {});
            } else {
                // 未接続時は失敗扱い
                mBannerAPIDelegate.onFaild();
            }
        } else {
            // setBanner reads the banners from the database or uses the built-in defaults.
            setBanner();
        }
    }

    /**
     * Clear the banner tag so setBanner rebuilds, then call the banner API.
     */
    private void forceGetBanner() {
        ((BannerScrollView) findViewById(R.id.banner_scroll_view))
                .setTag(null);
        // Unlike getBanner, this calls the API without checking the scheduler or connectivity.
        mBannerAPI = new MultiBannerAPI(getApplicationContext(),
                mBannerAPIDelegate);
        mBannerAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] {});
    }

    private void setBanner() {
        // Banners depend on the sex, so nothing is built before a sex is chosen.
        if (getUserInfoSex() != UserInfo.SEX_ALL) {
            BannerScrollView bannerScollView = (BannerScrollView) findViewById(R.id.banner_scroll_view);

            // 同じ性別で設定済みなら自動スクロールを再開するだけ
            if (null != bannerScollView.getTag()) {
                // The view's tag holds the sex whose banners are shown. A match means only auto
                // scrolling needs to resume.
                int tag = (Integer) bannerScollView.getTag();

                if (tag == getUserInfoSex()) {
                    // 自動スクロールを再開する
                    bannerScollView.startAutoFling();
                    return;
                }
            }
            // The tag is set before loading, so a later setBanner for the same sex only resumes
            // scrolling. forceGetBanner clears it to force a rebuild.
            bannerScollView.setTag(getUserInfoSex());

            // Banners are looked up by the device model name and the sex as a string.
            BannerDao dao = new BannerDao(getApplicationContext());
            List<Banner> banners = dao.findBanner(Build.MODEL, getUserInfoSex()
                    .toString());
            // With no stored banners, two built-in browser banners are added. Women and men share
            // the images but open different links.
            if (banners.size() == 0) {
                if (isWomen()) {
                    banners.add(new Banner("browser", "http://banners.example/library/spapp/bn_01.jpg",
                            "http://banners.example/r/bn01/"));
                    banners.add(new Banner("browser", "http://banners.example/library/spapp/bn_02.jpg",
                            "http://banners.example/r/bn02/"));
                } else {
                banners.add(new Banner("browser", "http://banners.example/library/spapp/bn_01.jpg",
                    "http://banners.example/r/bn03/"));
                banners.add(new Banner("browser", "http://banners.example/library/spapp/bn_02.jpg",
                "http://banners.example/r/bn04/"));
                }
            }
            // The listener records each tap and then sends it by banner type.
            bannerScollView.setBanners(banners);
            bannerScollView
                    .setBannerScrollViewListener(new BannerScrollView.BannerScrollViewListener() {
                        @Override
                        public void onClickBannerView(Banner banner) {
                            doTrackingTapped("Banner");
                            doBannerClickEevent(banner);
                        }
                    });
        }
    }

    private void doBannerClickEevent(Banner banner) {
        // Browser banners open their URL. App banners open the item detail when a model code
        // exists, or else a search list built from the banner. Sale-brand banners open the
        // sale-brand screen. Any other type does nothing.
        if (banner.isBrowser()) {
            pushBrowserIntent(banner.getUrl());
        } else if (banner.isApp()) {
            String modelCd = banner.getModelCd();
            // A null model code means the banner stands for a search rather than one item.
            if (modelCd != null) {
                Intent intent = getItemDetailIntent(modelCd);
                startActivity(intent);
            } else {
                Intent intent = getItemListIntent(banner);
                startActivity(intent);
            }
        } else if (banner.isSaleBrand()) {
            pushSaleBrandIntent();
        }
    }

    /**
     * Show ticker tweet and news tweet
     */
    private void showTweetSpare() {
        showTickerTweet();
        showNewsTweet();
    }

    /**
     * tweet APIエラーメッセージ表示
     */
    private void showErrorTweetSpare() {
        showErrorMessageTickerView();
        showErrorMessageNewsView();
    }

    private void getNewsAndTickerInfo() {
        // A cached result is redrawn without a network call. Only a null cache starts the tweet
        // API.
        if (mTweetSpare != null) {
            showTweetSpare();
        } else {
            mTweetSpareAPI = new TweetSpareAPI(mTweetSpareAPIDelegate);
            mTweetSpareAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {});
        }
    }

    private void showTickerTweet() {
        if (mTweetSpare != null) {
            String ticker = mTweetSpare.getTicker();
            // A null or empty ticker leaves the previous ticker text in place.
            if ((ticker != null) && (ticker.length() > 0)) {
                mTickerTextView.setText(ticker);
            }
        }
    }

    /**
     * tweet APIエラーメッセージ表示
     */
    private void showErrorMessageTickerView() {
        // The null check covers a failure that arrives before setTickerView has run.
        if (mTickerTextView != null) {
            mTickerTextView.setText(getString(R.string.msg_failed_api));
        }
    }

    /**
     * tweet APIエラーメッセージ表示
     */
    private void showErrorMessageNewsView() {
        // An existing flipper is emptied. Otherwise it is looked up for the first time, without
        // the interval and animations that showNewsTweet sets.
        if (mTweetViewFlipper != null) {
            mTweetViewFlipper.clearAnimation();
            mTweetViewFlipper.removeAllViews();
        } else {
            mTweetViewFlipper = (ViewFlipper) findViewById(R.id.top_tweet);
        }
        // The error text goes through createNewsTextView like any news line, so the same styling
        // applies.
        TextViewMultilineEllipse textView = createNewsTextView(getString(R.string.msg_failed_api));
        mTweetViewFlipper.addView(textView);
    }

    private void showNewsTweet() {
        // Old animations and views are removed first, so repeated starts do not add the same news
        // lines again.
        if (mTweetViewFlipper != null) {
            mTweetViewFlipper.clearAnimation();
            mTweetViewFlipper.removeAllViews();
        }
        // The flipper is looked up again and set up on every call: 8000 ms between lines, with the
        // fade-in and slide-out animations.
        mTweetViewFlipper = (ViewFlipper) findViewById(R.id.top_tweet);
        mTweetViewFlipper.setFlipInterval(8000);
        mTweetViewFlipper.setInAnimation(getNewsInsertAnimation());
        mTweetViewFlipper.setOutAnimation(getNewsOutAnimation());

        // With no news, a single msg_not_tweet line is added and flipping is not started.
        if (mTweetSpare != null && mTweetSpare.getNews().size() > 0) {
            startSpareNewsView();
        } else {
            TextViewMultilineEllipse textView = createNewsTextView(getString(R.string.msg_not_tweet));
            mTweetViewFlipper.addView(textView);
        }
    }

    /***
     * Adapter for the CoverFlow
     * 
     */
    private class CoverFlowAdapter extends BaseAdapter {

        /**
         * One downloader per adapter, shared by every row. It loads each item's image into its
         * ImageView and handles the row's progress bar.
         */
        private SalesItemImageDownLoader mSalesItemImageDownLoader = new SalesItemImageDownLoader(
                getApplicationContext());

        @Override
        public int getCount() {
            // Reports twice the item count, so the list appears twice in a row and
            // pushTransportView can make it look endless.
            return getItemList().size() * 2;
        }

        @Override
        public Item getItem(int position) {
            // Takes a real index. getView passes the index already mapped into range.
            return getItemList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            return super.getDropDownView(position, convertView, parent);
        }

        private int getDefaultSize() {
            return getItemList().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int imgPostion;
            // Positions in the second copy map back by modulo. For example, with 10 items position
            // 13 shows item 3. An empty list has count 0, so this method is never reached with a
            // zero divisor.
            if (getDefaultSize() > position) {
                imgPostion = position;
            } else {
                imgPostion = position % getDefaultSize();
            }

            View view = convertView;

            // The screen density turns the view's pixel sizes into the size requested from the
            // downloader.
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) Splash.this
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);

            float density = dm.density;

            // Sizes come from the cover flow's current height. Example: height 400 gives a row of
            // 308 and a width of 236 (308 × 0.767). A coverflow_text_size of 20 gives an image 288
            // high and 220 wide.
            int rowHeight = rowViewHeight();
            int imgHeight = imageViewHeight();
            // The width to height ratio used for the row and the image boxes.
            float magnification = 0.767f;

            ViewHolder viewHolder;
            // Layout parameters are set only when a new row is inflated. A recycled row keeps the
            // sizes from its inflation.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.top_coverflow_row,
                        null);
                Gallery.LayoutParams p = new Gallery.LayoutParams(
                        (int) (rowHeight * magnification),
                        rowHeight);
                view.setLayoutParams(p);

                LinearLayout.LayoutParams imgp = new LinearLayout.LayoutParams(
                        (int) (imgHeight * magnification),
                        imgHeight);
                view.findViewById(R.id.top_coverflow_row_img_layout)
                        .setLayoutParams(imgp);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.top_coverflow_row_img);
                imageView.setLayoutParams(imgp);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ProgressBar progressBar = (ProgressBar) view
                        .findViewById(R.id.top_coverflow_row_progress);
                TextView nameView = (TextView) view
                        .findViewById(R.id.top_coverflow_row_name);

                viewHolder = new ViewHolder();
                viewHolder.imageView = imageView;
                viewHolder.nameView = nameView;
                viewHolder.progressBar = progressBar;
                view.setTag(viewHolder);
            } else {
                // Recycled rows get their child views from the ViewHolder instead of calling
                // findViewById again.
                viewHolder = (ViewHolder) view.getTag();
            }

            // Stores the virtual position, not the item index.
            viewHolder.postion = position;

            Item item = getItem(imgPostion);
            // Requested size in pixels times density. Example: a 288-high image at density 1.5
            // asks for 331 × 432.
            download(item, viewHolder.imageView, viewHolder.progressBar,
                    (int) (imgHeight * magnification * density),
                    (int) (imgHeight * density));
            viewHolder.nameView.setText(item.getBrandName());

            return view;
        }

        private void download(Item item, ImageView imageView,
                ProgressBar bar, int w, int h) {
            mSalesItemImageDownLoader.download(item, imageView, bar, w, h);
        }

        private int imageViewHeight() {
            // Subtracts the text size dimension, in pixels, from the row height, leaving room for
            // the brand name under the image.
            return rowViewHeight()
                    - (int) getResources().getDimension(
                            R.dimen.coverflow_text_size);
        }

        private int rowViewHeight() {
            View coverflow = findViewById(R.id.top_coverflow);
            // Uses 77% of the cover flow's measured height. Before layout the height is 0, and so
            // are the rows.
            return (int) (coverflow.getHeight() * 0.77);
        }
    }

    /**
     * cache ImageView textViews.
     */
    static class ViewHolder {

        ImageView imageView;

        TextView nameView;

        ProgressBar progressBar;

        /**
         * Holds the virtual position of the row last bound to this view.
         */
        Integer postion;
    }

    /**
     * au Point取得
     */
    @Override
    protected void startAuPointAPI(final String token, String flg,
            final boolean refresh) {
        // On success the point text is redrawn from BuUserInfo. Result code 2 retries login: web
        // view on a refresh, otherwise login by ALML with true. Code 3 always goes to web view
        // login. Other codes are ignored.
        mAuPointAPI = new AuPointAPI(new AuPointAPI.AuPointAPIDelegate() {
            @Override
            public void onSuccess() {
                setAuPointView();
            }

            @Override
            public void onErrorInvalidParameter(int resultCode, boolean refresh) {
                switch (resultCode) {
                case 2:
                    if (refresh) {
                        doLoginByWebView();
                    } else {
                        doLoginByALML(true);
                    }
                    break;
                case 3:
                    doLoginByWebView();
                    break;
                }
            }
        }, refresh);
        mAuPointAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] { token, flg });
        // The point text is shown and the login button hidden as soon as the call starts, before
        // any result arrives.
        findViewById(R.id.aupoint_textview).setVisibility(View.VISIBLE);
        findViewById(R.id.aupoint_login_button).setVisibility(View.GONE);
    }

    @Override
    protected void cancelAuIDLogin() {
        findViewById(R.id.aupoint_textview).setVisibility(View.GONE);
        View login = findViewById(R.id.aupoint_login_button);
        // When login is cancelled, the point text is hidden and a login button is shown that opens
        // web view login.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoginByWebView();
            }
        });
        login.setVisibility(View.VISIBLE);
    }

    /**
     * キャンセル
     */
    private void cancelAPI() {
        // Cancels every API task started by this activity with interruption, except the item
        // comment call, which onDestroy cancels.
        if (mSalesItemSearchAPI != null) {
            mSalesItemSearchAPI.cancel(true);
        }
        if (mTweetSpareAPI != null) {
            mTweetSpareAPI.cancel(true);
        }
        if (mBannerAPI != null) {
            mBannerAPI.cancel(true);
        }
        if (mMasterUpdateAPI != null) {
            mMasterUpdateAPI.cancel(true);
        }
        if (mAuPointAPI != null) {
            mAuPointAPI.cancel(true);
        }
    }

    private void getItemComment() {
        // Item comments are fetched only when the scheduler marks them as due. The call is not
        // tied to any view.
        if (TaskScheduler.isUpdateForItemComment(this)) {
            mItemCommentAPI = new ItemCommentAPI(this);
            mItemCommentAPI.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
        }
    }

    private void cancelItemCommentAPI() {
        // The reference is cleared after cancelling, so a second call does nothing.
        if (mItemCommentAPI != null) {
            mItemCommentAPI.cancel(true);
            mItemCommentAPI = null;
        }
    }

    @Override
    public void onFinished(MasterUpdaterAPI api) {
        // Called when the master update ends. It removes the progress dialog shown in
        // checkUserInfo.
        removeDialog(DIALOG_PROGRESS);
    }

    @Override
    public void onSuccess(String task, String sex) {
        // Each master update task that succeeds records its timestamp through updateTaskScheduler.
        updateTaskScheduler(task, sex);
    }

    /**
     * CoverFlow選択時のリスナー
     */
    private AdapterView.OnItemSelectedListener mCoverFlowOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Every selection change is checked, so a selection near either end jumps to the other
            // copy of the list.
            pushTransportView(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing
        }
    };

    /**
     * Flickイベントを検出するOnTouchListener (ACTION_UPで判定)
     */
    private View.OnTouchListener mCoverFlowOnFlickedListener = new View.OnTouchListener() {
        // The x position of the last ACTION_DOWN, compared on ACTION_UP.
        private float touchX;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A move of more than 100 pixels either way counts as a flick. Both directions are
                // recorded under the same "Ranking" label.
                if (touchX < (event.getX() - 100)) {
                    doTrackingFlicked("Ranking");
                }
                if (touchX > (event.getX() + 100)) {
                    doTrackingFlicked("Ranking");
                }
                break;
            default:
                break;
            }
            // Returning false lets the cover flow handle the touch as usual, so this listener only
            // records it.
            return false;
        }
    };

    private AdapterView.OnItemClickListener mCoverFlowOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Clicks on an empty list do nothing.
            if (getItemList().size() == 0) {
                return;
            }

            // The clicked virtual position is stored, so coverFlowNotifyDataSetChanged reselects
            // it after returning.
            selectedIndex = position;

            // get & cache
            setSearchResult();

            // The detail intent carries the position mapped into the real list. Tracking reads
            // that same extra back to find the clicked item's model code.
            Intent intent = getItemDetailIntent(position);
            startActivity(intent);

            // トラッキング
            Item item = getItemList().get(
                    intent.getIntExtra("item_list_position", 0));
            doTrackingTapped("Model", item.getModelCd());
        }
    };

    private BannerAPI.BannerAPIDelegate mBannerAPIDelegate = new BannerAPI.BannerAPIDelegate() {
        @Override
        public void onSuccess(List<Banner> result) {
            // delete cached banner images
            deleteLocalCacheImageFileByBanner();

            // バナーAPIが成功したらTaskSchedulerの日付を更新(空の場合は更新しない)
            if (null != result) {
                // The banner timestamp moves forward only for a non-null, non-empty result, so an
                // empty answer leaves banners due. Cached banner images are deleted first in every
                // case.
                if (0 < result.size()) {
                    updateBannerTaskScheduler();
                }
            }

            // setBanner reads from the database, not from result. With a tag already matching the
            // sex, it only resumes scrolling.
            setBanner();
            isRunningBannerAPI = false;
            invisibleProgressView();
        }

        @Override
        public void onFaild() {
            // On failure the stored banners or the defaults are still shown. The shared guard
            // allows only one failure dialog.
            setBanner();
            showFaildDialog();
            isRunningBannerAPI = false;
            invisibleProgressView();
        }
    };

    private TweetSpareAPI.TweetSpareAPIDelegate mTweetSpareAPIDelegate = new TweetSpareAPI.TweetSpareAPIDelegate() {
        @Override
        public void onSuccess(TweetSpare result) {
            // Cached for reuse by getNewsAndTickerInfo on later starts.
            mTweetSpare = result;
            showTweetSpare();
        }

        @Override
        public void onFaild() {
            // On failure both the ticker and the news area show the msg_failed_api text.
            showErrorTweetSpare();
        }
    };

}
