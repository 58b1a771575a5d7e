/*
 * Shows the top-level (L) categories for an advanced search; row 0 is a "not selected" header.
 * Tapping row 0 clears both the L and M category picks and closes the screen. Tapping a category
 * makes it the only L pick and opens the M screen for it. When that screen returns any result
 * other than cancelled, this screen closes too, which takes the user straight back after a
 * decision.
 */
package com.lanretix.au.android.brandgarden;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSearchCategoryLActivity extends LCategoryListActivity {

	/**
	 * Request code used when the M screen is started.
	 */
	private int REQUEST_CODE = 7000;
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row 0 clears both the L and M lists because an M pick has no meaning without its L
			// parent.
			if(position == 0){
				SearchQueryUtil.clearCategoryList();
				SearchQueryUtil.clearCategoryMList();
				AdvancedSearchCategoryLActivity.this.finish();
				
			}else if(getCategoryList().size() > (position - 1)){
				pushAdvancedSearchCategoryM(position - 1);
			}
			
		}
		
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.advanced_search_category_l_list;
	}
	
	@Override
	protected void setListView() {
		getListView().addHeaderView(getListHeaderView());
		visibleFooter();
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mOnItemClickListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. The M screen returns 1000 on a decision, while Back returns
		// RESULT_CANCELED and leaves this list open.
		if(resultCode != RESULT_CANCELED){	
			finish();
		}
	}
	
	private View getListHeaderView() {
		View view = getLayoutInflater().inflate(R.layout.category_l_list_row, null);
		TextView textView = (TextView)view.findViewById(R.id.category_name);
		textView.setText(getString(R.string.advanced_search_not_select));
		ImageView imageView = (ImageView)view.findViewById(R.id.category_img);
		imageView.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected void setHeaderView() {
		super.setHeaderView();
		ImageView v = (ImageView)findViewById(R.id.category_l_decision);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void setFooterView() {
	}
	
	protected class AdvancedSearchCategoryLAdapter extends LCategoryAdapter{

		protected AdvancedSearchCategoryLAdapter() {
			super();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Sets the name and background on the whole row, which is highlighted when the
			// category is in the shared L list.
			View view = super.getView(position, convertView, parent);
			TextView textView = null;
			int resource = R.drawable.list_row_color;
			int selectListPosition = position - 1;
			CategoryL category = getItem(position);
			if(SearchQueryUtil.getLCategoryList().contains(category)){
				resource = R.color.press_view_color;
			}
			textView = (TextView)view.findViewById(R.id.category_name);
			textView.setText(category.getCategoryLName());
			view.setBackgroundResource(resource);
			return view;
		}
		
	}

	@Override
	protected AdvancedSearchCategoryLAdapter getAdapter() {
		if(mAdapter == null){
			mAdapter = new AdvancedSearchCategoryLAdapter();
		}
		return (AdvancedSearchCategoryLAdapter)mAdapter;
	}
	
	@Override
	protected void notifyDataSetChangedByDB() {
		super.notifyDataSetChangedByDB();
		setSelectedCategory();
	}

	/**
	 * Swaps the shared L picks for the freshly loaded objects with the same L code, so the
	 * contains check in getView matches them. Picks missing from the new list are dropped.
	 */
	private void setSelectedCategory(){
		List<CategoryL> selected = SearchQueryUtil.getLCategoryList();
		List<String> cds = new ArrayList<String>();
		for(CategoryL l : selected){
			cds.add(l.getCategoryLCd());
		}
		List<CategoryL> categoryList = getCategoryList();
		SearchQueryUtil.clearCategoryList();
		for(CategoryL c : categoryList){
			if(cds.contains(c.getCategoryLCd())){
				SearchQueryUtil.addCategoryL(c);
			}
		}
	}
	
	/** メインカテゴリ選択後次のアクティビティの画面へ遷移 */
	public void pushAdvancedSearchCategoryM(int position){
		// Only one L category is kept: earlier L and M picks are cleared before the new one is
		// added.
		CategoryL l = getCategoryList().get(position);
		SearchQueryUtil.clearCategoryList();
		SearchQueryUtil.clearCategoryMList();
		SearchQueryUtil.addCategoryL(l);
		Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), AdvancedSearchCategoryMActivity.class.getName());
        // The M screen reads this extra under the same key in getmCategoryLData, so both keys must
        // stay equal.
        intent.putExtra("l_ad_search_category_", getCategoryList().get(position));
        
		startActivityForResult(intent,REQUEST_CODE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.not_reload_menu, menu);
		return true;
	}
	
}
