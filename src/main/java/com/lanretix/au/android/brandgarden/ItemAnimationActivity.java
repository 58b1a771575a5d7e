/*
 * Shows search results as a shake-driven animation that displays up to nine items at a time,
 * switching to the next nine each time the device is shaken. The query comes from SearchQueryUtil.
 * Results come either from SearchResultCache or from ItemSearchAPI, and every result is appended
 * to one growing item list. Each new window is handed to ItemAnimationView. When the window nears
 * the end of the loaded items, the next page is fetched and the next window's images are
 * prefetched. Accelerometer readings count shakes, and the view's delegate callbacks reset the
 * count and advance the window.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.api.ItemSearchAPI;
import com.lanretix.au.android.brandgarden.api.image.ItemImageDownloaderBackground;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.ItemAnimationView;
import com.lanretix.au.android.brandgarden.view.ItemAnimationViewDelegate;

import java.util.ArrayList;
import java.util.List;

public class ItemAnimationActivity extends BaseActivity 
					implements SensorEventListener, ItemSearchAPI.ItemSearchAPIDelegate, ItemAnimationViewDelegate {
	
	private List<Item> mItemList;
	/**
	 * Start of the next nine-item window to display; wraps back to 0 after the last item.
	 */
	private Integer startIndex = 0;
	/**
	 * Start of the window currently on screen, kept so a tapped position can be mapped back to an
	 * absolute list index.
	 */
	private Integer currentStartIndex = 0;
	/**
	 * Strong accelerometer readings counted since the last reset; reaching exactly 2 triggers a
	 * shuffle.
	 */
	private int shuffleCount = 0;
	private LinearLayout mlayout;
	private ItemAnimationView mItemAnimationView;
	/**
	 * Offset sent to ItemSearchAPI for the next page; it grows by 99 with each page request.
	 */
	private int mSearchStart = 0;
	/**
	 * Window start at or beyond which the next page is requested; it grows by 60 with each
	 * request.
	 */
	private int mNextSearchCount = 60;
	/**
	 * Cleared when returning from item detail or cancelling the error dialog, so that the next
	 * onStart does not search again.
	 */
	private boolean isSearch = true;
	private boolean isConnected = false;
	private boolean isFirstSearch = true;
	private LinearLayout mProgressBarView;
	private ItemSearchAPI mAPI;
	private int numFound;
	private FrameLayout mFrame;
	protected SensorManager mSensorManager;
	private ItemImageDownloaderBackground mItemImageDownloaderBackground;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With no stored query there is nothing to show, so the top screen is opened instead. When
		// offline, makeView is skipped, so mFrame, mlayout and mSensorManager stay null.
		super.onCreate(savedInstanceState);
		Query q = SearchQueryUtil.getQuery();
		if (q == null) {
			pushTopIntent();
		} else {
			isConnected = AubgUtil.isConnected(getApplicationContext());
			if (isConnected) {
				makeView();
			} else {
				showNotConnectedNetworkDialog();
			}
		}
	}
	
	/**
	 * 再表示時に呼び出されるメソッド
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 表示時に呼び出されるメソッド
	 */
	@Override
	protected void onStart() {
		// The sex check and shake-mode check run before searching, so a screen that is about to
		// finish or redirect does not start a request.
		confirmChangedUserInfo();

		//ステータス情報の更新
		setUserInfoSex();
		//振るモードがOFFの場合は、一覧に飛ばす
		checkShakeMode();
		
		super.onStart();

		// isSearch is reset to true after the check, so skipping a search only suppresses the
		// single restart that follows item detail.
		if (isSearch && isConnected) {
			setSaleColor();
			searchItem();
		}
		isSearch = true;
		
        doTrackingPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping cancels the running search and any image prefetch, and also removes the
		// spinner. The shake count is cleared so shakes from before the stop do not carry over.
		// The accelerometer is let go until onResume registers it again.
		cancelAPI();
		shuffleCount = 0;
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == ItemDetailActivity.RESULT_CODE) {
			this.isSearch = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void reload() {
		// The cache is emptied before searching, so searchExcute always goes to the API and the
		// first response rebuilds the view.
		this.isFirstSearch = true;
		this.mSearchStart = 0;
		this.mNextSearchCount = 60;
		SearchResultCache.clear();
		clearItemListAndView();
		searchExcute();
	}
	
	@Override
	protected void confirmChangedUserInfo() {
		Integer searched = SearchResultCache.getSearchUserInfoSex();
		//検索時から性別が変更された場合には前画面に戻す
		if (searched != null && searched != getUserInfoSex()) {
			finish();
		}
	}

	/**
	 * 画面を表示する。
	 */
	private void makeView() {
		mFrame = getMainFrame();
		// The frame must be set as the content view first, because the header, footer and content
		// setup all look up child views with findViewById.
		setContentView(mFrame);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setHeaderView();
		setFooterView();
		setContentView();
	}
	
	/**
	 * ブランドガーデンの画面を表示するViewを返します。
	 */
	private FrameLayout getMainFrame() {
		FrameLayout frame = new FrameLayout(this);
		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_list_animation, null);
		frame.addView(layout);
		return frame;
	}
	
    /* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseActivity#setHeaderView()
	 */
	@Override
	protected void setHeaderView() {
    
	    View headerView = findViewById(R.id.item_list_animation_header);

	    RelativeLayout.LayoutParams p = getHeaderRelativeLayoutLayoutParams();
	    headerView.setLayoutParams(p);
	    
	    ImageView topdBtn = (ImageView) findViewById(R.id.item_list_a_btn_top);
        topdBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushTopIntent();
                doTrackingTapped("TopButton");
            }
        });
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseActivity#setFooterView()
	 */
	@Override
	protected void setFooterView() {

	    View footerView = findViewById(R.id.item_list_animation_footer);
	    
	    RelativeLayout.LayoutParams p = getFooterRelativeLayoutLayoutParams();
	    footerView.setLayoutParams(p);
	    
	    ImageView advencedSearchBtn = (ImageView) findViewById(R.id.item_list_a_btn_adevenced_search);
        advencedSearchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {      	    	
            	finish();
                pushAdvancedSearch();
                doTrackingTapped("SearchButton");
            }
        });
        
        ImageView bntMySearch = (ImageView) findViewById(R.id.item_list_a_btn_mysearch);
        bntMySearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showQueryDialog();
                doTrackingTapped("MySearchButton");
            }
        });
	}
	
	/**
	 * コンテンツ領域のレイアウトを設定します。
	 */
	protected void setContentView() {
		mlayout = (LinearLayout) findViewById(R.id.item_list_animation_content);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.FILL_PARENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        // The top and bottom margins equal the header and footer heights, so the animation area
        // sits between the two bars.
        p.setMargins(0, getHeaderHeight(), 0, getFooterHeight());
        mlayout.setLayoutParams(p);
	}
	
	/**
	 * SALEカラーへの変更
	 */
	private void setSaleColor() {
		// Sale searches turn both bars red; nothing resets the colour here when the flag is off.
		if (SearchQueryUtil.isIncludeSaleFlg()) {
			View header = findViewById(R.id.item_list_animation_header);
			View footer = findViewById(R.id.item_list_animation_footer);
			header.setBackgroundResource(R.color.red);
			footer.setBackgroundResource(R.color.red);
		}
	}
	
	/**
	 * アイテムの表示
	 */
	private void searchItem() {
		setSearchWord(R.id.item_list_ani_title);
        setSortWord(R.id.item_list_ani_order);
		clearItemListAndView();
		searchExcute();
	}
	
	/**
	 * アイテムリストとView情報のクリア
	 */
	private void clearItemListAndView() {
		// Resets paging as well as clearing the list, so a new search starts at window 0 with a
		// threshold of 60 and an offset of 0.
		startIndex = 0;
		mSearchStart = 0;
		mNextSearchCount = 60;
		getItemList().clear();
		mlayout.removeAllViews();
	}
	
	/**
	 * 検索実行
	 */
	private void searchExcute() {
		Integer sex = getUserInfoSex();
		
		// A positive cached count means results are already stored, so no request is made; with a
		// count of zero the first page is fetched.
		if (SearchResultCache.getNumFound() > 0) {
			searchItemFromCache();
		} else {
			searchItemFromAPI(sex);
		}
	}
	
	/**
	 * プログレスバーを表示します。
	 */
	private void visibleProgressBarView() {
		// The guard stops a second spinner being added when the current one has not yet been
		// removed.
		if (mProgressBarView == null) {
			mProgressBarView = new LinearLayout(this);
			ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
			mProgressBarView.setGravity(Gravity.CENTER);
			mProgressBarView.addView(bar);
			mFrame.addView(mProgressBarView);
		}
	}
	
	/**
	 * キャッシュから検索
	 */
	private void searchItemFromCache() {
		List<Item> items = SearchResultCache.getResult();
		getItemList().addAll(items);
		setSearchCount(R.id.item_list_ani_count, SearchResultCache.getNumFound());
		numFound = SearchResultCache.getNumFound();
		// Paging is rebuilt from the cached size in steps of 99. For example, 198 cached items
		// give an offset of 99 and a threshold of 120, so the next page is requested at offset
		// 198.
		mSearchStart = items.size() - 99;
		mNextSearchCount = (items.size() / 99) * 60;
		showAnimationView();
	}

	/**
	 * APIから検索
	 */
	private void searchItemFromAPI(Integer sex) {
		// The spinner appears only while the list is empty; later pages load in the background
		// behind the animation.
		if (getItemList().size() == 0) {
			visibleProgressBarView();
		}
		
		// A new task is created for each request because an AsyncTask can execute only once; mAPI
		// keeps the latest one so cancelAPI can stop it.
		mAPI = new ItemSearchAPI(this);
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mSearchStart));
	}
	
	/**
	 * プログレスバーを非表示にします。
	 */
	private void invisibleProgressBarView() {
		// Both may be null, for example when onStop runs after an offline onCreate, so the check
		// avoids touching an absent frame.
		if (mFrame != null && mProgressBarView != null) {
			mFrame.removeView(mProgressBarView);
			mProgressBarView = null;
		}
	}

	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.api.ItemSearchAPI.ItemSearchAPIDelegate#onSuccess(com.lanretix.au.android.brandgarden.model.ResultItem)
	 */
	public void onSuccess(ResultItem result) {
		// Each page is appended, so the list holds every page loaded so far in request order.
		getItemList().addAll(result.getItems());
		setSearchCount(R.id.item_list_ani_count, result.getNumFound());
		// Only the first response removes the spinner and builds the view; later pages just extend
		// the list that the windows are cut from.
		if (isFirstSearch) {
			invisibleProgressBarView();
			showAnimationView();
			isFirstSearch = false;
		}
		numFound = result.getNumFound();
		if (numFound == 0) {
			showNotFoundItemIDialog();
		} else {
			// The whole accumulated list is cached, not just this page, together with the total
			// count and the sex used, for searchExcute and confirmChangedUserInfo.
			SearchResultCache.setResult(getItemList());
			SearchResultCache.setNumFound(result.getNumFound());
			SearchResultCache.setSearchUserInfoSex(getUserInfoSex());
		}
	}

	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.api.ItemSearchAPI.ItemSearchAPIDelegate#onFaild()
	 */
	public void onFaild() {
		// The spinner is removed before the dialog, so retry or cancel starts from a clear screen.
		invisibleProgressBarView();
		showFaildAPIDialog();
	}
	
	/**
	 * アイテムシャッフル画面の表示
	 */
	private void showAnimationView() {
		// A new ItemAnimationView is built for each window; the old one is dropped from the
		// layout.
		mlayout.removeAllViews();
		List<Item> items = getVisibleItemList();
		mItemAnimationView = new ItemAnimationView(getApplicationContext(), this);
		mItemAnimationView.setItemList(items);
		mItemAnimationView.init();
		mlayout.addView(mItemAnimationView);
	}
	
	private List<Item> getVisibleItemList() {
		// Takes up to nine items from startIndex and then advances. For example, with 20 items:
		// start 9 shows items 9–17 and moves to 18; start 18 has only 2 left, shows 18–19 and
		// wraps to 0. An empty list gives an empty window and stays at 0.
		int index = mItemList.size() - startIndex;
		int p = 9;
		if (index < 9) {
			p = index;
		} 
		currentStartIndex = startIndex;
		List<Item> items = getItemList().subList(startIndex, startIndex + p);
		if (startIndex + p >= mItemList.size()) {
			startIndex = 0;
		} else {
			startIndex = startIndex + 9;
		}
		
		// The check uses the advanced start, so the next page is requested as soon as the upcoming
		// window reaches the threshold.
		if (isNextSearch(startIndex)) {
			Integer sex = getUserInfoSex();
			searchItemFromAPI(sex);
		}
		return items;
	}


	private List<Item> getNextVisibleItemList() {
		// Computes the same window as getVisibleItemList without moving startIndex or triggering a
		// search, so the next images can be prefetched.
		int index = mItemList.size() - startIndex;
		int p = 9;
		if (index < 9) {
			p = index;
		} 
		return getItemList().subList(startIndex, startIndex + p);
	}
	
	/**
	 * アイテム一覧への遷移チェック
	 */
	private void checkShakeMode() {
		Integer shake = getShakeMode();
		// With shake mode off, this screen hands over to the plain item list and closes itself.
		if (shake == UserInfo.SHAKE_FLG_OFF) {
			pushItemListActivity();
		}
	}
	
	private void pushItemListActivity() {
		startItemListActivity();
		thisActivityFinish();		
	}
	
	/**
	 * アイテム一覧画面への遷移
	 */
	private void startItemListActivity() {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), ItemListActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
	}
	
	/**
	 * この活動を終了します。
	 */
	private void thisActivityFinish() {
		finish();
		Intent i = getIntent();
        // The no-animation flag is added to this activity's own intent after finish.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}
	
	private void excuteDownloadImgBackground() {
		// The downloader is created once on first use; later calls cancel its unfinished work
		// before queueing the new window.
		if (mItemImageDownloaderBackground == null) {
			setupItemImageDownloaderBackgroud();
		} else {
			mItemImageDownloaderBackground.cancelAPI();
		}
		List<ItemImage> items = new ArrayList<ItemImage>();
		items.addAll(getNextVisibleItemList());
		mItemImageDownloaderBackground.excute(items);
	}

	private void setupItemImageDownloaderBackgroud() {
		
		int wh = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		int ww = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Uses 80% of the window height, less 10 px at density 2.0, split into three rows. For
		// example, an 800 px window at density 2.0 gives 630 and rows of 210 px.
		int h = (wh / 10) * 8;
		if (metrics.density == 2.0f) {
			h = (wh / 10) * 8 - 10;
		}
		
		int hh = (h / 3);
		int[] valuse = AubgUtil.getItemImageViewWidthAndHeight(ww, wh, hh);
		//viewの幅と高さが逆なので入れ替えています。
		int w = valuse[1];
		hh = valuse[0];
		mItemImageDownloaderBackground = new ItemImageDownloaderBackground(w, hh);
	}

	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.view.ItemAnimationViewDelegate#onSuccessItemAnimationViewFirstDraw(com.lanretix.au.android.brandgarden.view.ItemAnimationView)
	 */
	public void onSuccessItemAnimationViewFirstDraw(ItemAnimationView view) {
		// After the first draw, the view's content is filled in and the following window's images
		// are fetched in advance.
		view.setContent();
		excuteDownloadImgBackground();
		this.doTrackingShaked("ModelList");
		
	}

	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.view.ItemAnimationViewDelegate#onSuccessDeleteItemAnimationView()
	 */
	public void onSuccessDeleteItemAnimationView() {
		// The old view has finished leaving, so the shake count is cleared and the next window is
		// shown.
		shuffleCount = 0;
		showAnimationView();
	}
	
	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.view.ItemAnimationViewDelegate#onItemClick(int)
	 */
	public void onItemClick(int position) {
		// Positions are relative to the window on screen. For example, position 1 in a window
		// starting at 18 opens item 19.
		int index = currentStartIndex + position;
		pushItemDetailActivity(index);
	}
	
	private void pushItemDetailActivity(int index) {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), ItemDetailActivity.class.getName());
        intent.putExtra("item_list_position", index);
        // The affiliate id depends on whether the search includes sale items.
        String affId = "sapp10002";
        if (SearchQueryUtil.isIncludeSaleFlg()) {
			affId = "sappssrch";
		}
        intent.putExtra("AFFID_KEY", getAffiliateId(affId));
        // Started for a result, so onActivityResult can suppress the re-search when detail returns
        // RESULT_CODE.
        startActivityForResult(intent, 0);
        
        this.doTrackingTapped("Model", this.getItemList().get(index).getModelCd());
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//センサの再設定
		if (mSensorManager != null) {
			// Only the first accelerometer is used; without one no listener is registered and
			// shaking does nothing. Registration is skipped while offline, because mSensorManager
			// is then null.
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0) {
				mSensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	public void onSensorChanged(SensorEvent event) {
		// Readings that arrive while the activity is finishing are ignored, so no shuffle starts
		// on a closing screen.
		if (!isFinishing() && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			decision(event.values[0], event.values[1], event.values[2]);
		}
	}
	
	/* (非 Javadoc)
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * 発動判定
	 * @param accelX
	 * @param accelY
	 * @param accelZ
	 */
	protected void decision(float accelX, float accelY, float accelZ) {

		// A reading counts as a shake when the sum of the absolute axis values is above 17. For
		// example, (10, 8, 3) gives 21 and counts, while a device at rest near (0, 9.8, 0) gives
		// 9.8 and does not.
		if ((Math.abs(accelX) + Math.abs(accelY) + Math.abs(accelZ)) > 17.0f) {

			shuffleCount++;
		}
		
		// The test is for exactly 2, so further shakes beyond that do not start another delete
		// until the count is reset.
		if (shuffleCount == 2 && mItemAnimationView != null) {
			mItemAnimationView.deleteView();
		}
	}
	
	private List<Item> getItemList() {
		if (mItemList == null) {
			mItemList = new ArrayList<Item>();
		}
		return mItemList;
	}

	
	/**
	 * 所持しているAPIをキャンセルします。
	 */
	private void cancelAPI() {
		invisibleProgressBarView();
		//ネットワーク処理キャンセル
		if (mAPI != null && mAPI.getStatus() == AsyncTask.Status.RUNNING) {
			mAPI.cancel(true);
		}
		
		if (mItemImageDownloaderBackground != null) {
			mItemImageDownloaderBackground.cancelAPI();
		}
	}
	
	/* (非 Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseActivity#showFaildAPIDialog()
	 */
	@Override
	protected void showFaildAPIDialog() {
		// No dialog is shown if the activity is already finishing.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.title_network_error))
		.setMessage(getString(R.string.msg_faild_search))
		.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The retry reuses the current mSearchStart, so the same page is requested again.
				Integer sex = getUserInfoSex();
				searchItemFromAPI(sex);
			}
		})
		.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isSearch = false;
				finish();
			}
		})
		.show();
	}

	@Override
	public void onSuccessItemAnimationViewDraw() {
		Handler handler = new Handler();
		// One second after a draw, shakes counted so far are discarded, so shaking during the
		// animation does not carry over to the next shuffle.
		Runnable purger = new Runnable() {
		    public void run() {
		        shuffleCount = 0;
		    }
		};
		
		handler.postDelayed(purger, 1000);
	}
	
	private boolean isNextSearch(int startIndex) {
		boolean bl = false;
		if (isSearch) {
			// No page is requested when the search is suppressed or all matches are already
			// loaded. Otherwise, each time the threshold is reached, the threshold moves 60
			// further and the offset moves 99 further.
			if (numFound != getItemList().size()) {
				if (startIndex >= mNextSearchCount) {
					mNextSearchCount = mNextSearchCount + 60;
					mSearchStart = mSearchStart + 99;
					bl = true;
				}
			}
		}
		
		return bl;
	}

}
