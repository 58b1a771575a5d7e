/*
 * Lets the user toggle sub-categories (M) of the L category passed in by the previous screen,
 * storing them in the shared SearchQueryUtil M list. The header row shows the parent's name, and a
 * footer is always appended after it. Row 0 clears the M picks and the decision button keeps them.
 * Both then return result 1000, which makes the L screen close as well. After each reload the M
 * picks are rebuilt from the loaded objects.
 */
package com.lanretix.au.android.brandgarden;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

public class AdvancedSearchCategoryMActivity extends MCategoryListActivity {
	
	private AdapterView.OnItemClickListener mAdapterOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row 0 means no M restriction: the M picks are cleared, while the L pick made on the
			// previous screen stays.
			if(position == 0){
				SearchQueryUtil.clearCategoryMList();
				pushAdvancedSearchActivity();
			}else if(getCategoryList().size() > (position - 1)){
				int resouces = R.drawable.list_row_color;
				// The pressed colour is applied only when addCategoryM reports a new addition.
				if(addCategoryM(position - 1)){
					resouces = R.color.press_view_color;
				}
				view.setBackgroundResource(resouces);
			}
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.advanced_search_category_m_list;
	}

	@Override
	protected void setListView() {
		getListView().addHeaderView(getListHeaderView());
		// The footer is added directly, without visibleFooter's guard against duplicate footers.
		getListView().addFooterView(getFooterView());
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mAdapterOnItemClickListener);
	}

	@Override
	protected void setFooterView() {
	}
	
	@Override
	protected void setHeaderView() {
		super.setHeaderView();
		ImageView v = (ImageView)findViewById(R.id.advanced_search_decision);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 1000 makes the L screen close as well.
				setResult(1000);
				finish();
			}
		});
	}
	
	@Override
	protected void notifyDataSetChangedByDB() {
		super.notifyDataSetChangedByDB();
		setSelectedCategory();
	}

	private void setSelectedCategory(){
		List<String> cds = new ArrayList<String>();
		for(CategoryM m : SearchQueryUtil.getMCategoryList()){
			// Codes are joined as L code, underscore, M code; for example, L "01" and M "03" give
			// "01_03".
			cds.add(m.getCategoryLCd() + "_" + m.getCategoryMCd());
		}
		// The selection is rebuilt from the freshly loaded objects, matching by L and M code.
		SearchQueryUtil.clearCategoryMList();
		for(CategoryM m : getCategoryList()){
			if(cds.contains(m.getCategoryLCd() + "_" + m.getCategoryMCd())){
				SearchQueryUtil.addCategoryM(m);
			}
		}
	}

	private View getListHeaderView() {
		// The header repeats the parent L name with its header strip shown and the image hidden.
		CategoryL l = getmCategoryLData();
		View view = getLayoutInflater().inflate(R.layout.category_l_list_row, null);
		View ll = view.findViewById(R.id.category_row_header);
		ll.setVisibility(View.VISIBLE);
		TextView textView = (TextView)view.findViewById(R.id.category_name);
		textView.setText(l.getCategoryLName());
		ImageView imageView = (ImageView)view.findViewById(R.id.category_img);
		imageView.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected CategoryL getmCategoryLData() {
		if(mCategoryL == null){
			// Read once from the intent extra set by the L screen, then cached in mCategoryL.
			mCategoryL = (CategoryL)getIntent().getSerializableExtra("l_ad_search_category_");
		}
		return mCategoryL;
	}
	
	private void pushAdvancedSearchActivity(){
		setResult(1000);
        finish();
	}
	
	protected class AdvancedMCategoryAdapter extends MCategoryAdapter{
		
		protected AdvancedMCategoryAdapter() {
			super();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = null;
			int selectListPosition = position - 1;
			CategoryM m = getItem(position);
			int resource = R.drawable.list_row_color;
			if(SearchQueryUtil.getMCategoryList().contains(m)){
				resource = R.color.press_view_color;
			}
			textView = (TextView)view.findViewById(R.id.category_name);
			// The displayed name goes through getAdjustmentText before it is set.
			textView.setText(getAdjustmentText(m.getCategoryMName()));
			view.setBackgroundResource(resource);
			view.findViewById(R.id.category_img).setVisibility(View.GONE);
			return view;
		}
	}
	
	/**
	 * Toggles the M category at a list index and returns true only when it was newly added. A
	 * refused add shows the item-limit alert and returns false.
	 */
	private boolean addCategoryM(int position){
		boolean result = false;
		CategoryM categorym = getCategoryList().get(position);
		if(SearchQueryUtil.getMCategoryList().contains(categorym)){
			SearchQueryUtil.removeMCategory(categorym);
		}else{
			boolean ret = SearchQueryUtil.addCategoryM(categorym);
			if(!ret){
				showLimitOverDailog();
			}else{
				result = true;
			}
		}
		return result;
	}
	
	private void showLimitOverDailog(){
		new AlertDialog.Builder(this) 
        .setTitle(getString(R.string.advanced_search_item_limit_alert)) 
        .setIcon(android.R.drawable.ic_dialog_alert) 
        .setPositiveButton(getString(R.string.label_ok), null) 
        .show();
	}
	
	@Override
	protected AdvancedMCategoryAdapter getAdapter() {
		if(mAdapter == null){
			mAdapter = new AdvancedMCategoryAdapter();
		}
		return (AdvancedMCategoryAdapter)mAdapter;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.not_reload_menu, menu);
		return true;
	}
	
}
