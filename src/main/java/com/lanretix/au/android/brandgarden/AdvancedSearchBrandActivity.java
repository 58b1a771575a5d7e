/*
 * Lets the user pick brands for an advanced search, keeping the picks in the shared
 * SearchQueryUtil brand list rather than in the activity. Row 0 is an added "not selected" header
 * row, so list positions are one past brand-list indexes. Tapping a brand row toggles it in the
 * shared list, and the adapter colours rows from that list. After each database reload,
 * setSelectedBrand rebuilds the shared list from the freshly loaded Brand objects so the colouring
 * can find them.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.dao.BrandCategoryDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSearchBrandActivity extends BrandListActivity {
	
	/**
	 * Row 0 clears every brand pick and closes the screen; other rows subtract 1 for the header.
	 * Example with 3 brands: rows 1 to 3 map to indexes 0 to 2, while row 4 (the footer) gives
	 * index 3, fails the size check and is ignored.
	 */
	private AdapterView.OnItemClickListener mItemListClickeListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			if(position == 0){
				SearchQueryUtil.clearBrandList();
				finish();
			}else if(getBrandList().size() > (position-1)){
				// The row gets the pressed colour only when addBrand reports a new addition; a
				// removal or a refusal at the limit leaves the normal background.
				int resouces = R.drawable.list_row_color;
				if(addBrand((position - 1))){
					resouces = R.color.press_view_color;
				}
				view.findViewById(R.id.brand_list_row).setBackgroundResource(resouces);
			}
		}
	};
	
	@Override
	protected void setListView() {
		// The header is added before setAdapter, which older ListView versions require.
		getListView().addHeaderView(getListHeaderView());
		visibleFooter();
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mItemListClickeListener);
	}
	
	/**
	 * Reuses the brand row layout for the header, showing the "not selected" label and hiding the
	 * image.
	 */
	private View getListHeaderView() {
		View view = getLayoutInflater().inflate(R.layout.brand_list_row, null);
		TextView textView = (TextView)view.findViewById(R.id.brand_name);
		textView.setText(getString(R.string.advanced_search_not_select));
		ImageView imageView = (ImageView)view.findViewById(R.id.brand_img);
		imageView.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.advanced_search_brand_list;
	}
	
	protected class AdvancedSearchBrandAdapter extends BrandListAdapter{

		protected AdvancedSearchBrandAdapter() {
			super();
		}

		/**
		 * The background comes from the shared selection list on every bind, so recycled views
		 * never keep a stale highlight.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			int selectListPosition = position -1;
			Brand brand = getItem(position);
			int resource = R.drawable.list_row_color;
			if(SearchQueryUtil.getBrandList().contains(brand)){
				resource = R.color.press_view_color;
			}
			view.findViewById(R.id.brand_list_row).setBackgroundResource(resource);
			return view;
		}
		
		
		/** 全ての行を選択可能にする */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
	}
	
	@Override
	protected AdvancedSearchBrandAdapter getAdapter() {
		if(mAdapter == null){
			mAdapter = new AdvancedSearchBrandAdapter();
		}
		return (AdvancedSearchBrandAdapter)mAdapter;
	}
	
	@Override
	protected void setHeaderView() {
		super.setHeaderView();
		// The decision button only closes the screen; the picks already sit in SearchQueryUtil.
		ImageView v = (ImageView)findViewById(R.id.brand_list_decision);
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
	 
	@Override
	protected void notifyDataSetChangedByDB() {
		super.notifyDataSetChangedByDB();
		// Runs after the parent reload so that getBrandList already holds the new objects.
		setSelectedBrand();
	}
	
	@Override
	protected List<Brand> getBrandListByDB() {
		// With a brand category chosen in the search query, brands are filtered by that category
		// and the user's sex; otherwise the parent's query is used.
		BrandCategory bc = SearchQueryUtil.getBrandCategory();
		List<Brand> brandList = null;
		if(bc == null){
			brandList = super.getBrandListByDB();
		}else{
			brandList = getBrandListByBrandCategoryCd(bc);
		}
		return brandList;
	}
	
	private List<Brand> getBrandListByBrandCategoryCd(BrandCategory bc){
		Integer sex = getUserInfoSex();
		BrandCategoryDao dao = new BrandCategoryDao(this);
		// The sex value is passed as its decimal string.
		return dao.findByBrandCategoryCDAndSex(bc.getBrandCategoryCd(), sex.toString());
	}
	
	/**
	 * Keeps only picks whose brand code is still in the loaded list. Example: picked codes [5, 9]
	 * and a loaded list holding only code 5 leaves just brand 5 selected.
	 */
	private void setSelectedBrand(){
		List<Brand> selectList = SearchQueryUtil.getBrandList();
		List<Integer> cds = new ArrayList<Integer>();
		for(Brand b : selectList){
			cds.add(b.getBrandCd());
		}
		SearchQueryUtil.clearBrandList();
		List<Brand> brands = getBrandList();
		for(Brand brand : brands){
			if(cds.contains(brand.getBrandCd())){
				SearchQueryUtil.addBrand(brand);
			}
		}
	}
	
	/**
	 * Toggles the brand at a brand-list index and returns true only when it was newly added. A
	 * refused add, such as one past the limit, shows an alert and returns false.
	 */
	private boolean addBrand(int position){
		boolean result = false;
		Brand brand = getBrandList().get(position);
		if(SearchQueryUtil.getBrandList().contains(brand)){
			SearchQueryUtil.removeBrand(brand);
		}else{
			boolean ret = SearchQueryUtil.addBrand(brand);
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
        .setTitle(getString(R.string.advanced_search_brand_limit_alert)) 
        .setIcon(android.R.drawable.ic_dialog_alert) 
        .setPositiveButton(getString(R.string.label_ok), null) 
        .show();
	}
	
	@Override
	protected void setItemListSelection(int itemPosition) {
		// Adds 1 so the jump skips the header row; a section starting at index 0 selects list row
		// 1.
		int positon = getAdapter().getPositionForSection(itemPosition) + 1;
		getListView().setSelection(positon);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.not_reload_menu, menu);
		return true;
	}
}
