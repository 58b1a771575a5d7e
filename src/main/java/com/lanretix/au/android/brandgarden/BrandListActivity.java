/*
 * Shows the user's brands for their sex from a local database, refreshing them first through
 * BrandAPI when TaskScheduler says an update is due, with a tappable A–Z index down the right
 * edge. onStart chooses the source: on API success the load is recorded in the scheduler and the
 * list is reread from the database, and on failure any stored list is shown with a warning dialog.
 * notifyDataSetChangedByDB refills the shared mBrandList in place, has the adapter rebuild its
 * letter sections, and then rebuilds the index column from those sections. A touch or drag on the
 * column is turned into a section, which shows the letter in a floating window, tints it red and
 * scrolls the list; handler timers later hide the letter and restore the colour. A sort dialog
 * switches between dictionary and item-count order, and the index column and scrollbar are toggled
 * to match.
 */
package com.lanretix.au.android.brandgarden;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.BrandAPI;
import com.lanretix.au.android.brandgarden.api.image.BrandImageDownloader;
import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BrandListActivity
 *  ブランド一覧画面のActivity
 */
public class BrandListActivity extends BaseListViewActivity<BrandListActivity.BrandListAdapter> implements BrandAPI.BrandAPIDelegate {

	// インデックス用View
	private RelativeLayout mIndexerLayout;
	private LinearLayout mIndexerView;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	/**
	 * Measured pixel height of the index column, zero until measured; it is set in
	 * onWindowFocusChanged and, if still zero, in displayListItem.
	 */
	private int sideIndexHeight = 0;
	/**
	 * Last touch point inside the index column; onScroll shifts these by each scroll delta so a
	 * drag keeps tracking the finger.
	 */
	private float sideIndexX;
	private float sideIndexY;
	private FrameLayout mFrame;
	private GestureDetector mGestureDetector;
	/**
	 * A single instance is kept so removeCallbacks can cancel the pending hide before a new one is
	 * posted.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * Whether the floating letter is currently visible, so showIndexerDialog only changes
	 * visibility on the first letter of a burst.
	 */
	private boolean mShowing;
	protected BrandListAdapter mAdapter;
	protected BrandImageDownloader mDownloader;
	/**
	 * The adapter's backing list; it is always cleared and refilled rather than replaced, so the
	 * adapter keeps reading the same object.
	 */
	protected List<Brand> mBrandList;
	protected Handler mHandler = new Handler();
	/**
	 * FIFO of highlighted index positions: each highlight adds one entry and each delayed
	 * putBackColor run removes the oldest, so rapid drags restore colours in the order they were
	 * set.
	 */
	private LinkedList<Integer> mIndexerPostionList = new LinkedList<Integer>();
	protected BrandAPI mAPI;
	/**
	 * Delays in milliseconds for hiding the letter popup (400) and restoring the letter colour
	 * (800).
	 */
	private final int STAND_METHOD_REMOVE_WINDOW = 400;
	private final int STAND_METHOD_PUT_BACK = 800;

	// ソートの種類
	protected final int SORT_DICTIONARY = 0;
	protected final int SORT_ITEM_COUNT = 1;
	/**
	 * Also passed to the sort dialog as the checked item, so the constants must match the order of
	 * its two entries.
	 */
	protected int mSortType = SORT_DICTIONARY;

	/**
	 * Matches a single upper-case ASCII letter; names are upper-cased first, so initials such as
	 * digits or symbols never get an index entry.
	 */
	private final String INDEXER_PATTERN = "^[A-Z]";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		makeView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Cancelling first stops a stopped screen from getting API callbacks; the popup is removed
		// from the WindowManager here and added back in onRestart.
		cancelAPI();
		removeIndexerDialog();
		super.onStop();
	}

	/**
	 * 画面の表示時に呼び出される
	 *  ユーザーの性別を設定し、ブランド一覧を取得する
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Sex must be settled before searchExcute because the schedule check, the API call and the
		// database queries are all keyed by it.
		checkUserInfoSex();
		setUserInfoSex();
		// Runs on every start, so returning to the screen either rereads the stored list or
		// refreshes it if the schedule says it is due.
		searchExcute();
		doTrackingPageView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Balances the removeIndexerDialog in onStop; on first creation the popup is added instead
		// by the runnable posted in setIndexerView.
		addIndexerDialogView();
	}

	/**
	 * APIスレッドのキャンセルを行う
	 */
	protected void cancelAPI(){
		if(mAPI != null){
			// mAPI is cleared so a result still arriving from this task fails the null check in
			// onSuccess and is ignored.
			mAPI.cancel(true);
			mAPI = null;
		}
	}

	/**
	 * Viewの作成を行う
	 */
	protected void makeView(){
		// The window manager, downloader and gesture detector must exist before the views that use
		// them, and setContentView must run before the header, footer and list are looked up by
		// id.
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mDownloader = new BrandImageDownloader(this);
		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
		mFrame = getMainFrame();
		setContentView(mFrame);
		setHeaderView();
		setFooterView();
		setListView();
		// Runs last because the index layout's margins are computed from the header and footer
		// heights.
		setIndexerView();
	}

	/**
	 * 画面右にインデックスと表示用ダイアログを設定する
	 */
	private void setIndexerView(){

		RelativeLayout indexerViewLayout = getIndexView();

		// 選択したインデックスを表示するダイアログを作成
		mDialogText = (TextView) getLayoutInflater().inflate(R.layout.brand_list_index_dialog, null);
		mDialogText.setVisibility(View.INVISIBLE);

		// インデックス用のWindowを表示し、Viewを出す
		mHandler.post(new Runnable() {
			public void run() {
				addIndexerDialogView();
				mFrame.addView(indexerViewLayout);
			}
		});
	}

	/**
	 * インデックス用のWindowを表示する
	 */
	private void addIndexerDialogView() {
		// Not focusable and not touchable, so the popup never takes input and touches reach the
		// views beneath it; TRANSLUCENT allows transparent pixels.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
	}

	/**
	 * インデックス用Layoutの作成を行う
	 * @return 作成したLayoutクラス
	 */
	private RelativeLayout getIndexView() {

		mIndexerView = new LinearLayout(getApplicationContext());
		// Hidden until addIndexerInfo has filled in the letters.
		mIndexerView.setVisibility(View.INVISIBLE);
		mIndexerView.setOrientation(LinearLayout.VERTICAL);
		mIndexerView.setGravity(Gravity.CENTER_HORIZONTAL);
		mIndexerView.setLayoutParams(getIndexerLayoutParams());
		mIndexerView.setBackgroundColor(Color.GRAY);
		// This background resource replaces the grey colour set on the line above.
		mIndexerView.setBackgroundResource(R.drawable.corners);

		mIndexerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The gesture detector sees the event first; when it reports the event unhandled,
				// the raw coordinates become the new index position and the list jumps there.
				// Returning true keeps this view receiving the rest of the gesture.
				if (!onTouchEvent(event)) {
					sideIndexX = event.getX();
					sideIndexY = event.getY();
					displayListItem();
				}
				return true;
			}
		});

		mIndexerLayout = new RelativeLayout(getApplicationContext());
		mIndexerLayout.addView(mIndexerView);

		return mIndexerLayout;
	}

	/**
	 * インデックス情報を追加する
	 */
	private void addIndexerInfo(){
		// Relies on the adapter's sections already being rebuilt; notifyDataSetChangedByDB calls
		// notifyDataSetChanged before this.
		String[] indexer = getAdapter().getSections();
		float height_of_listview =  getListView().getHeight();
		final float height_of_indexer;
		// Before layout the list height is 0, so the column height is estimated from the display
		// height minus the header and footer.
		if(height_of_listview > 0.0f){
			height_of_indexer = height_of_listview - getResources().getDimension(R.dimen.dip_35);
		}else{
			height_of_indexer = AubgUtil.getDisplayHeightWithPadding(0)
					- getHeaderHeight() - getFooterHeight()
					- getResources().getDimension(R.dimen.dip_35);
		}
		float magin = getResources().getDimension(R.dimen.dip_5);
		// Font size is the height left after one margin per letter, divided by the letter count;
		// each row gets the full share. For example, 520 px with 26 letters and a 5 px margin
		// gives a 15 px font ((520−130)/26) in 20 px rows. With no sections, both float divisions
		// are by zero and the loop adds nothing.
		final float height_of_indexer_text_per_each = (height_of_indexer-(indexer.length*magin))/indexer.length;
		final float height_of_indexer_per_each = ((height_of_indexer)/indexer.length);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		params.height = (int) height_of_indexer_per_each;
		// The old letters are cleared so child i always matches section i, which
		// setIndexTextViewColor and putBackColor depend on.
		mIndexerView.removeAllViews();
		for(int i=0;i<indexer.length;i++){
			TextView textView = new TextView(getApplicationContext());
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height_of_indexer_text_per_each);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER);
			textView.setText(indexer[i]);
			mIndexerView.addView(textView);
		}
		mIndexerView.setVisibility(View.VISIBLE);
	}

	/**
	 * インデックス用のLayoutParamsを取得する
	 * @return LayoutParams
	 */
	private RelativeLayout.LayoutParams getIndexerLayoutParams(){
        // The width is fixed from a dimension resource and the column is pinned to the right edge.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
        		(int) getResources().getDimension(R.dimen.dip_15),
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The top margin is the header height plus 3 px and the bottom margin is the footer
        // height, which keeps the column between the two bars.
        rp.setMargins(0, getHeaderHeight()+3, 0, getFooterHeight());
        return rp;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first point at which the index column has a real measured height for
		// displayListItem's division.
		sideIndexHeight = mIndexerView.getHeight();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Also called directly from the index column's touch listener, so both activity touches
		// and index touches go through one detector.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * インデックス情報を表示する
	 */
	public void displayListItem() {

		String[] indexser = getAdapter().getSections();

		if(sideIndexHeight==0){
			sideIndexHeight = mIndexerView.getHeight();
		}
		// Maps y to a section by equal slices. For example, 520 px and 26 sections gives 20 px
		// each; y=95 gives 4.75, which floors to section 4.
		double pixelPerIndexItem = (double) sideIndexHeight / indexser.length;
		float p = (float) (sideIndexY / pixelPerIndexItem);
		int itemPosition = (int) Math.floor(p);
		// Drags above or below the column produce out-of-range positions, which are ignored.
		if(indexser.length > itemPosition && itemPosition >=0){

			// 選択した右側のIndex情報を表示する
			showIndexerDialog(itemPosition);

			// 右側の選択した文字の色を変える
			setIndexTextViewColor(itemPosition);

			// 選択したIndexerの文字を先頭とするブランドに移動する
			setItemListSelection(itemPosition);
		}
	}

	/**
	 * 右側の選択した文字の色を変える
	 * @param position
	 */
	private void setIndexTextViewColor(int position){
		((TextView)mIndexerView.getChildAt(position)).setTextColor(Color.RED);
		// Each highlight queues its position and schedules its own colour restore 800 ms later.
		addIndexerViewIndex(position);
		mHandler.postDelayed(putBackColor, STAND_METHOD_PUT_BACK); // 戻す
	}

	/**
	 * IndexerViewのView情報を取り出す
	 * @return ポジション
	 */
	private Integer pollndexerViewIndex() {
		synchronized (mIndexerPostionList) {
			// Returns null when the queue is empty, which putBackColor checks for.
			return mIndexerPostionList.poll();
		}
	}

	/**
	 * IndexerViewのView情報を追加する
	 * @param index ポジション
	 */
	private void addIndexerViewIndex(Integer index) {
		synchronized (mIndexerPostionList) {
			mIndexerPostionList.add(index);
		}
	}

	/**
	 * Listの表示位置を変える
	 * @param itemPosition
	 */
	protected void setItemListSelection(int itemPosition){
		// Converts the section to the list position of the first brand with that initial.
		int realIndex = getAdapter().getPositionForSection(itemPosition);
		getListView().setSelection(realIndex);
	}

	/**
	 * 選択した右側のIndex情報を表示する
	 */
	private void showIndexerDialog(int indexserPosition){
		String[] sections = getAdapter().getSections();

		if(!mShowing){
			mDialogText.setVisibility(View.VISIBLE);
			mShowing = true;
		}
		mDialogText.setText(sections[indexserPosition]);
		// Removing before posting restarts the 400 ms countdown, so the letter hides 400 ms after
		// the last movement.
		mHandler.removeCallbacks(mRemoveWindow);
		mHandler.postDelayed(mRemoveWindow, STAND_METHOD_REMOVE_WINDOW);
	}

	/**
	 * Viewを削除する
	 */
	private void removeIndexerDialog(){
		// Detaches the popup window entirely; mShowing is reset so the next showIndexerDialog
		// makes it visible again.
		if(mWindowManager!=null && mDialogText!=null){
			mDialogText.setVisibility(View.GONE);
			mWindowManager.removeView(mDialogText);
		}
		mShowing = false;
	}

	/**
	 * Window(Dialog)を非表示にする
	 */
	private void removeWindow() {
		// Only hides the popup; the window stays attached, unlike removeIndexerDialog.
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 画面全体のFrameLayoutを作成する
	 * @return FrameLayout
	 */
	private FrameLayout getMainFrame(){

		int id = getLayoutId();

		FrameLayout frame = new FrameLayout(this);
		// The root of getLayoutId's layout must be a LinearLayout for this cast. It is wrapped in
		// a FrameLayout so the index overlay can sit on top of it.
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(id,null);
		frame.addView(layout);

		return frame;
	}

	protected int getLayoutId(){
		return R.layout.brand_list;
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#setHeaderView()
	 */
	@Override
	protected void setHeaderView(){
		View headerView = findViewById(R.id.brand_list_header);
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		headerView.setLayoutParams(p);

		// ソートの種類によりタイトルを変更する
		setSortInfo();

		final ImageView btnTop = (ImageView) findViewById(R.id.brand_btn_top);
		// The top button is optional in the layout; the footer buttons below are not null-checked,
		// so the layout must contain them.
		if(btnTop!=null){
			btnTop.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					pushTopIntent();
					doTrackingTapped("TopButton");
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#setFooterView()
	 */
	@Override
	protected void setFooterView(){
		View footerView = findViewById(R.id.brand_list_footer);
		LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
		footerView.setLayoutParams(p);

		final ImageView btnAdvancedSearch = (ImageView) footerView.findViewById(R.id.brand_btn_advanced_search);
		btnAdvancedSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pushAdvancedSearch();
				doTrackingTapped("SearchButton");
			}
		});

		final ImageView btnMySearch = (ImageView) footerView.findViewById(R.id.brand_btn_mysearch);
		btnMySearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pushMySearchIntent();
				doTrackingTapped("MySearchButton");
			}
		});

		final ImageView btnSort = (ImageView) footerView.findViewById(R.id.brand_btn_sort);
		btnSort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSortDialog();
				doTrackingTapped("SortButton");
			}
		});
	}

	/**
	 * ListViewの設定を行う
	 */
	protected void setListView(){
		visibleFooter();
		// Dictionary order hides the scrollbar, and any other order shows it.
		boolean scrollbarStatus = isVerticalScrollBarEnabled();
		getListView().setVerticalScrollBarEnabled(scrollbarStatus);
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mItemListClickeListener);
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#getListView()
	 */
	@Override
	protected ListView getListView(){
		if(mListView==null){
			mListView = (ListView)findViewById(R.id.brand_list_view);
		}
		return mListView;
	}

	/**
	 * ブランド一覧を取得する
	 * @return ブランド一覧List
	 */
	protected List<Brand> getBrandList(){
		if(mBrandList==null){
			mBrandList= new ArrayList<Brand>();
		}
		return mBrandList;
	}

	/**
	 * 更新が必要ならAPIから、不要ならキャッシュからブランド一覧を取得する
	 */
	private void searchExcute(){
		isConnected = AubgUtil.isConnected(getApplicationContext());
		// If a refresh is due, offline goes to the failure path (stored list or error dialog) and
		// online goes to the API; otherwise the stored list is read directly.
		if(isUpdateForBrand()){
			if(!isConnected){
				onFaild(null);
			}else{
				startOnAPI();
			}
		}else{
			startOnCache();
		}
	}

	/**
	 * ブランドを更新すべきかをチェックする
	 * @return
	 */
	protected boolean isUpdateForBrand(){
		Integer sex = getUserInfoSex();
		// The decision is delegated to TaskScheduler for the current sex.
		return TaskScheduler.isUpdateForBrand(this,sex);
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#reload()
	 */
	@Override
	protected void reload() {
		// Unlike searchExcute, a reload ignores the schedule and always calls the API when
		// connected.
		isConnected = AubgUtil.isConnected(getApplicationContext());
		if(!isConnected){
			onFaild(null);
		}else{
			startOnAPI();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#startOnCache()
	 */
	@Override
	protected void startOnCache(){
		visibleFooter();
		notifyDataSetChangedByDB();
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#startOnAPI()
	 */
	@SuppressLint("NewApi")
	@Override
	protected void startOnAPI(){
		cancelAPI();
		initialListView();
		Integer sex =getUserInfoSex();
		mAPI = new BrandAPI(this,this);
		// Runs on the thread pool executor rather than the default serial one, with the sex passed
		// as a string; NewApi is suppressed for this call.
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sex.toString());
	}

	/**
	 * ブランドListの初期化
	 */
	protected void initialListView(){
		getBrandList().clear();
		visibleFooter();
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.api.BrandAPI.BrandAPIDelegate#onSuccess()
	 */
	@Override
	public void onSuccess(BrandAPI api) {
		Integer sex = getUserInfoSex();
		// Drops results when the task was cancelled through cancelAPI (mAPI is null) or has not
		// started.
		if(mAPI==null || mAPI.getStatus()==AsyncTask.Status.PENDING){
			return;
		}
		// Records the load under "brand" and the sex, the same keys that isCache checks.
		updateTaskScheduler("brand",sex.toString());
		notifyDataSetChangedByDB();
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.api.BrandAPI.BrandAPIDelegate#onFaild()
	 */
	@Override
	public void onFaild(BrandAPI api) {
		// With a stored list, it is shown and the user is told it may be stale; without one, only
		// the error dialog appears.
		if(isCache()){
			startOnCache();
			showFaildDialogHoldCache();
		}else{
			showFaildDialogNotHoldCache();
		}
	}

	/**
	 * ブランドのキャッシュが残っているかを確認する
	 * @return <code>true</code>キャッシュが残っている<code>false</code>キャッシュが残っていない
	 */
	protected boolean isCache(){
		Integer sex = getUserInfoSex();
		TaskSchedulerDao dao = new TaskSchedulerDao(this);
		// True when the scheduler has a record under "brand" for this sex, which onSuccess writes.
		return dao.isBefore("brand",sex.toString());
	}

	/**
	 * DBより、一覧の再読み込みを行う
	 */
	protected void notifyDataSetChangedByDB(){
		List<Brand> brands = getBrandListByDB();
		// The result is null only if mSortType is neither constant. The list is filled and the
		// adapter rebuilds its sections before addIndexerInfo reads them.
		if(brands!=null){
			getBrandList().clear();
			getBrandList().addAll(brands);
			getAdapter().notifyDataSetChanged();
			invisibleFooter();
			addIndexerInfo();
		}
	}

	/**
	 * DBよりBrand情報を取得する
	 * @return ブランドList
	 */
	protected List<Brand> getBrandListByDB(){
		BrandDao dao = new BrandDao(this);
		List<Brand> brands =null;
		Integer sex = getUserInfoSex();
		// The sort type picks the query; both return brands for the current sex only.
		if(mSortType == SORT_DICTIONARY){
			brands = dao.findBySexOrderDictionary(sex.toString());
		}else if(mSortType == SORT_ITEM_COUNT){
			brands = dao.findBySexOrderCount(sex.toString());
		}
		return brands;
	}

	/* (non-Javadoc)
	 * @see com.lanretix.au.android.brandgarden.BaseListViewActivity#getAdapter()
	 */
	@Override
	protected BrandListAdapter getAdapter(){
		if(mAdapter==null){
			mAdapter = new BrandListAdapter();
		}
		return mAdapter;
	}

	protected class BrandListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

		/**
		 * Maps each initial letter to the list position of its first brand.
		 */
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		/**
		 * ブランドのAdapterに追加されている情報を元にインデックサーを作成する
		 */
		@SuppressLint("DefaultLocale")
		private void createIndexer(){
			// Scans the list in display order and records the first position for each letter. For
			// example, "adidas, Apple, Bose" gives A→0 and B→2. Brand names must be non-empty for
			// the substring call.
			Pattern pattern = Pattern.compile(INDEXER_PATTERN);
			alphaIndexer= new HashMap<String, Integer>();
			int size = getCount();

			for(int i=0;i<size;i++) {
				Brand b = getItem(i);
				String ch = b.getBrandName().substring(0,1);
				ch = ch.toUpperCase();
				Matcher m = pattern.matcher(ch);
				if(m.find()){
					// Only the first occurrence is kept, so the index jumps to the top of each
					// letter's run.
					if(!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, i);
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sorted so the index reads A to Z whatever the list order.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return getBrandList().size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Brand getItem(int position) {
			return getBrandList().get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.brand_list_row, null);
			}

			Brand brand = getBrandList().get(position);
			TextView textView = (TextView) convertView.findViewById(R.id.brand_name);
			textView.setText(brand.getBrandName());
			ImageView imageView = (ImageView) convertView.findViewById(R.id.brand_img);
			String brandCd = brand.getBrandCd().toString();
			TextView count = (TextView) convertView.findViewById(R.id.brand_count);
			// The count is shown in brackets only in item-count order.
			if(mSortType == SORT_DICTIONARY){
				count.setVisibility(View.GONE);
			}else if(mSortType == SORT_ITEM_COUNT ){
				count.setVisibility(View.VISIBLE);
				count.setText("("+brand.getCount()+")");
			}
			// The downloader fills this row's image view using the brand code.
			mDownloader.download(brandCd, imageView);
			return convertView;
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#notifyDataSetChanged()
		 */
		@Override
		public void notifyDataSetChanged() {
			// Observers are notified first, and then the sections are rebuilt from the refilled
			// list.
			super.notifyDataSetChanged();
			createIndexer(); // インデックスの更新
		}

		/* (non-Javadoc)
		 * @see android.widget.Filterable#getFilter()
		 */
		@Override
		public Filter getFilter() {
			return null;
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSections()
		 */
		@Override
		public String[] getSections() {
			return sections;
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getPositionForSection(int)
		 */
		@Override
		public int getPositionForSection(int section) {
			// The section number must be within the sections array, and its letter is always a key
			// in alphaIndexer.
			return alphaIndexer.get(getSections()[section]);
		}

		/* (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSectionForPosition(int)
		 */
		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}
	}

	/**
	 * ブランド一覧画面よりブランドの商品一覧画面への移動Intent
	 */
	protected AdapterView.OnItemClickListener mItemListClickeListener = new AdapterView.OnItemClickListener() {
		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions past the end of the brand list are ignored.
			if(position<getBrandList().size()){
				clearSearchResult();// 検索結果をクリアする
				SearchResultCache.clear();
				Intent intent = getItemListIntent(position);
				startActivity(intent);
				Brand brand = getBrandList().get(position);
				doTrackingTapped("BrandList", brand.getBrandCd().toString());
			}
		}
	};

	/**
	 * 選択したブランドの商品一覧画面のIntent
	 * @param position
	 * @return
	 */
	protected Intent getItemListIntent(int position){
		// Resets the search query to just this brand; the target activity class comes from
		// getTargetActivityByShakeMode.
		SearchQueryUtil.clearAll();
		Brand brand = getBrandList().get(position);
		SearchQueryUtil.addBrand(brand);
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), getTargetActivityByShakeMode());
		return intent;
	}

	/**
	 * サイドインデクスのランダムアクセスを行うリスナー
	 */
	private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The scroll distance is the previous position minus the current one, so subtracting
			// it moves the stored point with the finger.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			// Negative coordinates, from dragging off the column's top or left, are ignored.
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Runnable interface 右の文字を色を戻すためのインターフェース
	 */
	Runnable putBackColor = new Runnable(){
		public void run() {
			Integer index = pollndexerViewIndex();
			// Restores the colour only while the number of letters still equals the sections
			// count, so a stale position is not used after the index has changed size.
			if(index !=null && getAdapter().getSections().length == mIndexerView.getChildCount()){
				((TextView)mIndexerView.getChildAt(index)).setTextColor(Color.BLACK);
			}
		}
	};

	/**
	 * Runnable interface Windowを非表示にするためのインターフェース
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	/**
	 * ブランドのソート方法を選択するDialog
	 */
	private void showSortDialog(){
		String[] array ={getString(R.string.brand_list_dialog_dictionary),getString(R.string.brand_list_dialog_count)};
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle( getString(R.string.brand_list_dialog_sort) );
		// Choosing an entry dismisses the dialog and applies that sort.
		builder.setSingleChoiceItems( array , mSortType , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				changeSort(which);
			}
		});
		// The positive button is labelled cancel and only closes the dialog.
		builder.setPositiveButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * ブランドのソート処理を行う
	 * @param sortType
	 */
	private void changeSort(int sortType){
		// Choosing the current sort does nothing. Otherwise renewalListView updates the title,
		// toggles the index and scrollbar, and reloads in the new order.
		if(mSortType!=sortType){
			mSortType = sortType;
			renewalListView();
		}
	}

	/**
	 * ブランド一覧画面の更新を行う
	 */
	private void renewalListView(){

		// タイトルの文言を変える
		setSortInfo();

		// IndexerViewの表示を切り替える
		chageIndexerViewVisibilityStatus();

		// バリスクロールを変更する
		chageScrollBarVisibilityStatus();

		// 並び順を変える
		notifyDataSetChangedByDB();
	}

	/**
	 * IndexerViewの表示を切り替える
	 */
	private void chageIndexerViewVisibilityStatus(){
		int status = View.VISIBLE;
		// Toggles rather than deriving the state from mSortType; this stays in step only because
		// there are two sort types and changeSort skips repeat choices.
		if(mIndexerLayout.getVisibility() == View.VISIBLE){
			status = View.GONE;
		}
		mIndexerLayout.setVisibility(status);
	}

	/**
	 * ListのバリスクロールのEnabledを切り替えを行う
	 */
	private void chageScrollBarVisibilityStatus(){
		boolean status = isVerticalScrollBarEnabled();
		getListView().setVerticalScrollBarEnabled(status);
	}

	/**
	 * ブランド一覧のタイトル表示を変更する
	 */
	protected void setSortInfo(){
		TextView textView = (TextView)findViewById(R.id.brand_list_title);
		if(textView!=null){
			// The title format string is filled with the current sort's display name.
			textView.setText(getString(R.string.brand_list_title, getSortText()));
		}
	}

	/**
	 * ソートタイプを取得する
	 * @return 文字
	 */
	protected String getSortText(){
		String sortText;
		switch(mSortType){
		case SORT_DICTIONARY:
			sortText = getString(R.string.brand_list_dialog_dictionary);
			break;
		case SORT_ITEM_COUNT:
			sortText = getString(R.string.brand_list_dialog_count);
			break;
		default:
			sortText = "";
			break;
		}
		return sortText;
	}

	/**
	 * ListViewのバリスクロールが有効かを返す
	 * @return <code>true</code>バリスクロールが有効の場合
	 */
	protected boolean isVerticalScrollBarEnabled(){
		// True for any sort other than dictionary order.
		return (mSortType != SORT_DICTIONARY) ? true : false;
	}
}
