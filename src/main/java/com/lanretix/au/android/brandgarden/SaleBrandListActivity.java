/*
 * Sale-only variant of the brand list: it keeps BrandListActivity's flow but colours header and
 * footer red, asks BrandAPI and BrandDao for sale brands, and records refreshes under the
 * sale_brand key for the user's sex. A refresh goes from startOnAPI to BrandAPI on the thread pool
 * to onSuccess, which marks the task scheduler and reloads rows through getBrandListByDB. Tapping
 * a brand resets the shared search query to that brand with sale status index 1 and opens the
 * screen chosen by the shake mode.
 */
package com.lanretix.au.android.brandgarden;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.BrandAPI;
import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.util.List;

public class SaleBrandListActivity extends BrandListActivity{
	
	@Override
	protected void makeView() {
		super.makeView();
		
		// ヘッダの設定（背景色、画像）
		View header = findViewById(R.id.brand_list_header);
		header.setBackgroundResource(R.color.red);
		ImageView imageView = (ImageView)header.findViewById(R.id.brand_list_icon);
		imageView.setImageResource(R.drawable.icon_bag_w);
		// フッターの設定（背景色）
		View footer = findViewById(R.id.brand_list_footer);
		footer.setBackgroundResource(R.color.red);
	}

	protected void setListView() {
		visibleFooter();
		boolean scrollbarStatus = isVerticalScrollBarEnabled();
		getListView().setVerticalScrollBarEnabled(scrollbarStatus);
		// getAdapter here returns the SaleBrandListAdapter, so rows get the sale icon.
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(mItemListClickeListener);
		
	}
	
	@Override
	protected SaleBrandListAdapter getAdapter() {
		// Created lazily and kept in mAdapter, so each call returns the same adapter.
		if(mAdapter == null) {
			mAdapter = new SaleBrandListAdapter();
		}
		return (SaleBrandListAdapter)mAdapter;
	}
	
	protected void setSortInfo() {
		TextView textView = (TextView)findViewById(R.id.brand_list_title);
		textView.setTextSize(12);
		if(textView != null) {
			textView.setText(getString(R.string.sale_brand_list_title, getSortText()));
		}
	}
	
	@Override
	protected boolean isUpdateForBrand() {
		return TaskScheduler.isUpdateForSaleBrand(this, getUserInfoSex());
	}
	
	@Override
	protected void startOnAPI() {
		// Any running request is cancelled first so mAPI refers to a single live request.
		cancelAPI();
		initialListView();
		Integer sex = getUserInfoSex();
		mAPI = new BrandAPI(this, this);
		mAPI.setSale(true);
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sex.toString());
	}
	
	public void onSuccess(BrandAPI api) {
		Integer sex = getUserInfoSex();
		// A callback arriving after mAPI was cleared, or while it is still PENDING, leaves the
		// scheduler and the list untouched.
		if (mAPI != null && mAPI.getStatus() != AsyncTask.Status.PENDING) {
			updateTaskScheduler("sale_brand", sex.toString());
			notifyDataSetChangedByDB();
		}
	}
	
	@Override
	protected List<Brand> getBrandListByDB() {
		BrandDao dao = new BrandDao(this);
		dao.setSale(true);
		List<Brand> brands = null;
		
		Integer sex = getUserInfoSex();
		// mSortType 0 orders brands alphabetically, 1 by count; any other value returns null.
		if (mSortType == 0) {
			brands = dao.findBySexOrderDictionary(sex.toString());
		}
		else if (mSortType == 1) {
			brands = dao.findBySexOrderCount(sex.toString());
		}
		return brands;
	}
	
	@Override
	protected boolean isCache() {
		Integer sex = getUserInfoSex();
		TaskSchedulerDao dao = new TaskSchedulerDao(this);
		// Reads the same sale_brand key and sex string that onSuccess writes through
		// updateTaskScheduler.
		return dao.isBefore("sale_brand", sex.toString());
	}
	
	@Override
	protected Intent getItemListIntent(int position){
		// The search query is shared, so it is cleared first; otherwise conditions from an earlier
		// search would stay in it.
		SearchQueryUtil.clearAll();
		Brand brand = getBrandList().get(position);
		SearchQueryUtil.addBrand(brand);
		SearchQueryUtil.addSaleStatusIndex(1);
		
		// シェイクモードに応じた画面へ遷移させる
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), getTargetActivityByShakeMode());
		return intent;
	}
	
	/**
	 * セールブランド一覧アダプター
	 * 
	 */
	protected class SaleBrandListAdapter extends BrandListAdapter {    
		
	    protected SaleBrandListAdapter(){
	    	super();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = super.getView(position, convertView, parent);
	    	ImageView saleIcon = (ImageView)view.findViewById(R.id.sale_icon);
	    	// Rows whose layout has no sale_icon are returned unchanged.
	    	if(saleIcon != null) { 
            	saleIcon.setVisibility(View.VISIBLE);
            }
	    	return view;
	    }
	}
}
