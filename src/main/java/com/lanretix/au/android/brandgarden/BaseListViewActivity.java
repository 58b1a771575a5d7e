package com.lanretix.au.android.brandgarden;

import android.view.View;
import android.widget.ListView;

/**
 * Base list activity, generic over its adapter type T, with a progress footer. The footer view is
 * inflated once and reused, so add and remove calls always refer to the same view, and
 * visibleFooter adds it only when the list has no footer yet.
 */
public abstract class BaseListViewActivity<T> extends BaseActivity {

	protected ListView mListView;
	protected T mAdapter;
	protected View mFooterView;
	
	protected abstract ListView getListView();
	
	protected abstract T getAdapter();
	
	/** フッタ生成 */
	protected View getFooterView() {
		if(mFooterView == null ){
			mFooterView = getLayoutInflater().inflate(R.layout.list_row_progress, null);
		}
		return mFooterView;
	}
	
	/** フッタ表示 */
	protected void visibleFooter(){
		if (getListView().getFooterViewsCount() == 0)
			getListView().addFooterView(getFooterView());
	}
	
	/** フッタ非表示 */
	protected void invisibleFooter(){
		getListView().removeFooterView(getFooterView());
	}
	
}
