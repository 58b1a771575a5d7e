/*
 * Lists the top-level categories for the current sex setting, reading them from the local database
 * through CategoryLDao and refreshing them through CategoryLAPI when TaskScheduler reports that an
 * update is due. Each start runs searchExcute, which picks the API path or the cache path. A
 * successful request records the fetch in the task scheduler and then reloads the list from the
 * database, not from the result object. A failure shows the database rows if an earlier fetch was
 * recorded, and otherwise an error alone. Tapping a row opens MCategoryListActivity for that
 * category.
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

import com.lanretix.au.android.brandgarden.api.CategoryLAPI;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.ResultCategoryL;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is an inner class so it can read this activity's category list directly.
 */
public class LCategoryListActivity extends BaseListViewActivity<LCategoryListActivity.LCategoryAdapter>
	implements CategoryLAPI.CategoryLAPIDelegate {

	private CategoryLAPI mAPI;
	private List<CategoryL> mLCategoryList;
	protected ListView mListView;
	protected LCategoryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		makeView();
	}

	@Override
	protected void onStop() {
		// Stopping cancels any request; the next onStart begins a fresh one.
		cancelAPI();
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The sex setting is checked and stored before searchExcute, which uses it to choose
		// between the cache and a request.
		checkUserInfoSex();
		setUserInfoSex();
		searchExcute();
		doTrackingPageView();
	}

	private void cancelAPI() {
		// cancel is called whatever state the task is in.
		if(mAPI != null){
			mAPI.cancel(true);
		}
	}

	protected void makeView() {
		int id = getLayoutId();
		setContentView(id);
		setHeaderView();
		setFooterView();
		setListView();
	}

	/**
	 * Subclasses can return another layout; setHeaderView allows that layout to lack the top
	 * button.
	 */
	protected int getLayoutId() {
		return R.layout.category_l_list;
	}

	/**
	 * リスト表示のためのViewセッティング
	 */
	protected void setListView() {
		// The footer stays visible until notifyDataSetChangedByDB hides it after the list is
		// filled.
		visibleFooter();
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id ) {
				// Taps on positions outside the loaded list are ignored, for example while it is
				// empty during a refresh.
				if(getCategoryList().size() == 0 || getCategoryList().size() <= position) {
					return;
				}
				// Earlier search results are cleared before moving into a category.
				clearSearchResult();

				Intent intent = new Intent();
				intent.setClassName(getApplicationContext(),MCategoryListActivity.class.getName());
				intent.putExtra("l_category_", getCategoryList().get(position));
				startActivity(intent);

				CategoryL category = getCategoryList().get(position);
				doTrackingTapped("ItemListL", category.getCategoryLCd());
			}
		});
	}

	protected List<CategoryL> getCategoryList() {
		if(mLCategoryList == null) {
			mLCategoryList = new ArrayList<CategoryL>();
		}
		return mLCategoryList;
	}

	@Override
	protected LCategoryAdapter getAdapter() {
		if(mAdapter == null) {
			mAdapter = new LCategoryAdapter();
		}
		return mAdapter;
	}

	@Override
	protected ListView getListView() {
		if(mListView == null) {
			mListView = (ListView)findViewById(R.id.category_l_list);
		}
		return mListView;
	}

	@Override
	protected void setHeaderView(){
		View headerView = findViewById(R.id.category_l_header);
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		headerView.setLayoutParams(p);
		// レイアウトによってはボタンが無い
		ImageView btnTop = (ImageView)findViewById(R.id.category_l_btn_top);

		if(btnTop != null) {
			btnTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushTopIntent();
					doTrackingTapped("TopButton");
				}
			});
		}
	}

	@Override
	protected void setFooterView(){
		View footeView = findViewById(R.id.category_l_footer);
		LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
		footeView.setLayoutParams(p);

		ImageView btnAdvancedSearch = (ImageView)footeView.findViewById(R.id.category_l_btn_advanced_search);

		btnAdvancedSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole stored query is cleared so the advanced search starts empty.
				SearchQueryUtil.clearAll();

				pushAdvancedSearch();
				doTrackingTapped("SearchButton");
			}
		});

		ImageView btnMySearch = (ImageView)footeView.findViewById(R.id.category_l_btn_mysearch);

		btnMySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushMySearchIntent();
				doTrackingTapped("MySearchButton");
			}
		});
	}

	private void searchExcute() {
		Integer sex = getUserInfoSex();

		// Offline with an update due, the failure path decides whether the database rows can be
		// shown.
		if(TaskScheduler.isUpdateForCategoryL(this,sex)) {
			if (!isConnected) {
			    onFaild(null);
			} else {
				startOnAPI();
			}
		} else {
			startOnCache();
		}
	}

	@Override
	protected void startOnCache() {
		visibleFooter();
		notifyDataSetChangedByDB();
	}

	@Override
	protected void reload() {
		isConnected = AubgUtil.isConnected(this.getApplicationContext());

		// reload refreshes isConnected before using it, while searchExcute uses the stored value.
		if (!isConnected){
		    onFaild(null);
		} else {
		    startOnAPI();
		}
	}

	@Override
	 protected void startOnAPI() {
		 // The list is emptied and the previous request cancelled first, so only the new request's
		 // rows appear.
		 getCategoryList().clear();
		 visibleFooter();

		 cancelAPI();
		 Integer sex = getUserInfoSex();

		 mAPI = new CategoryLAPI(this,this);
		 mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				sex.toString());

	}

	@Override
	public void onSuccess(CategoryLAPI api, ResultCategoryL result) {
		Integer sex = getUserInfoSex();

		// The result is acted on only while mAPI is set and has left the PENDING state.
		if(mAPI != null && mAPI.getStatus() != AsyncTask.Status.PENDING) {
			// Records a fetch for the category_l key and this sex, which isBefore checks when a
			// later request fails.
			updateTaskScheduler("category_l",sex.toString());
			notifyDataSetChangedByDB();
		}
	}

	@Override
	public void onFaild(CategoryLAPI api) {
		Integer sex = getUserInfoSex();

		TaskSchedulerDao dao = new TaskSchedulerDao(this);
		// isBefore decides between showing the database rows beside the error and an error alone.
		boolean isCache = dao.isBefore("category_l", sex.toString());
		if (isCache) {
		    startOnCache();
		    showFaildDialogHoldCache();
		} else {
		    showFaildDialogNotHoldCache();
		}
	}

	protected void notifyDataSetChangedByDB() {
		CategoryLDao ldao = new CategoryLDao(this);
		Integer sex = getUserInfoSex();
		// Rows come from the database filtered by sex and replace the whole list.
		List<CategoryL> list  = ldao.findBySex(sex.toString());

		getCategoryList().clear();
		getCategoryList().addAll(list);

		getAdapter().notifyDataSetChanged();
		invisibleFooter();
	}

	protected class LCategoryAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return getCategoryList().size();
		}

		@Override
		public CategoryL getItem(int position) {
			return getCategoryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; a new row layout is inflated only when none is passed in.
			if(convertView == null) {
				convertView =
					(View)getLayoutInflater().inflate(R.layout.category_l_list_row, null);
			}
			CategoryL category = getCategoryList().get(position);
			TextView textView =
					(TextView)convertView.findViewById(R.id.category_name);
			// The text is the name, two spaces and the count in parentheses, so Bags with 12 gives
			// "Bags  ( 12 )".
			textView.setText(
					category.getCategoryLName() + "  " + "( " + category.getCount().toString() + " )" );
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}
}
