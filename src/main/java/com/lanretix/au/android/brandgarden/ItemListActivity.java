/*
 * Shows the paged results of a product search built from the shared query in SearchQueryUtil.
 * Pages load through ItemSearchAPI, and the rows gathered so far are kept in SearchResultCache so
 * a later start can rebuild the list without a request. onStart decides whether to search,
 * searchExcute picks the cache or the API, and onSuccess appends a page, updates the hit count and
 * refills the cache. Scrolling asks for further pages through onScroll and isNextSearch, which
 * move the request offset by 99 and the scroll threshold by 20 per page. The spinner and
 * navigation arrow are overlays in a FrameLayout above the inflated layout, and tapping a row
 * opens ItemDetailActivity.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.ItemSearchAPI;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.ItemListAdapter;
import com.lanretix.au.android.brandgarden.view.ItemListAdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品一覧Activity
 */
public class ItemListActivity extends BaseListViewActivity<ItemListAdapter>
	implements AbsListView.OnScrollListener, ItemSearchAPI.ItemSearchAPIDelegate, ItemListAdapterDelegate {

	/**
	 * A page must hold more rows than this before the navigation arrow is shown; the cache path
	 * and the API path both test it.
	 */
	private static final int PER_PAGE = 9;

	/**
	 * While this is false the next onStart skips the search and isNextSearch stops paging; onStart
	 * sets it back to true after reading it.
	 */
	private boolean isSearch = true;
	/**
	 * Offset sent to ItemSearchAPI; isNextSearch adds 99 per page, and searchItemFromCache rewinds
	 * it so that the next increment lands just after the cached rows.
	 */
	private int mSearchStart = 0;
	/**
	 * The first-visible row position that triggers the next page; it grows by 20 for each page.
	 */
	private int mNextSearchCount = 20;
	/**
	 * Set by searchExcute and cleared by onSuccess, searchItemFromCache or cancelAPI, so scrolling
	 * cannot start a second request while one is out.
	 */
	private boolean isSearching = false;

	/**
	 * Total hit count from the last result or from the cache; isNextSearch pages only while the
	 * list holds fewer rows than this.
	 */
	private int numFound = 0;

	private List<Item> mItemList;
	private ItemSearchAPI mAPI;

	private FrameLayout mFrame;
	private RelativeLayout mNavigationView;
	private LinearLayout mProgressBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a stored query there is nothing to search, so the user is sent to the top
		// screen.
		checkQueryObject();

		isConnected = AubgUtil.isConnected(this.getApplicationContext());

		// When offline no views are built and only the dialog is shown; isConnected also gates the
		// search in onStart.
		if(isConnected) {
			makeView();
		} else {
			showNotConnectedNetworkDialog();
		}
	}

	private void checkQueryObject(){
		Query q = SearchQueryUtil.getQuery();
		if(q == null) {
			pushTopIntent();
		}
	}

	@Override
	protected void onStop() {
		// Removes the spinner overlay so it is not left on screen when the activity comes back.
		invisibleProgressBarView();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running search so its result is not delivered to the activity after it is
		// destroyed.
		cancelAPI();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		// These run before super.onStart and before any search: a missing query or a changed sex
		// setting sends the user away, and shake mode may replace this screen with the animation
		// screen.
		checkQueryObject();
		confirmChangedUserInfo();
		setUserInfoSex();
		checkShakeMode();

		super.onStart();

		// isSearch is cleared by onActivityResult for the detail screen's result code and by the
		// failure dialog's cancel button; while it is false, a start keeps the current list.
		if(isSearch && isConnected) {
			setSaleColor();
			searchItem();
		}

		isSearch = true;
		doTrackingPageView();
	}

	@Override
	protected void reload() {
		// Clearing the cache first makes searchExcute take the API path from offset 0.
		mNextSearchCount = 20;
		mSearchStart = 0;
		SearchResultCache.clear();
		clearItemList();
		searchExcute();
	}

	@Override
	protected void confirmChangedUserInfo() {
		Integer searched = SearchResultCache.getSearchUserInfoSex();

		// Cached results belong to the sex setting they were searched with; when that differs from
		// the current setting this screen closes instead of showing those results.
		if (searched != null && searched != getUserInfoSex()){
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == ItemDetailActivity.RESULT_CODE) {
			isSearch = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// The list height is known only after the window is laid out, so the adapter receives it
		// here rather than in onCreate.
		if(hasFocus && mAdapter != null){
			mAdapter.setWindowHeight(mListView.getHeight());
		}
	}

	private void makeView() {
		//画面作成一気通貫
		mFrame = getMainFrame();
		setContentView(mFrame);
		setHeaderView();
		setFooterView();
		setListView();
	}

	private void clearItemList(){
		mNextSearchCount = 20;
		mSearchStart = 0;
		getItemList().clear();
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * 商品一覧画面のLayoutが組み込まれたViewを返す
	 * @return LinearLayoutが組み込まれたViewを返す(Input:LinaerLayout、Output:Viewという変換をする
	 */
	private FrameLayout getMainFrame() {
		// A FrameLayout wraps the inflated layout so the progress spinner and the navigation arrow
		// can be stacked above the list.
		FrameLayout frame = new FrameLayout(this);
		LinearLayout layout =
			(LinearLayout)getLayoutInflater().inflate(R.layout.item_list,null);
		frame.addView(layout);
		return frame;
	}

	/**
	 * 商品一覧画面のメインViewのセッティング
	 */
	private void setListView() {
		// The footer view is attached before the adapter is set.
		getListView().addFooterView(getFooterView());
		getListView().setScrollingCacheEnabled(false);
		getListView().setAdapter(getAdapter());
		// Scroll callbacks go to onScroll, which drives paging.
		getListView().setOnScrollListener(this);
	}

	@Override
	protected void setHeaderView() {
		View headerView = findViewById(R.id.item_list_header);
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		headerView.setLayoutParams(p);

		ImageView btnTop = (ImageView)findViewById(R.id.item_list_btn_top);

		btnTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushTopIntent();
				doTrackingTapped("TopButton");
			}
		});
	}

	/**
	 * カラー変更
	 */
	private void setSaleColor() {
		// Only sale searches recolour the header and footer; otherwise the layout's own colours
		// stay.
		if(SearchQueryUtil.isIncludeSaleFlg()) {
			View header = findViewById(R.id.item_list_header);
			View footer = findViewById(R.id.item_list_footer);

			header.setBackgroundResource(R.color.red);
			footer.setBackgroundResource(R.color.red);
		}
	}

	private void checkShakeMode(){
		Integer shake = getShakeMode();
		// With shake mode on, the list is replaced by the animation screen.
		if(shake == UserInfo.SHAKE_FLG_ON){
			pushAnimationActivity();
		}
	}

	private void pushAnimationActivity() {
		// The switch happens only while no search request is running; otherwise this screen stays.
		if(mAPI == null || mAPI.getStatus() != AsyncTask.Status.RUNNING) {
			startAnimationActivity();
			thisActivityFinish();
		}
	}

	private void startAnimationActivity(){
		Intent intent = new Intent();
		intent.setClassName(this.getApplicationContext(),ItemAnimationActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void thisActivityFinish() {
		finish();
		// No transition is played as this screen closes.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void setFooterView() {
		View footerView = findViewById(R.id.item_list_footer);
		LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
		footerView.setLayoutParams(p);

		ImageView advencedSearchBtn = (ImageView)findViewById(R.id.item_list_btn_advenced_search);

		advencedSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				pushAdvancedSearch();
				doTrackingTapped("SearchButton");
			}
		});

		ImageView btnMySearch = (ImageView)findViewById(R.id.item_list_btn_mysearch);

		btnMySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQueryDialog();
				doTrackingTapped("MySearchButton");
			}
		});
	}

	/**
	 * ナビゲーション用の矢印レイアウトを表示し、3秒後に非表示にする。
	 */
	private void setNavigationView(){
		// Each call adds a new overlay to the frame; the handler hides only the arrow after 3000
		// ms and leaves its empty container in place.
		mNavigationView = new RelativeLayout(this);
			final View arrowView = getLayoutInflater().inflate(R.layout.item_list_arrow_view,null);

			RelativeLayout.LayoutParams p = getNavigationViewParams();

			arrowView.setLayoutParams(p);

			TextView textView = (TextView)arrowView.findViewById(R.id.item_list_arrow_text);
			textView.setText(getString(R.string.item_list_arrow));
			textView.setGravity(Gravity.CENTER);

			mNavigationView.addView(arrowView);
			mFrame.addView(mNavigationView);

			Handler purgeHandler = new Handler();
			Runnable purger = new Runnable(){

				public void run() {
					arrowView.setVisibility(View.GONE);
				}
			};

			purgeHandler.postDelayed(purger, 3000);
	}

	/**
	 * プログレスバーを表示する
	 */
	private void visibleProgressBarView(){
		// The null check stops repeated calls from stacking spinners; invisibleProgressBarView
		// nulls the field so the next call builds a fresh one.
		if(mProgressBarView == null){
			mProgressBarView = new LinearLayout(this);
			ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
			mProgressBarView.setGravity(Gravity.CENTER);
			mProgressBarView.addView(bar);
			mFrame.addView(mProgressBarView);
		}
	}

	/**
	 * プログレスバーを非表示にする
	 * ここに落ちる時はmFrame == nullでは無いはずだが、一応ヌルチェックをかける。
	 * こいつを殺す場合はmProgressBarView = nullにする
	 */
	private void invisibleProgressBarView(){
		if(mFrame != null && mProgressBarView != null){
			mFrame.removeView(mProgressBarView);
			mProgressBarView = null;
		}
	}

	/**
	 * ナビゲーションViewのレイアウトパラメーター
	 * @return レイアウトパラメーター
	 */
	private RelativeLayout.LayoutParams getNavigationViewParams() {
		// The bottom margin is the footer height plus 20, so with a 100 px footer the arrow sits
		// 120 px above the bottom edge, clear of the footer.
		int h = getFooterHeight();
		RelativeLayout.LayoutParams p =
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(0, 0, 0, h+20);
		return p;
	}


	@Override
	protected ListView getListView() {
		if(mListView == null) {
			mListView = (ListView)findViewById(R.id.item_list_view);
		}

		// The touch listener is set on every call, so any path that fetches the list view installs
		// flick tracking.
		mListView.setOnTouchListener(mListOnFlickedListener);

		return mListView;
	}

	/**
	 * リストにOnTouchListenerとしてセットし、FlickedTrackingを実装する
	 */

	private View.OnTouchListener mListOnFlickedListener = new View.OnTouchListener() {
		private float touchY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				touchY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				// A vertical move of more than 100 px in either direction counts as a flick; for
				// example, down at y=300 and up at y=180 qualifies.
				if (touchY < event.getY() - 100) {
					doTrackingFlicked("ModelList");
				}
				if (touchY > event.getY() + 100) {
					doTrackingFlicked("ModelList");
				}
				break;
			}
		// Returning false leaves the event to the list, so scrolling and row taps still work.
		return false;
		}
	};

	/**
	 * 一覧に表示するListAdapterを返却する
	 */
	@Override
	protected ItemListAdapter getAdapter() {
		if(mAdapter == null) {
			int w = getWindow().getWindowManager().getDefaultDisplay().getWidth();

			int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
			// Rows are sized against 80% of the display height, so a 1920 px display gives 1536.
			int hp = h * 8 / 10;
			// This activity is passed both as the context and as the delegate, so row taps come
			// back through onClick.
			mAdapter =
					new ItemListAdapter(getItemList(), this, w, hp, this);
		}
		return mAdapter;
	}

	/**
	 * リストに表示するListのgetterメソッド
	 */
	private List<Item> getItemList(){
		if(mItemList == null) {
			mItemList = new ArrayList<Item>();
		}

		return mItemList;
	}

	/**
	 * 今動いているデバイスの画面のdensityを取得する
	 * @return ディスプレイのdensity
	 */
	private float getDensity(){
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
	}

	private void searchItem() {
		// Titles are refreshed from the current query before the list is emptied and searched
		// again.
		setSearchWord(R.id.item_list_title);

		setSortWord(R.id.item_list_order);

		clearItemList();

		searchExcute();
	}

	private void searchExcute() {
		// A search still running from before would deliver its page into the new list as well.
		cancelAPI();
		isSearching = true;
		visibleFooter();

		Integer sex = getUserInfoSex();
		// A positive cached hit count means an earlier search left rows in the cache, so they are
		// shown without a request.
		if(SearchResultCache.getNumFound() > 0 ) {
			searchItemFromCache();
		} else {
			searchItemFromAPI(sex);
		}
	}

	private void searchItemFromCache() {
		List<Item> items = SearchResultCache.getResult();

		getItemList().addAll(items);
		setSearchCount(R.id.item_list_count, SearchResultCache.getNumFound());

		// The arrow appears once the whole list holds more than PER_PAGE rows.
		if (ItemListActivity.PER_PAGE < getItemList().size()) {
			setNavigationView();
		}
		adapterNotifyDataSetChanged();

		numFound = SearchResultCache.getNumFound();
		// With 198 cached rows the offset becomes 99 and the threshold 40; isNextSearch then adds
		// 99 and 20, so the next request starts at row 198 once the first visible row reaches 40.
		mSearchStart = items.size() - 99;	// 100件前のsearchStartにする
		int page = items.size() / 99;		// しかも次の引っ張りも大きく遠くなるようにする
		mNextSearchCount =  page * 20;

		isSearching = false;

		invisibleFooter();
	}

	private void searchItemFromAPI(Integer sex) {
		// The full-screen spinner is only for the first page; later pages use the footer, which
		// onScroll shows.
		if(getItemList().size() ==  0) {
			visibleProgressBarView();
			invisibleFooter();
		}

		// A new task is built for each request because an AsyncTask runs only once; the thread
		// pool executor lets it run beside other tasks.
		mAPI = new ItemSearchAPI(this);
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { String.valueOf(mSearchStart)});
	}

	@Override
	public void onSuccess(ResultItem result) {
		isSearching = false;
		// An empty list means this was the first page, so the spinner is removed; later pages only
		// hide the footer.
		if(getItemList().size() ==  0) {
			invisibleProgressBarView(); //<-- 初回の検索の場合にこっちになる
		} else {
			invisibleFooter(); //<-- こっちはさらに引っ張った時にAPIコールした場合
		}
		numFound = result.getNumFound();

		// No hits opens the not-found dialog and leaves the list and the cache untouched.
		if(numFound == 0) {
			showNotFoundItemIDialog();
		} else {
			getItemList().addAll(result.getItems());
			adapterNotifyDataSetChanged();

			setSearchCount(R.id.item_list_count, result.getNumFound());

			// Here the arrow test uses this page's size rather than the whole list.
			if (ItemListActivity.PER_PAGE < result.getItems().size()) {
				setNavigationView();
			}
			// The whole list is cached together with the hit count and the sex setting, for
			// searchItemFromCache and confirmChangedUserInfo on a later start.
			SearchResultCache.setResult(getItemList());
			SearchResultCache.setNumFound(result.getNumFound());
			SearchResultCache.setSearchUserInfoSex(getUserInfoSex());
		}
	}

	@Override
	public void onFaild() {
		// The spinner is hidden only when the first page failed.
		if(getItemList().size() ==  0) {
			invisibleProgressBarView();
		}
		showFaildAPIDialog();
	}

	private void adapterNotifyDataSetChanged() {
		getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void showFaildAPIDialog() {
		// No dialog is built once the activity is finishing.
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_network_error))
				.setMessage(getString(R.string.msg_faild_search))
				.setPositiveButton(getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Integer sex = getUserInfoSex();
							// Retry reuses the current mSearchStart, so the failed page is asked
							// for again.
							searchItemFromAPI(sex);
						}
					}
				)
				.setNegativeButton(getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing isSearch stops paging before the screen closes.
							isSearch = false;
							invisibleFooter();
							finish();
						}
					}
				)
			.show();
		}
	}

	private void pushItemDetailActivity(int poisition) {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(),ItemDetailActivity.class.getName());
		intent.putExtra("item_list_position", poisition);

		// The affiliate id depends on whether the query is a sale search; getAffiliateId turns it
		// into the extra that is passed on.
		String affId = "sapp10002";

		if(SearchQueryUtil.isIncludeSaleFlg()) {
			affId = "sappssrch";
		}

		intent.putExtra("AFFID_KEY", getAffiliateId(affId));
		// Started for a result so that onActivityResult can see the detail screen's result code.
		startActivityForResult(intent,0);

		doTrackingTapped("Model", getItemList().get(poisition).getModelCd());
	}

	@Override
	public void onClick(int currentPosition) {
		pushItemDetailActivity(currentPosition);
	}

	private void cancelAPI() {
		invisibleProgressBarView();
		// Only a running task is cancelled; isSearching is cleared so paging can start again, and
		// the adapter's own requests are cancelled as well.
		if(mAPI != null && mAPI.getStatus() == AsyncTask.Status.RUNNING) {
			isSearching = false;
			mAPI.cancel(true);
			getAdapter().cancelAPI();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// This reduces to firstVisibleItem: with 50 rows and row 12 at the top it gives 50 - 38 =
		// 12.
		int currentVisibleItemPosition =
				totalItemCount - (totalItemCount - firstVisibleItem);

		// isNextSearch moves the offset and threshold on before this method compares the list size
		// with the cached hit count.
		if(isNextSearch(currentVisibleItemPosition)) {
			// No request is made when the list already holds every cached hit.
			if(getItemList().size() != SearchResultCache.getNumFound()) {
				Integer sex = getUserInfoSex();
				visibleFooter();
				searchItemFromAPI(sex);
			}
		}
	}

	/**
	 * さらに引っ張って呼び出すかチェックする
	 * @return true 引っ張る false 引っ張んない
	 */
	private boolean isNextSearch(int currentVisibleItemPosition) {

		boolean isNext = false;

		// All four must hold: paging is allowed, there are hits beyond the list, no request is
		// out, and the top row is at or past the threshold.
		if( isSearch && numFound > getItemList().size() &&
			!isSearching && currentVisibleItemPosition >= mNextSearchCount)	{
			isNext = true;
			// From a fresh search, threshold 20 and offset 0 become 40 and 99 when row 20 reaches
			// the top, so the request asks for rows from 99.
			mNextSearchCount = mNextSearchCount + 20;
			mSearchStart += 99;
		}

		return isNext;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a restore the shared query may be gone, and then the user goes back to the top
		// screen.
		Query q = SearchQueryUtil.getQuery();

		if(q == null) {
			pushTopIntent();
		}
	}
}
