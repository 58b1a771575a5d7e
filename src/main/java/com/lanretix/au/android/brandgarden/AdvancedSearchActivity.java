/*
 * Runs the advanced search screen as a ListView of eight fixed condition rows. The inner adapter
 * builds each row fresh from the static query state in SearchQueryUtil, and every control writes
 * its change straight back there. The brand category row opens a managed dialog; when the task
 * scheduler says the category master is due, that dialog is first a spinner while the data
 * downloads. The brand and item rows open sub-screens, and the list is redrawn on return. A gender
 * change, made on screen or while the activity was away, drops selections tied to the old gender.
 * The search button clears cached results, saves the gender and starts the results screen.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.BrandCategoryAPI;
import com.lanretix.au.android.brandgarden.dao.BrandCategoryDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.Query.PriceScope;
import com.lanretix.au.android.brandgarden.model.Query.Sort;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.utils.StringUtil;
import com.lanretix.au.android.brandgarden.view.DialogBrandCategoryView;
import com.lanretix.au.android.brandgarden.view.TableRadioGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 詳細検索画面
public class AdvancedSearchActivity extends BaseListViewActivity<AdvancedSearchActivity.AdvancedSearchAdapter>
												implements OnItemClickListener {

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog maps it to either the download
	 * spinner or the category list.
	 */
	private final int DIALOG_BRAND_CATEGORY = 9001 ;
	
	/**
	 * Request codes for the sub-screens; onActivityResult does not check them and redraws for any
	 * result.
	 */
	private final int REQUEST_CODE_BRAND = 9002;
	private final int REQUEST_CODE_ITEM = 9003;
	
	// 検索ボックス用最大文字数
 	public static final int FREEWORD_MAX_LENGTH = 128 ;
	/**
	 * Only FREEWORD_MAX_LENGTH is applied in this class; these two limits are public for other
	 * screens.
	 */
	public static final int DISCOUNT_RATE_MAX_LENGTH = 2 ;
	public static final int SELLED_PRICE_MAX_LENGTH = 7 ;
	
	private ListView mListView;
	private List<BrandCategory> mBrandCategoryList;
	/**
	 * Row labels; a row's position here is the key used by getContentView and onItemClick, so the
	 * order must match their switch cases 0 to 7.
	 */
	private final List<String> mListViewContents = new ArrayList<String>(){
		private static final long serialVersionUID = -7167249448485127414L;
		{
			add("フリーワード :");
			add("性別 :");
			add("ブランドカテゴリ :");
			add("ブランド :");
			add("アイテム :");
			add("価格帯 :");
			add("販売条件 :");
			add("並び順 :");
		}
	};
	
	/**
	 * These views are reassigned each time their row is rebuilt, so they always point at the most
	 * recently built row.
	 */
	private TextView mBrandCategoryTextView ;
	private TextView mBrandTextView ;
	private TextView mItemTextView ;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.advanced_search);

		setHeaderView();
		setFooterView();
        mListView = (ListView)findViewById(R.id.advanced_search_list_view);
        // Assigns the base class's adapter field, which getAdapter returns.
        mAdapter = new AdvancedSearchAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

	@Override
	protected void onStart() {
    	// Seeds the query's gender from the saved user gender on every start, before the base
    	// class start runs.
    	final Integer sex = this.getUserInfoSex();
		SearchQueryUtil.setUserInfoSex(sex);
		super.onStart();
		
		doTrackingPageView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Android calls onRestart before onStart, so this compares the saved gender with the
		// query's gender before onStart overwrites the query value.
		cehckUserInfo();
	}

	private void cehckUserInfo() {
		final Integer nowSex = this.getUserInfoSex();
		final Integer querySex = SearchQueryUtil.getUserInfoSex();
		
		// If the saved gender changed while the screen was hidden, the category, brand and item
		// selections belong to the other gender, so they are cleared and the rows rebuilt.
		if(nowSex != querySex){
			SearchQueryUtil.setBrandCategoryCd(null);
			SearchQueryUtil.clearBrandList();
			SearchQueryUtil.clearCategoryList();
			SearchQueryUtil.clearCategoryMList();
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected ListView getListView() {
		return mListView;
	}

	@Override
	protected AdvancedSearchAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, Intent data) {
		// The sub-screens edit SearchQueryUtil directly, so a redraw is enough whatever the
		// request or result code.
		getAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected void setHeaderView(){
		final View header = findViewById(R.id.advanced_search_header);
		final LinearLayout.LayoutParams params = getHeaderLinearLayoutLayoutParams();
		header.setLayoutParams(params);
		
		final ImageView top = (ImageView)findViewById(R.id.advanced_search_btn_top);
		top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSearchActivity.this.pushTopIntent();
				doTrackingTapped("TopButton");
			}
		});

		final View mySearchBtn = findViewById(R.id.advanced_search_btn_my_search);
		mySearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSearchActivity.this.pushMySearchIntent();
				doTrackingTapped("MySearch");
			}
		});
	}

	@Override
	protected void setFooterView(){
		final View footer = findViewById(R.id.advanced_search_footer);
		final LinearLayout.LayoutParams params = getFooterLinearLayoutLayoutParams();
		footer.setLayoutParams(params);
		
		final ImageView cancel = (ImageView)findViewById(R.id.advanced_search_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSearchActivity.this.finish();
				doTrackingTapped("CancelButton");
			}
		});
		
		final ImageView clear = (ImageView)findViewById(R.id.advanced_search_clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Resets all query state; notifyDataSetChanged rebuilds every row from the now
				// empty state.
				SearchQueryUtil.clearAll();
				getAdapter().notifyDataSetChanged();
				doTrackingTapped("ClearButton");
			}
		});
		
		final ImageView searchBtn = (ImageView)findViewById(R.id.advanced_search_btn);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 検索結果をクリアする
				SearchResultCache.clear();
				// The gender stored with the cached results is reset as well, so the results
				// screen starts without old data.
				SearchResultCache.setSearchUserInfoSex(null);
				
				// The gender chosen in the query becomes the saved user gender before the search
				// starts.
				final int userInfo = SearchQueryUtil.getUserInfoSex();
				updateUserInfoSex(userInfo);
				
				final Intent intent = new Intent();
				// The activity to launch is the class name returned by
				// getTargetActivityByShakeMode.
				intent.setClassName(getApplicationContext(), getTargetActivityByShakeMode());
				startActivity(intent);
				doTrackingTapped("SearchButton");
			}
		});
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch(id){
    	case DIALOG_BRAND_CATEGORY:
    		dialog = showBrandCategoryDialog();
    		break;
    		
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    private Dialog showBrandCategoryDialog(){
    	Dialog dialog = null;
    	
		// When the "brand_category" task for all genders is due, a spinner is returned and a
		// download starts; otherwise the list dialog is built from the local table.
		if(TaskScheduler.isUpdateDay(getApplicationContext(), "brand_category", UserInfo.SEX_ALL)){
			dialog = getProgressDialog();
		}else{
			dialog = getBrandCategoryDialog();
		}
		
		return dialog;
    }
    
	private int getBrandCategroSelectIndex(final List<BrandCategory> list) {
		// Returns -1 when nothing is selected or the list is null, which setSingleChoiceItems
		// shows as no checked entry. The loop does not break, so with duplicate codes the last
		// match wins.
		int index = -1;
		final BrandCategory selectBc = SearchQueryUtil.getBrandCategory();

		if(selectBc != null && list != null){
			for (int i = 0; i < list.size(); i++) {
				final String cd = list.get(i).getBrandCategoryCd();
				if(selectBc.getBrandCategoryCd().equals(cd)) {
					index = i;
				}
			}
			return index;
		}else{
			return index;			
		}
	}
    
	private List<BrandCategory> getBrandCategoryList(){
    	// Loaded from the database on first use and reused for later openings in this activity
    	// instance.
    	if (mBrandCategoryList == null) {
	   		final BrandCategoryDao dao = new BrandCategoryDao(this);
			mBrandCategoryList = dao.getSelectBrandCategoryList();
		}
		return mBrandCategoryList;
	}
	    
    private Dialog getBrandCategoryDialog(){
    	final List<BrandCategory> list = getBrandCategoryList();
		final Integer index = getBrandCategroSelectIndex(list);
		
		// Local adapter over the same list; inside this method it hides the activity's mAdapter
		// field.
		final BrandCategoryListAdapter mAdapter = new BrandCategoryListAdapter(list);
    	
    	// show() on the builder displays the dialog and returns it; onCreateDialog then hands that
    	// dialog to the managed-dialog system.
    	return new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.dialog_title_brand_category))
		.setPositiveButton(getString(R.string.advanced_search_not_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		// The not-selected button clears the category and also the brands, since brand
        		// choices depend on the category.
        		SearchQueryUtil.setBrandCategoryCd(null);
    			SearchQueryUtil.clearBrandList();

        		getAdapter().notifyDataSetChanged();
        		
        		removeDialog(DIALOG_BRAND_CATEGORY);
            }
        })
		.setNegativeButton(getString(R.string.label_cancel), null)
    	.setSingleChoiceItems(mAdapter, index, new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
			// which is a position in the list shown, and that list is mBrandCategoryList, filled
			// by getBrandCategoryList just before.
			BrandCategory bc = mBrandCategoryList.get(which);
			
			SearchQueryUtil.setBrandCategoryCd(bc);
			// Brands are kept only when the category tapped is the one that was preselected.
			// Example: preselected index 2; tapping 2 keeps the brands, tapping 4 clears them.
			if(index != which){
				SearchQueryUtil.clearBrandList();
			}
			getAdapter().notifyDataSetChanged();
			
			dialog.dismiss();
			// Removing the managed dialog makes the next showDialog rebuild it, so the checked
			// entry reflects the new selection.
			removeDialog(DIALOG_BRAND_CATEGORY);
    	}}).show();
    }

    private Dialog getProgressDialog(){
    	ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    mProgressDialog.setMessage(getString(R.string.label_data_update));
	    // Touching outside does not close the spinner; it closes when the download callback
	    // removes it.
	    mProgressDialog.setCanceledOnTouchOutside(false);

		final BrandCategoryAPI api = new BrandCategoryAPI(this, new BrandCategoryAPI.BrandCategoryAPIDelegate() {
	    	
	    	// Order matters: the update date is recorded first, so the following check in
	    	// showBrandCategoryDialog takes the local-list branch instead of downloading again;
	    	// then the spinner closes and the list opens.
	    	@Override
			public void onSuccess(){
	        	//ブランドカテゴリの更新日更新
	        	updateBrandCategoryTaskScheduler();
	        	
	        	//通信が終わったらダイアログを閉じる
	    		removeDialog(DIALOG_BRAND_CATEGORY);
	    		
	    		//ブランドカテゴリのリスト表示
	        	showBrandCategoryDialog();
			}
	
	    	// On failure only the spinner closes; no update date is saved, so the next opening
	    	// checks the scheduler again.
	    	@Override
			public void onFaild(){
	    		//通信が終わったらダイアログを閉じる
	    		removeDialog(DIALOG_BRAND_CATEGORY);
			}
	    });
		// The download runs on the shared thread pool while the spinner is returned and shown at
		// once.
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return mProgressDialog;
    }
    
	private void updateBrandCategoryTaskScheduler() {
		try {
			//更新日取得
			final String now = StringUtil.getDateStr(new Date());
			
			final TaskSchedulerDao dao = new TaskSchedulerDao(this);
			// Reuses the stored brand category schedule record when one exists, so only one is
			// kept.
			TaskScheduler task = dao.findBrandCategroy();
			//データがなければ新規作成
			if (task == null) {
				// A new record uses the same name and gender key that showBrandCategoryDialog
				// passes to isUpdateDay.
				task = new TaskScheduler("brand_category", UserInfo.SEX_ALL);
			}
			//更新時間設定
			task.setUpdatedAt(now);
			//更新時間保存
			dao.save(task);
		} catch (final AppException e) {
			// A failed save is only logged; the dialog flow after onSuccess continues anyway.
			e.printStackTrace();
		}
	}
	
	private void pushAdvancedSearchBrand() {
		final Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), AdvancedSearchBrandActivity.class.getName());
		// Started for a result so that onActivityResult redraws the brand row when the user comes
		// back.
		this.startActivityForResult(intent, REQUEST_CODE_BRAND);
	}
	
	private void pushAdvancedSearchItem() {
		final Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), AdvancedSearchCategoryLActivity.class.getName());
		// The item row opens the first-level category screen and is likewise redrawn on return.
		this.startActivityForResult(intent, REQUEST_CODE_ITEM);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions match mListViewContents. Rows 0, 1, 5, 6 and 7 take input through their own
		// controls, so clicks on them do nothing here.
		switch(position){
			case 2:
				showDialog(DIALOG_BRAND_CATEGORY);
				break;
			case 3:
				pushAdvancedSearchBrand();
				break;
			case 4:
				pushAdvancedSearchItem();
				break;
		}
	}

	    
    // / 検索条件行 /////////////////////////////////
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.not_reload_menu, menu);
	    return true;
	}
	
    // ブランドカテゴリー
    private View getBrandCategoryRow(){
    	// Inflates a new row on every call; nothing is recycled, because each position has its own
    	// layout.
    	View view = this.getLayoutInflater().inflate(R.layout.advanced_search_row, null);
    	LinearLayout contentView = (LinearLayout)view.findViewById(R.id.advanced_search_row_content);
    	mBrandCategoryTextView = new TextView(getApplicationContext());
    	mBrandCategoryTextView.setTextColor(Color.BLACK);
    	
    	BrandCategory bc = SearchQueryUtil.getBrandCategory();
    	if(bc != null){
    		mBrandCategoryTextView.setText(bc.getBrandCategoryName());
    	}
    	else{
    		mBrandCategoryTextView.setText(getString(R.string.advanced_search_not_select));
    	}
    	
    	contentView.addView(mBrandCategoryTextView);
    	
    	return view;
    }
    
    // ブランド
    private View getBrandRow(){
    	View view = this.getLayoutInflater().inflate(R.layout.advanced_search_row, null);
    	LinearLayout contentView = (LinearLayout)view.findViewById(R.id.advanced_search_row_content);
    	mBrandTextView = new TextView(getApplicationContext());
    	mBrandTextView.setPadding(5, 0, 0, 0);
    	mBrandTextView.setTextColor(Color.BLACK);
    	setBrandTextViewStr(mBrandTextView);
    	contentView.addView(mBrandTextView);
    	
    	return view;
    }
    
	// アイテム
    private View getItemRow(){
    	View view = this.getLayoutInflater().inflate(R.layout.advanced_search_row, null);
    	LinearLayout contentView = (LinearLayout)view.findViewById(R.id.advanced_search_row_content);
    	mItemTextView = new TextView(getApplicationContext());
    	mItemTextView.setTextColor(Color.BLACK);
    	setItemTextViewStr(mItemTextView);
    	contentView.addView(mItemTextView);
    	
    	return view;
    }
    
    // ブランドテキストに文字列を設定する
    private void setBrandTextViewStr(TextView textView){
    	List<Brand> brands = SearchQueryUtil.getBrandList();
    	// Brand names are joined with " / " and shown on at most two lines with a trailing
    	// ellipsis. Example: brands A, B and C give "A / B / C".
    	if(brands.size() != 0){
	    	StringBuffer buf = new StringBuffer();
	    	int i = 0;
	    	for(Brand b : brands){   
	    		String rep = "";
	    		
	    		if(i != 0){
	    			buf.append(" / ");
	    		}
	    		buf.append(b.getBrandName() + rep);
	    		i++;
	    	}
	    	textView.setText(buf.toString());
	    	textView.setMaxLines(2);
	    	textView.setEllipsize(TruncateAt.END);
    	}
    	else{
    		textView.setText(getString(R.string.advanced_search_not_select));
    	}
    }

	// アイテムテキストに文字列を設定する
    private void setItemTextViewStr(TextView textView){
    	List<CategoryL> lcateList = SearchQueryUtil.getLCategoryList();
    	List<CategoryM> mCateList = SearchQueryUtil.getMCategoryList();
    	// Only first-level categories decide emptiness. Their names are joined with no separator,
    	// then each second-level name is appended after "/". Example: L "Tops" with M "Shirts" and
    	// "Knit" gives "Tops/Shirts/Knit". With no L entries the row shows not-selected even if M
    	// entries exist.
    	if(lcateList.size() != 0){
    		StringBuffer buf = new StringBuffer();
    		for(CategoryL c : lcateList) {
    			buf.append(c.getCategoryLName());
    		}
    		for(CategoryM c : mCateList) {
    			buf.append("/");
    			buf.append(c.getCategoryMName());
	    	}	
	    	textView.setText(buf.toString());
	    	textView.setMaxLines(2);
	    	textView.setEllipsize(TruncateAt.END);
    	}
    	else{
    		textView.setText(getString(R.string.advanced_search_not_select));
    	}
    }
    
   /**
    * getView ignores convertView and builds every row anew from the current query state, so
    * notifyDataSetChanged is all any control needs to refresh the screen.
    */
   protected class AdvancedSearchAdapter extends BaseAdapter {
		 private TableRadioGroup mTableRadioGroup;

		 @Override
		public int getCount(){
			return mListViewContents.size();
		}
		
		@Override
		 public String getItem(int position) {
		   return mListViewContents.get(position);
		}
		
		@Override
		 public long getItemId(int position) {
		  return position;
		}

		@Override
		 public boolean isEnabled(int position){
			 return true;
		}
	
		@Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
			 // getCount keeps position within 0 to 7, which getContentView covers.
			 final View view = getContentView(position);
			 
			 // Rows built entirely in code, such as the price group, have no title view, so no
			 // label is set for them.
			 if (view.findViewById(R.id.advanced_search_title) != null) {
				 final TextView textView = (TextView)view.findViewById(R.id.advanced_search_title);
				 final String text = getItem(position);
				 
				 textView.setText(text);
			 }
			 
			 return view;
		 }
			
		 
		 // フリーワード検索テキストボックス
		 private View getFreeWordRowView(){
			 final View view = AdvancedSearchActivity.this.getLayoutInflater().inflate(R.layout.ad_search_free_word, null);
			 final EditText edt = (EditText)view.findViewById(R.id.free_word_edit_text);
			 edt.setSingleLine(true);
			 // The saved word is set before the watcher is attached, so filling the box does not
			 // write back to the query.
			 edt.setText(SearchQueryUtil.getSearchWord());
			 edt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(AdvancedSearchActivity.FREEWORD_MAX_LENGTH)});
			 edt.setHint(AdvancedSearchActivity.this.getString(R.string.advanced_search_free_word_hint));
			 edt.addTextChangedListener(new TextWatcher() {
				 @Override
				 public void afterTextChanged(Editable s) {
					 // Every edit stores the whole text; the filter caps it at 128 characters.
					 SearchQueryUtil.setSearchWord(s.toString());
				 }

				 @Override
				 public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					 }

				 @Override
				 public void onTextChanged(CharSequence s, int start,int before, int count) {
				 }

			 });
			 
			 return view;
		 }
		 
		 // 性別
		 private View getUserInfoRowView() {
			 // TODO 以下ほぼ同じ処理やからまとめる
			 final View view = AdvancedSearchActivity.this.getLayoutInflater().inflate(R.layout.ad_search_user_info_sex_row, null);
			 
			 final RadioButton womenRadio = (RadioButton)view.findViewById(R.id.radio_womens);
			 womenRadio.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // Acts only when the gender actually switches; tapping the active gender does
					 // nothing. Selections tied to the old gender are cleared, then the new gender
					 // is set in the query and saved with UPDATE_SERVER_INFO.
					 if (isMen()) {
						 SearchQueryUtil.setBrandCategoryCd(null);
						 SearchQueryUtil.clearBrandList();
						 SearchQueryUtil.clearCategoryList();
						 SearchQueryUtil.clearCategoryMList();

						 SearchQueryUtil.setUserInfoSex(UserInfo.SEX_WOMEN);
						 updateUserInfoSex(UserInfo.SEX_WOMEN, UPDATE_SERVER_INFO);

						 AdvancedSearchActivity.this.getAdapter().notifyDataSetChanged();					 }
				 }
			 });
			 
			 final RadioButton menRadio = (RadioButton)view.findViewById(R.id.radio_mens);
			 menRadio.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // Mirror of the women handler for switching to men.
					 if (isWomen()) {
						 SearchQueryUtil.setBrandCategoryCd(null);
						 SearchQueryUtil.clearBrandList();
						 SearchQueryUtil.clearCategoryList();
						 SearchQueryUtil.clearCategoryMList();

						 SearchQueryUtil.setUserInfoSex(UserInfo.SEX_MEN);
						 updateUserInfoSex(UserInfo.SEX_MEN, UPDATE_SERVER_INFO);

						 AdvancedSearchActivity.this.getAdapter().notifyDataSetChanged();					 }
				 }
			 });
			 
			 // The checked button comes from the activity's isWomen; any other value shows men.
			 if (AdvancedSearchActivity.this.isWomen()) {
				 womenRadio.setChecked(true);
			 } else {
				 menRadio.setChecked(true);
			 }
			 
			 return view;
		 }
		 
		 // 価格帯
		 private View getPriceRowView() {
			 final List<PriceScope> priceScopeList = Query.getPriceScopeList();
			 
			 // A new group is built for each row build; the field keeps the latest one so the
			 // click handlers clear the group now on screen.
			 mTableRadioGroup = new TableRadioGroup(getApplicationContext());
			 final List<TableRow> rows = createTableRowList(priceScopeList);
			 
			 for (final TableRow r: rows) {
				 mTableRadioGroup.addView(r);
			 }
			 
			 return mTableRadioGroup;
		 }
		 
		 private List<TableRow> createTableRowList(List<PriceScope> priceScopeList) {
			 final PriceScope selectPricrScope = SearchQueryUtil.getPriceScope();
			 TableRow row = null;
			 TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			 final int margin = AdvancedSearchActivity.this.getResources().getDimensionPixelSize(R.dimen.dip_5);
			 params.setMargins(margin, margin, 0 , 0);
			 final List<TableRow> rows = new ArrayList<TableRow>();
			 
			 for (int i = 0; i < priceScopeList.size(); i++) {
				 final PriceScope ps = priceScopeList.get(i);
				 // 2件ごとに新しい行を作る
				 if (i % 2 == 0) {
					 row = new TableRow(getApplicationContext());
					 row.setLayoutParams(params);
					 rows.add(row);
				 }
				 
				 final RadioButton rb = getRadioButton(ps.toString(), getResources().getDimension(R.dimen.font_size_13));
				 rb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // Tapping the checked scope again turns it off, clearing both the check
						 // and the query. Example: current id 3, tap 3 clears it; tap 4 selects 4.
						 final PriceScope current = SearchQueryUtil.getPriceScope();
						 if (current != null) {
							 if (ps.getId() == current.getId()) {
								 mTableRadioGroup.clearCheck();
								 SearchQueryUtil.clearPriceScope();
							 } else {
								 SearchQueryUtil.setPriceScope(ps);
							 }
						 } else {
							 SearchQueryUtil.setPriceScope(ps);
						 }
					}
				});
				 
				 // The button id is the scope id, so the group's checking and the preselect test
				 // below both compare by scope id.
				 rb.setId(ps.getId());
				 if (selectPricrScope != null) {
					 final Integer id = selectPricrScope.getId();
					 if (id != null) {
						 if (id == ps.getId()) {
							 rb.setChecked(true);
						 }
					 }
				 }
				 
				 row.addView(rb);
			 }
			 
			 // The last row also gets a bottom margin; this step assumes the scope list is not
			 // empty.
			 params = new TableLayout.LayoutParams();
			 params.setMargins(margin, margin, 0 , margin);
			 rows.get(rows.size() - 1).setLayoutParams(params);
			 
			 return rows;
		 }
		 
		 private RadioButton getRadioButton(String str, float fontSize) {
			 final RadioButton rb = new RadioButton(getApplicationContext());
			 final TableRow.LayoutParams params = new TableRow.LayoutParams(
					 LayoutParams.MATCH_PARENT
					 ,LayoutParams.WRAP_CONTENT);
			 // Zero width with weight 1 splits a row evenly between its two buttons; a lone button
			 // in the last row takes the full width.
			 params.width = 0;
			 params.height = getResources().getDimensionPixelSize(R.dimen.dip_35);
			 params.weight = 1;
			 
			 rb.setText(str);
			 rb.setTextColor(Color.BLACK);
			 // getDimension returns pixels, so the size is applied in pixel units.
			 rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			 rb.setLayoutParams(params);
			 
			 return rb;
		 }
		 
		 // 並び順
		 private View getSortRowView() {
			 final View view = AdvancedSearchActivity.this.getLayoutInflater().inflate(R.layout.ad_search_sort_row, null);
			 final RadioGroup group = (RadioGroup)view.findViewById(R.id.advanced_search_sort_group);
			 group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(RadioGroup group, int checkedId) {
					 // checkedId equals the sort's list position, because each button's id is
					 // replaced with i below.
					 SearchQueryUtil.setSortIndex(checkedId);
				 }
			});
			
			final Integer sortIndex = SearchQueryUtil.getSortIndex();
			List<Sort> sortList = Query.getSortList();
			for (int i = 0; i < sortList.size(); i++) {
				final RadioButton radio;
				
				// レイアウト上のラジオボタンをID名から取得する
				try {
					// Finds the layout button named advanced_search_sort_row_<i> by reflection; if
					// the layout has fewer buttons than there are sorts, the lookup fails and that
					// sort is skipped.
					final int viewId = R.id.class.getField("advanced_search_sort_row_" + i).getInt(null);
					radio = (RadioButton)view.findViewById(viewId);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				final Sort s = sortList.get(i);
				radio.setText(s.getName());
				// Ids are replaced after the group listener is attached, so later checks,
				// including the preselect below, report the list index.
				radio.setId(i);
				
				if (sortIndex == i) {
					radio.setChecked(true);
				}
			}
			  
			return view;
		 }
		 
		 /**
		  * Shared by the three sale-status boxes; each box's id is the status index added to or
		  * removed from the query.
		  */
		 private OnCheckedChangeListener checkBoxListener = new OnCheckedChangeListener() {
				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final CheckBox cb = (CheckBox) buttonView;
				final Integer id = cb.getId();
				 
				if (isChecked) {
					SearchQueryUtil.addSaleStatusIndex(id);
				} else {
					SearchQueryUtil.removeSaleStatusIndexList(id);
				}
			}
		};
		
		// 販売条件
		 private View getSaleStatusRowView() {
			 // Read at indexes 1 to 3, matching the ids given to the boxes; index 0 is not used
			 // here.
			 final boolean[] selectStatus = SearchQueryUtil.getSaleStatusCheckedArray();
			 final View view = AdvancedSearchActivity.this.getLayoutInflater().inflate(R.layout.ad_search_sell_status, null);
			 
			 final CheckBox cbs = (CheckBox) view.findViewById(R.id.sell_status_sale);
			 // The checked state is set before the listener is attached, so building the row does
			 // not add the same index to the query again.
			 cbs.setChecked(selectStatus[1]);
			 cbs.setId(1);
			 cbs.setOnCheckedChangeListener(checkBoxListener);
			 
			 final CheckBox cba = (CheckBox) view.findViewById(R.id.sell_status_rearrive);
			 cba.setChecked(selectStatus[2]);
			 cba.setId(2);
			 cba.setOnCheckedChangeListener(checkBoxListener);
			 
			 final CheckBox cbr = (CheckBox) view.findViewById(R.id.sell_status_reserve);
			 cbr.setChecked(selectStatus[3]);
			 cbr.setId(3);
			 cbr.setOnCheckedChangeListener(checkBoxListener);
			 
			 return view;
		 }

		 private View getContentView(final int position){
			 final View contentView;
			 
			 // Each case builds the control row for the label at the same position in
			 // mListViewContents.
			 switch (position) {
			 case 0:
				 contentView = getFreeWordRowView();
				 break;
			 case 1:
				 contentView = getUserInfoRowView();
				 break;
			 case 2:
				 contentView = getBrandCategoryRow();
				 break;
			 case 3:
				 contentView = getBrandRow();
				 break;
			 case 4:
				 contentView = getItemRow();
				 break;
			 case 5:
				 contentView = getPriceRowView();
				 break;
			 case 6:
				 contentView = getSaleStatusRowView();
				 break;
			 case 7:
				 contentView = getSortRowView();
				 break;

			 default:
				 contentView = null;
				 break;
			 }
			 
			 return contentView;
		 }
	 }
    
	/**
	 * Feeds the single-choice category dialog; each entry shows the category name and an icon
	 * chosen by its gender flag.
	 */
	private class BrandCategoryListAdapter extends BaseAdapter {
		private List<BrandCategory> brandCategoryList = null;
		
		public BrandCategoryListAdapter(List<BrandCategory> list){
			brandCategoryList = list;
		}
		@Override
		public int getCount() {
			return brandCategoryList.size();
		}

		@Override
		public BrandCategory getItem(int position) {
			return brandCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every item uses the same view class, so a recycled view can be reused as it is.
			DialogBrandCategoryView view = (DialogBrandCategoryView)convertView;
			if(view == null){
				view = new DialogBrandCategoryView(getApplicationContext());
			}
			
			BrandCategory bc = getItem(position);

			view.setText(bc.getBrandCategoryName());
			view.setImageResource(getImageResource(bc));
			return view;
		}
		
		/**
		 * Maps the unisex, women and men flags to their icons; any other flag gives null.
		 */
		private Integer getImageResource(BrandCategory bc){
			Integer resource = null;
			
			if(bc.getSexFlg() == UserInfo.UNISEX){
				resource = R.drawable.brand_category_all;
			}else if(bc.getSexFlg() == UserInfo.SEX_WOMEN){
				resource = R.drawable.brand_category_womens;
			}else if(bc.getSexFlg() == UserInfo.SEX_MEN){
				resource = R.drawable.brand_category_mens;
			}
			
			return resource;
		}
	}
}
