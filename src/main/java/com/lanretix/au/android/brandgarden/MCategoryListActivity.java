/*
 * Lists the M categories under the L category passed in the intent extra "l_category_", with that
 * L category as a header row. On each start, searchExcute uses TaskScheduler to choose between
 * fetching through CategoryMAPI and reading the cache. Both paths end in notifyDataSetChangedByDB,
 * which loads rows from CategoryMDao for the user's sex and the L code into mMCategoryList, the
 * list the adapter reads. Tapping a row resets the stored search query to that category and opens
 * the result screen. onStop cancels a running fetch.
 */
package com.lanretix.au.android.brandgarden;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.CategoryMAPI;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 三階層目のカテゴリリスト画面を提供します。<br>
 */
public class MCategoryListActivity
extends BaseListViewActivity<MCategoryListActivity.MCategoryAdapter>
implements CategoryMAPI.CategoryMAPIDelegate {

	// ---------------------------------------------------------------- //
	//
	// Private Member Variables
	//
	// ---------------------------------------------------------------- //

	/**
	 * 三階層目のカテゴリの情報を取得するための API クラスです。
	 */
	private CategoryMAPI mAPI;

	/**
	 * 表示中の L カテゴリです。<br>
	 */
	protected CategoryL mCategoryL;
	/**
	 * Backing list for the adapter; created lazily by getCategoryList and replaced as a whole by
	 * addCategoryList.
	 */
	private List<CategoryM> mMCategoryList;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the L header view added in setListView, so rows map to position - 1;
			// position 3 reads getCategoryList().get(2).
			if(getCategoryList().size() ==0) return; 
			//検索結果を分類無しに設定
			if(position == 0){
				// A null M category leaves only the L code to limit the search.
				Intent intent = getItemListIntent(null);
				startActivity(intent);
			}else{
				CategoryM category = getCategoryList().get(position - 1);
				Intent intent = getItemListIntent(category);
				startActivity(intent);
				doTrackingTapped("ItemListM", category.getCategoryMCd());
			}
		}
	};

	// ---------------------------------------------------------------- //
	//
	// Life Cycles
	//
	// ---------------------------------------------------------------- //

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		makeView();
	}
	
	/**
	 * Layout used by makeView; a subclass can override it.
	 */
	protected int getLayoutId() {
		return R.layout.category_m_list;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// User info and sex are set before searchExcute, because both the cache check and the
		// query depend on sex.
		confirmChangedUserInfo();
		setUserInfoSex();
		searchExcute();
		doTrackingPageView();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the fetch when the screen is hidden; the next onStart decides again between
		// cache and API.
		cancelAPI();
	}

	// ---------------------------------------------------------------- //
	//
	// User Interfaces
	//
	// ---------------------------------------------------------------- //

	protected void makeView() {
		final int layoutId = getLayoutId();
		setContentView(layoutId);
		
		// Header&Footer
		setHeaderView();
		setFooterView();
		// ListView
		setListView();

	}

	protected void setListView() {
		// The header and footer views are added before setAdapter, which older ListView versions
		// require.
		getListView().addHeaderView(getLCategoryView());
		getListView().addFooterView(getFooterView());
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mOnItemClickListener);
	}
	
    @Override
    protected ListView getListView() {
        if (mListView == null) {
        	mListView = (ListView) findViewById(R.id.category_m_list_view);
        }
        return mListView;
    }

	// ---------------------------------------------------------------- //
	// Header & Footer
	// ---------------------------------------------------------------- //

	private View getLCategoryView() {
		// Reuses the L row layout with its header part made visible, showing for example "Bags
		// (120) ".
		View view = getLayoutInflater().inflate(R.layout.category_l_list_row,
				null);
		TextView textView = (TextView) view.findViewById(R.id.category_name);
		View categoryRowLayout = view.findViewById(R.id.category_row_header);
		categoryRowLayout.setVisibility(View.VISIBLE);
		
		CategoryL l = getmCategoryLData();
		textView.setText(l.getCategoryLName() + " (" + l.getCount() + ") ");
		return view;
	}
	
	private Intent getItemListIntent(CategoryM category) {
		// 検索結果クリア
		clearSearchResult();
		// キャッシュの削除
		SearchQueryUtil.clearAll();
		// Added right after clearAll, so the new search holds only this M and L category.
		SearchQueryUtil.addCategoryM(category);
		SearchQueryUtil.addCategoryL(mCategoryL);
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(),
				getTargetActivityByShakeMode());
		return intent;
	}

	/**
	 * ヘッダーを生成・表示します。<br>
	 */
	@Override
	protected void setHeaderView() {
		View headeView = findViewById(R.id.category_m_header);
		headeView.setBackgroundResource(R.color.black);
		
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		headeView.setLayoutParams(p);

		TextView textView = (TextView) findViewById(R.id.category_m_title_name);
		CategoryL categoryL = getmCategoryLData();
		textView.setText(categoryL.getCategoryLName());

		ImageView btnTop = (ImageView) findViewById(R.id.category_m_btn_top);

		// The top button is optional; without it no listener is set.
		if (null != btnTop) {
			btnTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pushTopIntent();
					doTrackingTapped("TopButton");
				}

			});
		}
	}

	/**
	 * フッターを生成・表示します。<br>
	 */
	@Override
	protected void setFooterView() {
		// フッター
		View footer = findViewById(R.id.category_m_footer);

		LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
		footer.setLayoutParams(p);

		// 詳細検索
		ImageView btnAdvanced = (ImageView) footer
				.findViewById(R.id.category_m_btn_advanced_search);
		
		btnAdvanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LのCategoryCdのみ持っている状態
				SearchQueryUtil.clearAll();
				SearchQueryUtil.addCategoryL(getmCategoryLData());
				pushAdvancedSearch();
				doTrackingTapped("SearchButton");
			}
		});

		// マイ検索
		ImageView btnMySearch = (ImageView) footer
				.findViewById(R.id.category_m_btn_mysearch);
		btnMySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the advanced search button, this adds the L code without clearing the
				// other stored conditions.
				SearchQueryUtil.addCategoryL(getmCategoryLData());
				pushMySearchIntent();
				doTrackingTapped("MySearchButton");
			}
		});

	}

	protected CategoryL getmCategoryLData() {
		// Read once from the intent extra and cached; stays null if the extra is missing.
		if (mCategoryL == null) {
			mCategoryL = (CategoryL) getIntent().getSerializableExtra(
					"l_category_");
		}
		return mCategoryL;
	}

	// ---------------------------------------------------------------- //
	//
	// Adapter
	//
	// ---------------------------------------------------------------- //

	@Override
	protected MCategoryAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new MCategoryAdapter();
		}
		return mAdapter;
	}

	protected List<CategoryM> getCategoryList() {
		// Created lazily, so the adapter and click handler never see null.
		if (mMCategoryList == null) {
			mMCategoryList = new ArrayList<CategoryM>();
		}
		return mMCategoryList;
	}

	/**
	 * 三階カテゴリ画面で使用される、アダプターです。<br>
	 */
	protected class MCategoryAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return getCategoryList().size();
		}

		@Override
		public CategoryM getItem(int position) {
			return getCategoryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates the L row layout only when there is no recycled view to reuse.
				view = getLayoutInflater().inflate(R.layout.category_l_list_row,
						null);
			}

			final CategoryM category = getCategoryList().get(position);

			// 第三カテゴリ名 + カテゴリ商品数 を表示する
			final TextView textView = (TextView) view
					.findViewById(R.id.category_name);
			// A category "Shirts" with count 12 shows "Shirts   ( 12 )".
			textView.setText(getAdjustmentText(category.getCategoryMName()) + "  "
					+ " ( " + category.getCount().toString() + " )");

			return view;
		}

		@Override
		public Filter getFilter() {
			// Returns null, so this adapter provides no filtering.
			return null;
		}

		// 14文字を超える名前は13文字目の後で改行する
		protected String getAdjustmentText(String text) {
			String result = text;
			// A 15-character name becomes its first 13 characters, a line break and the last 2;
			// names of 14 characters or fewer stay unchanged.
			if (text.length() > 14) {
				result = text.substring(0, 13)
						+ "\n"
						+ text.substring(13, text.length());
			}
			return result;
		}
	}

	// ---------------------------------------------------------------- //
	//
	// API
	//
	// ---------------------------------------------------------------- //

	/**
	 * マスター情報の更新要否によって、表示する処理を分けています。<br>
	 * <br>
	 * 1. 更新が必要な場合は、接続状態を確認<br>
	 * 1-1. 接続エラーの場合、エラー処理<br>
	 * 1-2. 接続OKの場合、API を起動<br>
	 * 2. 更新が不要な場合は、DBからデータを検索して表示する。<br>
	 */
	private void searchExcute() {
		Integer sex = getUserInfoSex();
		// Whether an update is needed is decided per sex; the isConnected flag from the base class
		// is used as is here, whereas reload refreshes it first.
		if (TaskScheduler.isUpdateForCategoryM(this, sex)) {
			// update required.
			if (!isConnected) {
				// faild
		        onFaild(null);
			} else {
				startOnAPI();
			}
		} else {
			// use cache.
			startOnCache();
		}
	}

	/**
	 * {@link BaseActivity#reload()}と同義です。<br>
	 */
	@Override
	protected void reload() {
		isConnected = AubgUtil.isConnected(getApplicationContext());
		if (!isConnected) {
			onFaild(null);
		} else {
			startOnAPI();
		}
	}

	/**
	 * Mカテゴリの情報をWebAPIより取得します。<br>
	 * <br>
	 * なお、データの取得処理は{@link CategoryMAPI}に移譲します。<br>
	 */
	@Override
	protected void startOnAPI() {
        // The old rows are cleared and the footer is shown before the task starts;
        // notifyDataSetChangedByDB hides the footer again.
        getCategoryList().clear();
        visibleFooter();
		// Cancels an earlier task so that only one fetch runs at a time.
		cancelAPI();
		Integer sex = getUserInfoSex();
		mAPI = new CategoryMAPI(this, this);
		// Sex is sent to the task as a string parameter.
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sex.toString());
	}

	/**
	 * @see BaseActivity#startOnCache()
	 */
	@Override
	protected void startOnCache() {
		visibleFooter();
		notifyDataSetChangedByDB();
	}

	@Override
	public void onSuccess(CategoryMAPI api) {
		Integer sex = getUserInfoSex();
		// 処理途中にキャンセルが走る場合は、処理をしない。
		if (mAPI != null && mAPI.getStatus() != AsyncTask.Status.PENDING) {
			// Records the fetch under "category_m" for this sex, so later checks can treat the
			// data as cached, then reloads the rows from the database.
			updateTaskScheduler("category_m", sex.toString());
	        notifyDataSetChangedByDB();
		}
	}

	/**
	 * WebAPI 取得でエラーが発生した場合に呼び出されます。<br>
	 * <br>
	 * キャッシュがあるかどうかで設定を変えます。<br>
	 * <br>
	 * 1. キャッシュがあるか<br>
	 *    1-1. あり ： DBからデータだけ取得して表示<br>
	 *    1-2. なし ： エラーダイアログ表示<br>
	 */
	@Override
	public void onFaild(CategoryMAPI api) {
		Integer sex = getUserInfoSex();
	    // When data is cached, the cached list is shown along with the error; when it is not, only
	    // the error dialog appears.
	    if (TaskScheduler.isCached(this, "category_m", sex)) {
	        startOnCache();
	        showFaildDialogHoldCache();
	    } else {
	    	showFaildDialogNotHoldCache();
	    }
	}

	/**
	 * DBから再検索して、リストの表示を更新します。<br>
	 */
	protected void notifyDataSetChangedByDB() {
		Integer sex = getUserInfoSex();
        String cd = getmCategoryLData().getCategoryLCd();
        CategoryMDao dao = new CategoryMDao(this);
        // Filters by sex and the current L category code; the result replaces the shown list.
        List<CategoryM> list = dao.findBySex(sex.toString(), cd);
        addCategoryList(list);

        
		getAdapter().notifyDataSetChanged();
		invisibleFooter();
	}

	/**
	 * BaseAdapterが持っているList<T>に情報を追加します。
	 * @param list
	 */
	private void addCategoryList(List<CategoryM> list) {
		// Clears before adding, so repeated refreshes do not duplicate rows.
		getCategoryList().clear();
		getCategoryList().addAll(list);
	}

	/**
	 * API処理を中断します。<br>
	 */
	private void cancelAPI() {
		if (mAPI != null) {
			// cancel(true) also allows the task's running thread to be interrupted.
			mAPI.cancel(true);
		}
	}
	
}
