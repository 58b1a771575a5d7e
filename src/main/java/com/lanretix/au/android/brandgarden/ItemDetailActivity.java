/*
 * Shows a swipeable detail page for a list of search-result items, with the current item's price
 * header, favorite, buy and info buttons, a rotating strip of tweets or stored comments, and a
 * like button in a WebView. The item list comes either from SearchResultCache or, when a model
 * code is passed in, from an ItemSearchAPI search whose success callback builds the content
 * afterwards. Each gallery selection drives the header, the navigation arrows, the tweet search
 * and the like view, and most methods find the current item through the gallery's selected id.
 * Header and footer layout must run before the content, because the content margins read their
 * layout params. Work on background threads reaches the views only through mHandler posts.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvania.pusher.Pusher;
import com.facebook.android.Facebook;
import com.lanretix.au.android.brandgarden.api.ItemSearchAPI;
import com.lanretix.au.android.brandgarden.api.TwitterAPI;
import com.lanretix.au.android.brandgarden.api.image.TwitterIconDownloader;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.dao.GenericValueDao;
import com.lanretix.au.android.brandgarden.dao.ItemCommentDao;
import com.lanretix.au.android.brandgarden.facebook.FbLikeConfirmDialog;
import com.lanretix.au.android.brandgarden.facebook.LoginCallbacks;
import com.lanretix.au.android.brandgarden.facebook.LoginDialog;
import com.lanretix.au.android.brandgarden.facebook.Session;
import com.lanretix.au.android.brandgarden.model.BuUserInfo;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.GenericValue;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemComment;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.AubgGalleryAdapterView;
import com.lanretix.au.android.brandgarden.view.GalleryCustom;
import com.lanretix.au.android.brandgarden.view.ItemDetailAdapter;
import com.lanretix.au.android.brandgarden.view.ItemDetailAdapterDelegate;
import com.lanretix.au.android.brandgarden.view.VerticalGallery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import twitter4j.QueryResult;
import twitter4j.Tweet;

/**
 * Also acts as the tweet search delegate, as the adapter delegate that reports vertical colour
 * changes, and as the login callback for the like-button login.
 */
public class ItemDetailActivity extends BaseActivity implements TwitterAPI.TwitterAPIDelegate, ItemDetailAdapterDelegate, LoginCallbacks  {

    /**
     * Intent extra keys: a boolean marking a start from the favorites list, the affid appended to
     * the buy link, and a model code that triggers a fresh search.
     */
    public static final String FAVORITE_KEY = "FAVORITE_KEY";
    public static final String AFFID_KEY = "AFFID_KEY";
    public static final String MODEL_KEY = "MODEL_KEY";

    private GalleryCustom mGallery;
    /**
     * Lazily filled by getItemList from SearchResultCache, or replaced by the model-code search
     * result; positions in it match gallery positions.
     */
    private List<Item> mItemList;
    private TextView mProductNameView;
    private TextView mProductPriceView;
    private TextView mProductSalePriceView;
    private TextView mProductPriceArrowView;
    private TextView mBrandNameView;
    private TextView mProductColorNameTopView;
    /**
     * When true, deleting the current favorite closes this screen with
     * FavoriteActivity.RESULT_DELETE_CODE instead of staying open.
     */
    private boolean mFromFavoriteActivity = false;
    private ItemDetailAdapter mAdapter;
    /**
     * Only set for a model-code start; cancelled in onStop.
     */
    private ItemSearchAPI mAPI;
    private RelativeLayout mInfoView;
    private FrameLayout mInfoViewFrame;
    private ImageView mFavoriteView;
    private View mTweetView;
    private ViewFlipper mTweetViewFlipper;
    private TwitterAPI mTwitterAPI;
    private View mNextItemNavigation;
    private View mPreItemNavigation;
    private View mNextColorNavigation;
    private View mPreColorNavigation;
    private WebView mFbLikeView;
    private View mDummyView;
    private String mAffId;

    /**
     * Created with the activity on the main thread, so every post and postDelayed through it runs
     * on the UI thread, including those made from the worker threads below.
     */
    private Handler mHandler = new Handler();
    /**
     * Set true and then false within each setNavigationView call, so it is false whenever the
     * gallery touch listener checks it.
     */
    private boolean isVisibleNavigation = false;
    /**
     * Returned with the back key so the caller can tell this screen closed normally.
     */
    public static final int RESULT_CODE = 100;
    /**
     * Ids for onCreateDialog; DIALOG_FAVORITE is removed after each use so it is rebuilt with the
     * current registration state.
     */
    private static final int DIALOG_FAVORITE = 10000;
    private static final int DIALOG_FAVORITE_ERROR = 10001;

    private TwitterIconDownloader mIconDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a connection nothing is inflated and only the not-connected dialog appears, so
        // every view field stays null.
        if(AubgUtil.isConnected(getApplicationContext())) {
            Intent intent = getIntent();
            mFromFavoriteActivity = intent.getBooleanExtra(FAVORITE_KEY, false);

            String modelCd= intent.getStringExtra(MODEL_KEY);
            // A model code means the item is not in the cached results yet: the query is stored in
            // SearchQueryUtil, the search runs on the thread pool, and only header and footer are
            // shown until mDelegate.onSuccess builds the overlay and content.
            if(modelCd!=null){
              Query query = new Query();
              query.setUserInfoSex(getUserInfoSex());
              query.setModelCd(modelCd);
              SearchQueryUtil.setQuery(query) ;
              mAPI = new ItemSearchAPI(mDelegate);
              mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");

              setContentView(R.layout.item_detail);
              //ヘッダー・フッターのみ表示
              setHeaderView();
              setFooterView();
            }else{
            	// No model code: the item list comes from SearchResultCache, so the whole page is
            	// built at once.
            	makeView();
            }
            // Read after either branch; only used later when the buy link or the other-image
            // screen is opened.
            mAffId =  intent.getStringExtra(AFFID_KEY) ;
        }else {
            showNotConnectedNetworkDialog();
        }

    }

    /**
     * Header and footer must come first because getContentViewParams reads the heights they set,
     * and the overlay comes before the content so the gallery, inserted at index 0, sits beneath
     * the tweet strip.
     */
    private void makeView(){
    	setContentView(R.layout.item_detail);
    	setHeaderView();
        setFooterView();
        setOverView();
        setContentView();
    }

    @Override
    protected void onStart() {
        // Both user-info calls run before super.onStart; the page-view tracking runs after it.
        confirmChangedUserInfo();
        setBeforeUserInfoSex();
        super.onStart();
        doTrackingPageView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setFavoriteView indexes the list through the gallery, so it is skipped while a
        // model-code search has not yet delivered items.
        if(mItemList != null && mItemList.size() > 0) {
            setFavoriteView();
        }
    }
    @Override
    protected void onStop() {
        // Stops the item search, tweet search, icon downloads and the adapter's image work
        // whenever the screen leaves view.
        cancelAPI();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The other-image screen reports a favorite deletion this way; passing it on and finishing
        // lets the deletion reach the favorites list too.
        if(resultCode == FavoriteActivity.RESULT_DELETE_CODE) {
            setResult(FavoriteActivity.RESULT_DELETE_CODE);
            finish();
        }
    }

	@Override
    protected void reload() {
        // Drops the adapter's cached images and running loads, then redraws so the pages load
        // again.
        mAdapter.clearCacheAndCancelAPI();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_FAVORITE:dialog= showFavoriteDialog();break;
            case DIALOG_FAVORITE_ERROR:dialog = showFavoriteErrorDialog();break;
            // Any other id falls through to BaseActivity's dialogs.
            default: dialog = super.onCreateDialog(id);break;
        }

        return dialog;
    }

    @Override
    protected void setHeaderView() {
        View headerView = findViewById(R.id.item_detail_header);
        // The header takes the base class's layout params; getContentViewParams later casts them
        // to LinearLayout.LayoutParams to read the height.
        LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
        headerView.setLayoutParams(p);

        setContentHeader();
        ImageView topButton = (ImageView)findViewById(R.id.detail_btn_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushTopIntent();
                doTrackingTapped("TopButton");
            }
        });
    }

    private void setContentHeader() {
    	BuUserInfo info = BuUserInfo.get();

        View contentHeader = findViewById(R.id.item_detail_content_header);
        // Fixed two-line height; getContentViewParams adds it to the header height for the
        // content's top margin.
        int height = (int)getResources().getDimension(R.dimen.item_detail_content_header_height_2line);
        contentHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height));

        View buUserDeliveryFreeView = findViewById(R.id.item_detail_header_buuser_delivery_free);
        buUserDeliveryFreeView.setVisibility((info.isBuUser() ? View.VISIBLE : View.GONE));
        if (mProductNameView == null) {
            mProductNameView = (TextView)findViewById(R.id.item_detail_header_product_name);
        }
        RelativeLayout.LayoutParams productNameViewParams = ((RelativeLayout.LayoutParams)mProductNameView.getLayoutParams());
        int marginRight = (int)getResources().getDimension(R.dimen.dip_5);
        // The delivery-free badge sits at the right of the product name, so the name gets a 40dip
        // right margin when the badge shows and 5dip otherwise.
        if (buUserDeliveryFreeView.getVisibility() == View.VISIBLE) {
        marginRight = (int)getResources().getDimension(R.dimen.dip_40);
        }
        productNameViewParams.rightMargin = marginRight;
        mProductNameView.setLayoutParams(productNameViewParams);
    }
    @Override
    protected void setFooterView() {
        View footerView = findViewById(R.id.item_detail_footer);
        RelativeLayout.LayoutParams p = getFooterRelativeLayoutLayoutParams();
        footerView.setLayoutParams(p);

        setFooterNavigationButtonAction();
    }

    /**
     * Header height less two pixels, e.g. a 50 px header gives 48 px.
     */
    private LinearLayout.LayoutParams getContentHeaderLayoutParams() {
        int h = getHeaderHeight() - 2;
        return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, h);
    }

    private void setFooterNavigationButtonAction() {
        ImageView searchButton = (ImageView)findViewById(R.id.detail_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushAdvancedSearch();
                doTrackingTapped("SearchButton");
            }
        });


        ImageView itemInfoButton = (ImageView)findViewById(R.id.detail_btn_info);
        itemInfoButton.setOnClickListener(mDetailInfoButtonListener);

        ImageView buyButton = (ImageView)findViewById(R.id.detail_btn_buy);
        // Opens the item page in a browser with the current model code and mAffId, after passing
        // the address through Pusher for beacon tracking.
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a model code the gallery exists only once the search has found the item.
                if (mGallery == null) {
                    return;
                }

                String url = "http://shop.example/item?model_cd=" + getCurrentItem().getModelCd() + "&affid=" + mAffId;
                String urlWithTrackingQueries = Pusher.trackBeaconURLStringWithURLString(url);
                pushBrowserIntent(urlWithTrackingQueries);

                doTrackingTapped("PurchaseButton", getCurrentItem().getModelCd());
            }
        });

        if (mFavoriteView == null) {
            mFavoriteView = (ImageView)findViewById(R.id.item_detail_favorite);
        }
        mFavoriteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mGallery == null) {
                    return;
                }
                // The dialog is built from the current item's registration state in
                // showFavoriteDialog.
                showDialog(DIALOG_FAVORITE);

                doTrackingTapped("FavoriteButton", getCurrentItem().getModelCd());
            }
        });
    }

    /**
     * Private overload of Activity.setContentView; lays out the content area between header and
     * footer and builds the gallery and the like-button cover.
     */
    private void setContentView() {
        RelativeLayout contentlayout = (RelativeLayout)findViewById(R.id.item_detail_content);
        RelativeLayout.LayoutParams p = getContentViewParams();
        contentlayout.setLayoutParams(p);

        setGalleryView();
        mDummyView = findViewById(R.id.item_detail_fblike_dummy);
        // The dummy view covers the like WebView; with a stored session it hides itself so later
        // taps reach the WebView, otherwise it starts a Facebook login whose LoginDialog reports
        // back to onComplete.
        mDummyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Session session = Session.restore(ItemDetailActivity.this.getApplicationContext());
		        if (session != null) {
		        	v.setVisibility(View.INVISIBLE);
		        } else {
                    Facebook facebook =  new Facebook("YOUR_FACEBOOK_APP_ID");
                    facebook.authorize(ItemDetailActivity.this, Defines.FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH,
		            	      new LoginDialog(facebook,
		            	    			          ItemDetailActivity.this.getApplicationContext(),
		            	    			          ItemDetailActivity.this ));
		        }
			}
        });
    }


    private RelativeLayout.LayoutParams getContentViewParams() {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View header = findViewById(R.id.item_detail_header);
        View contentHeadr = findViewById(R.id.item_detail_content_header);
        // Top margin is header plus content-header height, e.g. 50 + 60 gives 110 px, and the
        // bottom margin leaves room for the footer; both casts need setHeaderView and
        // setContentHeader to have run first.
        int marginTop = ((LinearLayout.LayoutParams)header.getLayoutParams()).height + ((LinearLayout.LayoutParams)contentHeadr.getLayoutParams()).height;
        int marginBottom = getFooterHeight();
        p.setMargins(0, marginTop, 0, marginBottom);

        return p;
    }

    private RelativeLayout.LayoutParams getGalleryLayoutParams() {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return p;
    }

    private void setGalleryView() {
        // The adapter gets this activity twice: as context and as the delegate that receives
        // selectedItemColor from each page's vertical colour gallery.
        mGallery = new GalleryCustom(this);
        RelativeLayout.LayoutParams p = getGalleryLayoutParams();
        mGallery.setLayoutParams(p);
        List<Item> itemList = getItemList();
        mAdapter = new ItemDetailAdapter(this, itemList, this);
        mGallery.setAdapter(mAdapter);

        //アニメーションを切る
        mGallery.setAnimationDuration(0);
        // No animation and a spacing of -1 make a swipe switch pages directly with the pages
        // touching.
        mGallery.setSpacing(-1);

        mGallery.setOnItemSelectedListener(new AubgGalleryAdapterView.OnItemSelectedListener(){
            // Each horizontal selection tracks a beacon, shows the arrows, updates the header,
            // replaces the tweet strip and reloads the like button for the newly selected model
            // code.
            public void onItemSelected(AubgGalleryAdapterView<?> parent, View view, int position, long id) {
                //Pusher Tracking (Beacon)
                Pusher.trackDetailBeacon();

                setNavigationView(position, null);
                setContentHeaderInfo(position, view);

                searchTwitter();
                setFacebookLikeWebView(getCurrentItem().getModelCd());

                //Tracking
                doTrackingFlicked("Model");
            }
            public void onNothingSelected(AubgGalleryAdapterView<?> parent) {}});

        mGallery.setOnItemClickListener(new AubgGalleryAdapterView.OnItemClickListener(){
            public void onItemClick(AubgGalleryAdapterView<?> parent, View view, int position, long id) {
                // A tap on the item toggles the info overlay; hiding slides it 1000 px down over
                // 300 ms.
                if(mInfoView.getVisibility() == View.GONE) {
                    visibleItemInfoView();
                }else {
                    TranslateAnimation ta = new TranslateAnimation(0,0,0,1000);
                    ta.setDuration(300);
                    mInfoView.setAnimation(ta);

                    invisibleInfoView();
                }

            }});

        mGallery.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent event) {
                    // Because the flag is false after every setNavigationView call, each touch
                    // shows the arrows again and restarts their hide timer.
                    if (isVisibleNavigation == false) {
                        setNavigationView(null, null);
                    }
                    // Returning false leaves the touch to the gallery so swipes and taps still
                    // work.
                    return false;
                }});

        // The starting page comes from the "item_list_position" extra, 0 when absent.
        int position = getSelectItemPosition();
        mGallery.setSelection(position);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.item_detail_content);
        // Index 0 puts the gallery beneath the tweet strip already added by setTweetView.
        layout.addView(mGallery, 0);
    }

    private void setHeaderItemInfo(int position, View view){
    	// A position past the list end leaves the header unchanged.
    	if (getItemList().size() <= position) {
    		return;
    	}
        Item item = getItemList().get(position);

        if (mProductNameView == null) {
            mProductNameView = (TextView)findViewById(R.id.item_detail_header_product_name);
        }

        if (mProductPriceView == null) {
            mProductPriceView = (TextView)findViewById(R.id.item_detail_header_product_price);
        }

        if (mProductSalePriceView == null) {
        	mProductSalePriceView = (TextView)findViewById(R.id.item_detail_header_product_sale_price);
        }

        if (mBrandNameView == null) {
            mBrandNameView = (TextView)findViewById(R.id.item_detail_header_brand_name);
        }

        if (mProductPriceArrowView == null) {
            mProductPriceArrowView = (TextView)findViewById(R.id.item_detail_header_product_price_arrow);
        }

        if (mProductColorNameTopView == null) {
            mProductColorNameTopView = (TextView)findViewById(R.id.item_detail_header_product_color_name_top);
        }

        mBrandNameView.setText(item.getBrandName());
        mProductNameView.setText(item.getProductName());
        // Each gallery page is a VerticalGallery of the item's colours; its selected position
        // picks the SKU whose colour name shows in the header, and a negative position leaves the
        // colour text as it was.
        VerticalGallery vg = (VerticalGallery)view;
        int vp = vg.getSelectedItemPosition();
        if(vp >= 0) {
            ProductSku sku = item.getOtherColorItems().get(vp);
            mProductColorNameTopView.setText(sku.getProductColorName());
        }

        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mProductColorNameTopView.getLayoutParams();

        //価格の処理
        mProductPriceView.setText(item.getFormatFixedPriceTop());

        BuUserInfo info = BuUserInfo.get();

    	// With a discount, a sale item shows the campaign sale price and other items the campaign
    	// price; without one, the plain sale price text is used.
    	if (info.isDiscount()) {
    		if(item.isSale()){
    			mProductSalePriceView.setText(item.getBuCampaignSalePriceText(info));
    		} else {
    			mProductSalePriceView.setText(item.getBuCampaignPriceText(info));
    		}
    	} else {
    		mProductSalePriceView.setText(item.getSalePriceText());
    	}

    	// Three layouts: discount or sale strike through the fixed price and show the arrow and
    	// second price, with the colour name's right margin at 280 or 200; otherwise the price
    	// paint flags are reset to a new TextView's defaults, clearing a strike-through left by an
    	// earlier item, and the margin is 70.
    	if (info.isDiscount()) {
            mProductPriceView.setPaintFlags(mProductPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mProductPriceView.setVisibility(View.VISIBLE);
            mProductSalePriceView.setVisibility(View.VISIBLE);
            mProductPriceArrowView.setVisibility(View.VISIBLE);

            l.rightMargin = AubgUtil.getDipByPixel(280);
        }else if(item.isSale()) {
            mProductPriceView.setPaintFlags(mProductPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mProductPriceView.setVisibility(View.VISIBLE);
            mProductSalePriceView.setVisibility(View.VISIBLE);
            mProductPriceArrowView.setVisibility(View.VISIBLE);

            l.rightMargin = AubgUtil.getDipByPixel(200);
        }else {
            mProductPriceView.setPaintFlags((new TextView(this)).getPaintFlags());
            mProductPriceView.setVisibility(View.VISIBLE);
            mProductSalePriceView.setVisibility(View.GONE);
            mProductPriceArrowView.setVisibility(View.GONE);
            l.rightMargin = AubgUtil.getDipByPixel(70);
        }
        mProductColorNameTopView.setLayoutParams(l);
    }

    /**
     * Null arguments mean "use the current selection": the horizontal position from the gallery
     * and the vertical one from the selected page's VerticalGallery.
     */
    private void setNavigationView(Integer hPosition, Integer vPosition) {
        isVisibleNavigation = true;

        if(hPosition == null) {
            hPosition = mGallery.getSelectedItemPosition();
        }

        if(vPosition == null) {
            VerticalGallery v = (VerticalGallery)mGallery.getSelectedView();
            vPosition = v.getSelectedItemPosition();
        }

        setOtherItemNavigationView(hPosition);
        setOtherColorNavigationView(vPosition);
        // Every call restarts the timer that hides all arrows.
        excuteInvisibleNavigationView();
    }

    private void setOtherItemNavigationView(int position){
    	if (mPreItemNavigation == null) {
            mPreItemNavigation =  findViewById(R.id.item_detail_prev);
        }

        if (mNextItemNavigation == null) {
            mNextItemNavigation = findViewById(R.id.item_detail_next);
        }

        // With 5 items, position 0 hides the previous arrow and position 4 hides the next arrow;
        // positions 1 to 3 show both.
        mPreItemNavigation.setVisibility(((position == 0) ? View.INVISIBLE : View.VISIBLE));
        mNextItemNavigation.setVisibility(((position >= getItemList().size() - 1) ? View.INVISIBLE : View.VISIBLE));

    }

    /**
     * Both updates are posted with zero delay, so they run on a later turn of the main loop rather
     * than inside the selection callback.
     */
    private void setContentHeaderInfo(final int position, final View view) {
        Runnable purger = new Runnable() {
             public void run() {
            	 setHeaderItemInfo(position, view);
            	 setFavoriteView();
             }
        };
        mHandler.postDelayed(purger, 0);
    }


    private void setFavoriteView() {

        if (mFavoriteView == null) {
            mFavoriteView = (ImageView) findViewById(R.id.item_detail_favorite);
        }

        FavoriteDao dao = new FavoriteDao(getApplicationContext());

        // A null model code or one not in FavoriteDao shows the off icon.
        final String modelCd = getCurrentItem().getModelCd();
        if (modelCd != null && dao.exists(modelCd)) {
        	mFavoriteView.setImageResource(R.drawable.btn_favorite_on);
        } else {
        	mFavoriteView.setImageResource(R.drawable.btn_favorite_off);
        }

    }

    /**
     * Called by the adapter when a page's colour changes; events whose horizontal position is not
     * the current item are ignored, so a neighbouring page cannot change the header.
     */
    public void selectedItemColor(final int verticalPosition, int horizotalPosition) {
        if(isCurrentItem(horizotalPosition)) {
            setOtherColorName(verticalPosition);
            setNavigationView(horizotalPosition, verticalPosition);

            //Tracking
            doTrackingFlicked("ModelColor", getCurrentItem().getModelCd());
        }
    }

    /**
     * The arrow views are looked up on the UI thread; the visibility choice is made on a new
     * thread and applied through mHandler on the UI thread.
     */
    private void setOtherColorNavigationView(final int position) {
        mNextColorNavigation = findViewById(R.id.item_detail_other_color_arrow_bottom);
        mPreColorNavigation = findViewById(R.id.item_detail_other_color_arrow_top);
        new Thread(new Runnable() {
            public void run() {
                final Item item = getCurrentItem();
                final int skuSize = item.getOtherColorItems().size();
                final View topNavigationView = mPreColorNavigation;
                final View bottomNavigationView = mNextColorNavigation;
                final int t;
                final int b;
                // With 3 colours, position 0 shows only the bottom arrow, position 2 only the top
                // one, and position 1 both; a single colour hides both.
                if (skuSize == 1) {
                    //カラーが1つの場合は両方とも非表示
                    t = View.GONE;
                    b = View.GONE;
                } else if (position == 0) {
                    t = View.GONE;
                    b = View.VISIBLE;
                } else if (position == skuSize - 1) {
                    t = View.VISIBLE;
                    b = View.GONE;
                } else {
                    t = View.VISIBLE;
                    b = View.VISIBLE;
                }
                //UIスレッドで表示を切り替え
                mHandler.post(new Runnable() {
                    public void run() {
                        topNavigationView.setVisibility(t);
                        bottomNavigationView.setVisibility(b);
                    }
                });
            }
        }).start();

    }

    /**
     * The colour name is read on a new thread and set through mHandler; positions not below the
     * product SKU list size change nothing.
     */
    private void setOtherColorName(final int position) {
        new Thread(new Runnable() {
            public void run() {
                if (position < getCurrentItem().getProductSkuList().size()) {
                    if (mProductColorNameTopView == null) {
                        mProductColorNameTopView = (TextView)findViewById(R.id.item_detail_header_product_color_name_top);
                    }
                    final TextView view = mProductColorNameTopView;
                    final ProductSku sku = getCurrentItem().getOtherColorItems().get(position);
                    final String colorName = sku.getProductColorName();

                    mHandler.post(new Runnable() {
                        public void run() {
                            view.setText(colorName);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the tweet strip and the info overlay; both must exist before gallery selections call
     * searchTwitter and the info toggles.
     */
    private void setOverView() {
        setTweetView();
        setInfoView();
    }

    private void setTweetView() {
    	mIconDownloader = new TwitterIconDownloader(this);

        // The strip starts GONE and is added above the content, aligned to the bottom centre with
        // a 5 px bottom margin.
        mTweetView = getLayoutInflater().inflate(R.layout.item_detail_twitter, null);
        mTweetView.setLayoutParams(getTweetViewLayoutParams());
        mTweetView.setVisibility(View.GONE);

        createTweetViewFlipper(mTweetView);

        RelativeLayout tweetHeader = (RelativeLayout)mTweetView.findViewById(R.id.item_detail_tweet_header);
        tweetHeader.setLayoutParams(createTweetViewLayoutParams());

        LinearLayout tweetFooter = (LinearLayout)mTweetView.findViewById(R.id.item_detail_tweet_footer);
        tweetFooter.setLayoutParams(createTweetViewLayoutParams());

        ImageView closeBtn = (ImageView)mTweetView.findViewById(R.id.item_detail_tweet_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invisibleTweetView();

                //Tracking
                doTrackingTapped("TweetCloseButton");
            }
        });


        RelativeLayout layout = (RelativeLayout)findViewById(R.id.item_detail_content);

        layout.addView(mTweetView);
    }

    private void createTweetViewFlipper(View view) {
        mTweetViewFlipper = (ViewFlipper)view.findViewById(R.id.item_detail_tweet_flipper);
        // Rows change every 8000 ms; the new row fades in over 500 ms after a 500 ms offset, while
        // the old one slides 100 px down over 1000 ms, so both end together.
        mTweetViewFlipper.setFlipInterval(8000);
        mTweetViewFlipper.setInAnimation(getTweetInsertAnimation());
        mTweetViewFlipper.setOutAnimation(getTweetOutAnimation());
    }

    /**
     * Clears the strip, cancels the request for the previous selection and starts one for the
     * current model code using the account and hashtag lists from GenericValueDao.
     */
    private void searchTwitter() {
    	invisibleTweetView();

    	GenericValueDao dao = new GenericValueDao(this);
        List<GenericValue> account = dao.getItemTwitterAccouts();
        List<GenericValue> hashtag = dao.getItemTwitterHashtags();

        if(mTwitterAPI != null) {
            mTwitterAPI.cancel(true);
            mTwitterAPI = null;
        }

        try {
            mTwitterAPI = new TwitterAPI(this);
            mTwitterAPI.setQueryCondition(account, hashtag, getCurrentItem().getModelCd());
            mTwitterAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        }catch(RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    private void showTweetView(List<Tweet> tweets) {
        // No tweets fall back to the stored item comments.
        if(tweets == null || tweets.size() == 0 ) {
           //ツイートがない場合はコメントを表示
           showItemCommentByXML();
        }else {
            //tweetview表示
            int count = 0;
            for(Tweet t : tweets) {
                // At most ten rows are added, e.g. 15 tweets give 10 rows.
                if (count == 10) {
                    break;
                }
                View view = createTweetRowView(t);
                mTweetViewFlipper.addView(view);
                count++;
            }
            visibleTweetView();
            mTweetViewFlipper.startFlipping();
        }
    }

    private void showItemCommentByXML() {
        String modelCd = getCurrentItem().getModelCd();
        ItemCommentDao dao = new ItemCommentDao(this);
        ItemComment itemComment = dao.getItemComment(modelCd);

        // Every stored comment becomes a row; an empty list keeps the strip hidden.
        List<ItemComment.Comment> comments = itemComment.getComments();
        if(comments.size() != 0) {
            //tweetview表示
            for(ItemComment.Comment c : comments) {
            	View view = createItemCommentRowView(c);
                mTweetViewFlipper.addView(view);
            }
            visibleTweetView();
            mTweetViewFlipper.startFlipping();
        } else {
           invisibleTweetView();

        }
    }

    private AlphaAnimation getTweetInsertAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        animation.setStartOffset(500);
        return animation;
    }

    private TranslateAnimation getTweetOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(0,0,0,100);
        animation.setDuration(1000);
        return animation;
    }

    private void visibleTweetView() {
        if(mTweetView != null) {
            mTweetView.setVisibility(View.VISIBLE);
        }
    }

    private void invisibleTweetView() {
        if(mTweetView != null) {
            // INVISIBLE rather than GONE; the flipper is stopped and emptied so the next item
            // starts with no old rows.
            mTweetView.setVisibility(View.INVISIBLE);

            if(mTweetViewFlipper != null) {
                mTweetViewFlipper.stopFlipping();
                mTweetViewFlipper.removeAllViews();
            }
        }
    }

    private View createTweetRowView(Tweet tweet) {
        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.tweet_view_row, null);
        view.setLayoutParams(createTweetViewLayoutParams());

        setBuyerCommentView(view, tweet.getText(), true);

        ImageView imageView = (ImageView)view.findViewById(R.id.tweet_view_row_img);
        // The sender's icon is downloaded under the sender name; the downloader is cancelled in
        // cancelAPI.
        mIconDownloader.download(tweet.getProfileImageUrl(), tweet.getFromUser(), imageView);
        return view;
    }

    private void setBuyerCommentView(View view, String str, boolean isTweet){
    	TextView textView = (TextView)view.findViewById(R.id.tweet_view_row_text);
    	// Web addresses in the text become links; tweet text also has the item's hashtag removed,
    	// while comments are only trimmed.
    	textView.setAutoLinkMask(Linkify.WEB_URLS);
        if(isTweet){
        	textView.setText(getTweetTextReplaceTag(str));
        } else {
        	textView.setText(getTrimString(str));
        }
        // setTextSize(float) takes sp units; the padding is in pixels.
        textView.setTextSize(11);
        textView.setPadding(10, 5, 5, 3);
    }

    private View createItemCommentRowView(ItemComment.Comment comment) {
        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.tweet_view_row, null);
        view.setLayoutParams(createTweetViewLayoutParams());
        ImageView imageView = (ImageView)view.findViewById(R.id.tweet_view_row_img);
        // Comment rows reuse the tweet row layout, loading the comment image under its cache file
        // name.
        mIconDownloader.download(comment.getImageURL(), comment.getCacheFileName(), imageView);

        setBuyerCommentView(view, comment.getValue(), false);

        return view;
    }

    private String getTweetTextReplaceTag(String text) {
    	GenericValueDao dao = new GenericValueDao(this);
    	List<GenericValue> hashtag = dao.getItemTwitterHashtags();

    	// Each configured hashtag value is joined with the current model code and removed
    	// case-insensitively, e.g. value "#ab" and model code "123" remove "#AB123"; the value is
    	// compiled as a regular expression.
    	for(Iterator<GenericValue> i = hashtag.iterator();i.hasNext();){
            GenericValue gv = i.next();
            Pattern p = Pattern.compile(gv.getValue() + getCurrentItem().getModelCd(), Pattern.CASE_INSENSITIVE);
            text = p.matcher(text).replaceAll("");

        }

        // Line feeds are removed without a space, so "a\nb" becomes "ab", and the ends are
        // trimmed.
        text = text.replaceAll("[\n]+","");
        return text.trim();
    }

    private String getTrimString(String text) {
    	text = text.replaceAll("[\n]+","");
        return text.trim();
    }
    private LinearLayout.LayoutParams createTweetViewLayoutParams() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        // w / 10 is integer division before the 9.5 factor, e.g. a 480 px display gives 48 × 9.5 =
        // 456 px, and 485 px also gives 456.
        int wh = (int)( w / 10 * 9.5);
        return new LinearLayout.LayoutParams(wh, LayoutParams.WRAP_CONTENT);
    }

    /**
     * TwitterAPIDelegate callback with the search result.
     */
    public void onSuccess(QueryResult result) {
        showTweetView(result.getTweets());
    }

    /**
     * On failure the request reference is dropped and stored comments are shown instead.
     */
    public void onFaild() {
        mTwitterAPI = null;

        showItemCommentByXML();
    }

    private RelativeLayout.LayoutParams getTweetViewLayoutParams() {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.setMargins(0, 0, 0, 5);
        return p;
    }

    /**
     * The overlay frame spans the full display height with top padding equal to the header height,
     * so the info panel starts below the header and covers content and footer.
     */
    private void setInfoView() {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.item_detail_parent_contents);

        mInfoViewFrame = new FrameLayout(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, this.getWindowManager().getDefaultDisplay().getHeight());
        mInfoViewFrame.setLayoutParams(p);
        mInfoViewFrame.setPadding(0, getHeaderHeight(), 0, 0);

        mInfoView =  (RelativeLayout)getLayoutInflater().inflate(R.layout.item_detail_info, null );
        mInfoView.setBackgroundResource(R.color.detail_info_background);
        mInfoView.setLayoutParams(getFrameLayoutLayoutParams());
        mInfoView.setVisibility(View.GONE);
        // Any touch on the panel hides it and is consumed.
        mInfoView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                invisibleInfoView();
                return true;
            }});
        mInfoViewFrame.addView(mInfoView);
        layout.addView(mInfoViewFrame);
        layout.setGravity(Gravity.TOP);

        ImageView otherPic = (ImageView)mInfoView.findViewById(R.id.item_info_other_pic);
        otherPic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens OtherImageActivity with the selected id, the affid and the favorites flag;
                // request code 0, and a deletion result comes back through onActivityResult.
                Intent intent = new Intent();
                intent.setClassName(getApplicationContext(), OtherImageActivity.class.getName());
                Long position = mGallery.getSelectedItemId();
                intent.putExtra("other_image_color", position);
                intent.putExtra(ItemDetailActivity.AFFID_KEY, mAffId);
                intent.putExtra(FAVORITE_KEY, mFromFavoriteActivity);
                startActivityForResult(intent, 0);

                doTrackingTapped("OtherImageButton", getCurrentItem().getModelCd());
            }
        });
    }

    private FrameLayout.LayoutParams getFrameLayoutLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    private void invisibleInfoView() {
        changeOffInfoButton();
        mInfoView.setVisibility(View.GONE);
    }

    /**
     * Uses the gallery's selected item id as the index into the item list, so it needs mGallery to
     * exist and the list to be non-empty.
     */
    private Item getCurrentItem() {
        long position = mGallery.getSelectedItemId();
        return getItemList().get((int)position);
    }

    private boolean isCurrentItem(int position) {
        int currentPosition = ((int)mGallery.getSelectedItemId());
        return currentPosition == position ? true:false;
    }

    private void showInfoView() {
        Item item = getCurrentItem();
        setInfoViewContent(item);
    }

    /**
     * Content is filled synchronously, so the progress bar shown by initInfoView is hidden again
     * in the same pass.
     */
    private void setInfoViewContent(Item item) {
        View linearinfoView = mInfoView.findViewById(R.id.item_info_view);

        createItemInfo(linearinfoView, item);

        linearinfoView.setVisibility(View.VISIBLE);

        linearinfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invisibleInfoView();
            }
        });

        ((ProgressBar)mInfoView.findViewById(R.id.item_detail_overview_progress)).setVisibility(View.GONE);

        doTrackingPageView("/detailD");
    }

    private void createItemInfo(View view, Item item) {
        TextView productName = (TextView)view.findViewById(R.id.item_info_product_name);
        productName.setText(item.getProductName());
        TextView price = (TextView)view.findViewById(R.id.item_info_price);
        price.setText(item.getFormatFixedPriceTop());

        TextView salePrice = (TextView)view.findViewById(R.id.item_info_sale_price);
        salePrice.setText(item.getSalePriceText());

        BuUserInfo info = BuUserInfo.get();

    	// Same price choice as the header: with a discount a sale item shows the campaign sale
    	// price and others the campaign price.
    	if (info.isDiscount()) {
    		if (item.isSale()) {
    			salePrice.setText(item.getBuCampaignSalePriceText(info));
    		} else {
    			salePrice.setText(item.getBuCampaignPriceText(info));
    		}
        }

        TextView saleArrow = (TextView)view.findViewById(R.id.item_info_price_arrow);

        // Unlike the header, sale and discount share one layout here; otherwise the price paint
        // flags go back to a new TextView's defaults.
        if(item.isSale() || info.isDiscount()) {
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            salePrice.setVisibility(View.VISIBLE);
            saleArrow.setVisibility(View.VISIBLE);

        }else {
            price.setPaintFlags((new TextView(this)).getPaintFlags());
            salePrice.setVisibility(View.GONE);
            saleArrow.setVisibility(View.GONE);
        }

        TextView sizeTextView = (TextView) view.findViewById(R.id.item_info_size_content);
        sizeTextView.setText(item.getSizeInfoMb());

        TextView color = (TextView)view.findViewById(R.id.item_info_color);
        color.setText(getColorInfoStr(item));

        TextView ex = (TextView)view.findViewById(R.id.item_info_ex);
        ex.setText(item.getProductExp());

        // 商品名の表示幅をセット
        View buUserDeliveryView = view.findViewById(R.id.item_detail_header_buuser_delivery_free);
        buUserDeliveryView.setVisibility(info.isBuUser() ? View.VISIBLE : View.GONE);

        RelativeLayout.LayoutParams productNameViewParams = ((RelativeLayout.LayoutParams)productName.getLayoutParams());
        int marginRight;
        // 40dip right margin when the delivery-free badge shows, 10dip otherwise.
        marginRight = (buUserDeliveryView.getVisibility() == View.VISIBLE ? (int) getResources().getDimension(R.dimen.dip_40) : (int)getResources().getDimension(R.dimen.dip_10));
        productNameViewParams.rightMargin=marginRight;
        productName.setLayoutParams(productNameViewParams);

    }

    /**
     * One line per SKU group, e.g. colour "Red", size "M", stock "few" gives "Red/M/few"; a null
     * or empty size gives "Red/few".
     */
    private String getColorInfoStr(Item item) {
        StringBuilder builder = new StringBuilder();
        List<ProductSku> pList = item.getItemsGroudBySizeAndColor();
        for(ProductSku p : pList) {
            builder.append(p.getProductColorName());
            if(p.getSizeName()!=null && !p.getSizeName().equals("")){
            	builder.append("/");
            	builder.append(p.getSizeName());
            }
            builder.append("/");
            builder.append(p.getStokInfo());
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Shows the progress bar, hides the content and lets a tap on the bar close the overlay.
     */
    private void initInfoView() {
        ProgressBar progressBar = (ProgressBar)mInfoView.findViewById(R.id.item_detail_overview_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invisibleInfoView();
            }
        });
        mInfoView.findViewById(R.id.item_info_view).setVisibility(View.GONE);
    }

    /**
     * Order matters: button icon first, then reset to the loading state, slide-in animation,
     * visibility and finally the content fill.
     */
    private void visibleItemInfoView(){
        changeOnInfoButton();
        initInfoView();
        mInfoView.setAnimation(getInfoViewAnimation());
        mInfoView.setVisibility(View.VISIBLE);
        showInfoView();
    }

    private void changeOnInfoButton() {
        ((ImageView)findViewById(R.id.detail_btn_info)).setImageResource(R.drawable.item_info_on);
    }

    private void changeOffInfoButton() {
        ((ImageView)findViewById(R.id.detail_btn_info)).setImageResource(R.drawable.item_info_off);
    }

    private TranslateAnimation getInfoViewAnimation() {
        // Starts 1.1 times the padded display height below its place, e.g. 800 px gives 880 px,
        // and slides up over 300 ms.
        float fromY = (float) (AubgUtil.getDisplayHeightWithPadding(0) * 1.1);
        TranslateAnimation t = new TranslateAnimation(0, 0, fromY, 0);
        t.setDuration(300);
        return t;
    }

    private List<Item> getItemList() {

        // Copied once from SearchResultCache; later cache changes are not seen unless mItemList is
        // replaced, as mDelegate.onSuccess does.
        if (mItemList == null) {
            mItemList = new ArrayList<Item>();
            mItemList.addAll(SearchResultCache.getResult());
        }
        return mItemList;

    }

    private int getSelectItemPosition() {
        return getIntent().getIntExtra("item_list_position", 0);
    }

    /**
     * Footer info button: same toggle as a tap on the gallery, plus tap tracking.
     */
    private final View.OnClickListener mDetailInfoButtonListener = new  View.OnClickListener() {
        public void onClick(View v) {
            // With a model code the overlay is built only once the search has found the item.
            if(mInfoView == null) {
                return;
            }
            if(mInfoView.getVisibility() == View.GONE) {
                visibleItemInfoView();
            }else {
                TranslateAnimation ta = new TranslateAnimation(0,0,0,1000);
                ta.setDuration(300);
                mInfoView.setAnimation(ta);

                invisibleInfoView();
            }

            doTrackingTapped("DetailButton", getCurrentItem().getModelCd());
        }
    };

    public boolean dispatchKeyEvent(KeyEvent event){
        boolean result = false;

        // Back key down sets RESULT_CODE and finishes, and the event is consumed, so it never
        // reaches the base handling; all other keys go to super.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && ( event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            setResult(RESULT_CODE, intent);
            finish();

            result = true;
        }
        else{
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Hides all four arrows; needs setNavigationView to have looked up each of them before this
     * runs.
     */
    private final Runnable invisibleNavigationPurgre = new Runnable() {
         public void run() {

             mNextItemNavigation.setVisibility(View.GONE);
             mPreItemNavigation.setVisibility(View.GONE);
             mNextColorNavigation.setVisibility(View.GONE);
             mPreColorNavigation.setVisibility(View.GONE);
         }
    };

    /**
     * Removing the pending hide before posting means the arrows disappear 1100 ms after the latest
     * call, not the first.
     */
    private void excuteInvisibleNavigationView() {
        isVisibleNavigation = false;
        mHandler.removeCallbacks(invisibleNavigationPurgre);
        mHandler.postDelayed(invisibleNavigationPurgre, 1100);
    }

    private void cancelAPI() {
        if(mAPI != null) {
            mAPI.cancel(true);
        }
        if(mIconDownloader != null){
        	mIconDownloader.cancelAPI();
        }

        if(mTwitterAPI != null){
        	mTwitterAPI.cancel(true);
        }

        //ImageThredの終了
        if(mAdapter != null){
        	mAdapter.clearCacheAndCancelAPI();
        }
    }

    /**
     * Result of the model-code search. With items it becomes both mItemList and the cache, and the
     * overlay, content and favorite icon are built in makeView's order; no items shows the failure
     * dialog. The stored query is cleared in every case.
     */
    private ItemSearchAPI.ItemSearchAPIDelegate mDelegate = new ItemSearchAPI.ItemSearchAPIDelegate() {
        public void onSuccess(ResultItem result) {
            List<Item> items = result.getItems();

            if(items != null && items.size() > 0) {
                mItemList = items;
                SearchResultCache.setResult(mItemList);
                setOverView();
                setContentView();
                setFavoriteView();
            }else {
                showFaildAPIDialog();
            }

            SearchQueryUtil.clearAll();
        }

        public void onFaild() {
            SearchQueryUtil.clearAll();
            showFaildAPIDialog();
        }
    };

    /**
     * The registration state and the item are captured when the dialog is built, which is why each
     * use removes it.
     */
    private Dialog showFavoriteDialog() {
        final FavoriteDao dao = new FavoriteDao(getApplicationContext());
        final Item item = getCurrentItem();
        final boolean registered = dao.exists(item.getModelCd());

        final ImageView favButton = (ImageView)findViewById(R.id.item_detail_favorite);
        String[] items;
        if (registered) {
            items = getResources().getStringArray(R.array.detail_favorite_operation_delete);
        } else {
            items = getResources().getStringArray(R.array.detail_favorite_operation_add);
        }

        return new AlertDialog.Builder(this)
        .setTitle(R.string.detail_favorite_title)
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeDialog(DIALOG_FAVORITE);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                removeDialog(DIALOG_FAVORITE);
            }
        })
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Entry 0 adds or deletes the favorite and updates the icon; entry 1 opens the
                // favorites list.
                if (which == 0) {
                    // 登録または削除
                    if (registered) {
                        dao.delete(item.getModelCd());
                        favButton.setImageResource(R.drawable.btn_favorite_off);

                        // A deletion started from the favorites list closes this screen and
                        // reports it so that list can refresh.
                        if (mFromFavoriteActivity) {
                            setResult(FavoriteActivity.RESULT_DELETE_CODE);
                            finish();
                        }
                    } else {
                        try {
                            dao.create(item);
                            favButton.setImageResource(R.drawable.btn_favorite_on);
                        } catch (AppException e) {
                            // Only an AppException with code 10000 opens the error dialog, whose
                            // title includes Favorite.MAXIMUM_SIZE.
                            if (e.getCode() == 10000) {
                                showDialog(DIALOG_FAVORITE_ERROR);
                            }
                        }

                    }
                } else if (which == 1) {
                    // お気に入り一覧へ移動
                    pushFavoriteIntentWithoutTopIntent();
                }

                // Removed after every choice so the next showDialog rebuilds it.
                removeDialog(DIALOG_FAVORITE);
            }
        })
        .create();
    }

    private Dialog showFavoriteErrorDialog() {
        return new AlertDialog.Builder(this)
        .setTitle(getString(R.string.detail_favorite_maximum_error, Favorite.MAXIMUM_SIZE))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.label_ok, null)
        .create();
    }

    // Facebook連動
    /**
     * FBいいね！の非表示・表示
     * @param modelCd Modelコード
     */
    private void setFacebookLikeWebView(String modelCd) {

    	// ページスケール値を設定
        int scale;
        DisplayMetrics metrics = new DisplayMetrics() ;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(metrics);
        // Initial WebView scale in percent: e.g. a scaledDensity of 1.5 gives 95 × 1.5 + 0.9 =
        // 143.4, stored as 143.
        scale = (int)((95.0F * metrics.scaledDensity) + 0.9);

    	mFbLikeView = (WebView)findViewById(R.id.item_detail_fblike);

    	// ログイン済みの場合FBログインダイアログを表示しない
 		Session session = Session.restore( this.getApplicationContext() );
 		// Without a session the cover stays over the button so a tap starts the login first.
 		if (session == null){
 		    mDummyView.setVisibility(View.VISIBLE);
 		} else {
 			mDummyView.setVisibility(View.INVISIBLE);
 		}

    	// A new WebViewClient is set on every selection, so its first-load flag starts over for
    	// each item.
    	mFbLikeView.setWebChromeClient(new FbLikeChromeClient());
    	mFbLikeView.setWebViewClient(new FbLikeWebViewClient());
    	mFbLikeView.setBackgroundColor(0);
    	mFbLikeView.getSettings().setJavaScriptEnabled(true);
    	// JavaScript with automatic windows and multiple-window support lets the like page open a
    	// popup, which FbLikeChromeClient.onCreateWindow places in a dialog.
    	mFbLikeView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	mFbLikeView.getSettings().setSupportMultipleWindows(true);
    	mFbLikeView.setInitialScale(scale);

    	int sdkVersion = Build.VERSION.SDK_INT;

    	// SDK14以上はICS用のhtmlを読み込む
    	 if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= sdkVersion) {
    		 mFbLikeView.loadUrl("file:///android_asset/fblike_ics.html");
    	 } else {
    		 // Below SDK 14 the encoded item address, with the model code and a fixed affid, goes
    		 // to the asset page as its href query; from SDK 14 the address is passed later
    		 // through the page's lu function.
    		 String url = Uri.encode(String.format("http://shop.example/item?model_cd=%s&affid=fac1000002", modelCd));
    		 String path = String.format("file:///android_asset/fblike.html?href=%s", url);
    		 mFbLikeView.loadUrl(path);
    	 }

    }

	/**
	 * Called through LoginCallbacks after login; reloading lets the like button show the logged-in
	 * state.
	 */
	@Override
	public void onComplete() {
		mFbLikeView.reload();
	}

    /**
     * FBLIKE連動のWebChromeClient
     */
	class FbLikeChromeClient extends WebChromeClient implements FbLikeConfirmDialog.FbLikeConfirmDialogListener {

		private FbLikeConfirmDialog   _dialog;

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {

			// The new WebView shares this client so its own popups and close requests are handled
			// the same way; sending resultMsg completes the window creation.
			WebView childView = new WebView(ItemDetailActivity.this);
			childView.setWebChromeClient(this);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();

			_dialog = new FbLikeConfirmDialog(ItemDetailActivity.this, childView, this);
			_dialog.show();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
            if (_dialog != null) {
                _dialog.dismiss();
            }
		}

		/**
		 * Called by FbLikeConfirmDialog on back; reloads the main like view.
		 */
		public void onBackPressed() {
			WebView wv = (WebView)ItemDetailActivity.this.findViewById(R.id.item_detail_fblike);
			wv.reload();
		}
	}

	/**
	 * FBLIKE連動のWebViewClient
	 */
	class FbLikeWebViewClient extends WebViewClient {
		/**
		 * Per client instance; stops lu from being called again on later page loads, such as the
		 * lu navigation itself.
		 */
		boolean mIsLoaded = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			/*
			 * コンテンツの読み込み終了時に発生するイベントです。
			 * ↓処理概要↓
			 * ・SDK 4.0.1以上の場合は、JavaScriptのlu関数を呼び出し。（いいね連動の初回実行時のみ）
			 */
	    	int sdkVersion = Build.VERSION.SDK_INT;

			if (!mIsLoaded && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= sdkVersion) {
				// Uri.encode leaves single quotes, which would end the JavaScript string literal,
				// so they are replaced with %27.
				String fburl = Uri.encode(String.format("http://shop.example/item?model_cd=%s&affid=fac1000002", getCurrentItem().getModelCd()));
				// Uri.encodeはシングルクォートを残すのでエスケープする
				String javascript = String.format("javascript:lu('%s')", fburl.replace("'", "%27"));
				view.loadUrl(javascript);
				mIsLoaded = true;
			}
			// likeボタンを表示します。
    		view.setVisibility(View.VISIBLE);
    		// Brings the cover back after an earlier load error set it GONE, but keeps it
    		// INVISIBLE once a session was found.
    		if(mDummyView.getVisibility()!=View.INVISIBLE){
    			mDummyView.setVisibility(View.VISIBLE);
    		}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
	    	// likeボタンを非表示します。
			view.setVisibility(View.GONE);
	        // A load error hides the button and its cover.
	        mDummyView.setVisibility(View.GONE);
		}
	}

	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	super.onSaveInstanceState(outState);

	    }

	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    	super.onRestoreInstanceState(savedInstanceState);
	    	// After a restore the item list may be empty, so the screen goes back to the top page
	    	// rather than showing no item.
	    	if (mItemList == null || mItemList.size() == 0) {
				pushTopIntent();

	    	}
	    }

}
