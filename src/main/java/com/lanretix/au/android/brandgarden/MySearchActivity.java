/*
 * Lists the saved search queries, lets the user check rows and delete them or delete all of them,
 * rename their labels in an edit mode, and open a query's item list. The queries are loaded from
 * QueryDao into mQueryList, and the adapter draws its rows from that same list. The edit button
 * switches how rows are drawn. Label changes are only set on the in-memory Query objects until
 * updateQueryList saves them all. Deletes go through the DAO and are followed by a full reload. A
 * message overlaid on the list is shown only while it is empty.
 */
package com.lanretix.au.android.brandgarden;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.dao.QueryDao;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.utils.StringUtil;
import com.lanretix.au.android.brandgarden.view.CustomCheckedTextView;
import com.lanretix.au.android.brandgarden.view.MySearchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class MySearchActivity extends BaseListViewActivity<MySearchActivity.MySearchAdapter> {
	/**
	 * Kept as one list instance for the activity's lifetime; updateQueryAndListView empties and
	 * refills it in place, so adapter positions always index into it.
	 */
	private List<Query> mQueryList;
	private FrameLayout mFrameLayout;
	private ImageView mEditBtnView;
	private ImageView mAllDeleteView;
	private ImageView mDeleteView;
	/**
	 * Chooses the row layout in setView; isAnimation is true only for the 400 ms after edit mode
	 * is entered, so rows drawn in that window slide in.
	 */
	private boolean isLabelEditMode   = false;
	private boolean isAnimation       = false;
	private TextView mMessageView;
	private Handler  mHandler         = new Handler();
	
	/**
	 * Entering edit mode disables both delete buttons and opens the animation window; leaving it
	 * saves every query, because label edits so far live only on the Query objects.
	 * notifyDataSetInvalidated makes every row rebind in the new mode.
	 */
	private View.OnClickListener mEditLabelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!isLabelEditMode) {
				isLabelEditMode = true;
				isAnimation = true;
				// Cancels a purger still pending from an earlier tap, so the 400 ms window always
				// counts from the latest entry into edit mode.
				mHandler.removeCallbacks(purger);
				mHandler.postDelayed(purger, 400);
				changBtnViewEnabled(false);
			}
			else {
				isLabelEditMode = false;
				changBtnViewEnabled(true);
				updateQueryList();
			}
			
			getAdapter().notifyDataSetInvalidated();
			doTrackingTapped("EditButton");
		}
	};
	
	private Runnable purger = new Runnable() {
		@Override
		public void run() {
			isAnimation = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The frame wraps the inflated layout so addMysearchMessageView can stack the empty-list
		// message on top of the list.
		mFrameLayout = new FrameLayout(this);
	    LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.my_search, null);
	    
		mFrameLayout.addView(layout);
		setContentView(mFrameLayout);
		
		// Both use findViewById, so they must follow setContentView; setFooterView also assigns
		// the button fields that changBtnViewEnabled needs.
		setHeaderView();
		setFooterView();
		
		QueryDao dao = new QueryDao(this);
		
		mQueryList = dao.findAll();
		
		mListView = (ListView)findViewById(R.id.my_search_list_view);
		// Multiple choice mode makes getCheckedItemPositions record which rows are checked, which
		// the selected-delete path reads.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		mAdapter = new MySearchAdapter();
		mListView.setAdapter(mAdapter);
		// The message view is created and attached once here; later calls only update its
		// visibility.
		addMysearchMessageView();
		showNotMySearchMessage();
	}
	
	private int getMessageViewVisibility() {
		return mQueryList.size() == 0 ? View.VISIBLE : View.GONE;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		doTrackingPageView();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The list is reloaded on return, because the items could have changed while this screen
		// was in the background. Label edits not yet saved are stored first so the reload keeps
		// them.
		if(isLabelEditMode) {
			updateQueryList();
		}
		updateQueryAndListView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected ListView getListView() { 
		return mListView;
	}

	protected MySearchAdapter getAdapter() { 
		return mAdapter;
	}
	
	@Override
	protected void setHeaderView() {
		View header = findViewById(R.id.my_search_header);
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		header.setLayoutParams(p);
		
		ImageView topBtn = (ImageView) findViewById(R.id.my_search_top);
		topBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushTopIntent();
				doTrackingTapped("TopButton");
			}
		});
	}
	
	/**
	 * true is normal mode (delete buttons enabled, edit image off); false is edit mode, where
	 * deleting is blocked while labels are changed.
	 */
	private void changBtnViewEnabled(boolean status) {
		mAllDeleteView.setEnabled(status);
		mDeleteView.setEnabled(status);
		
		if(status) {
			mEditBtnView.setBackgroundResource(R.drawable.btn_edit_off);
		}
		else {
			mEditBtnView.setBackgroundResource(R.drawable.btn_edit_on);
		}
	}
	
	@Override
	protected void setFooterView() {
		View footer = findViewById(R.id.my_search_footer);
		LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
		footer.setLayoutParams(p);

		mEditBtnView = (ImageView) findViewById(R.id.my_search_edit_btn);
		mEditBtnView.setOnClickListener(mEditLabelClickListener);
		
		setFooterAction();
	}

	private void setFooterAction() {
		mDeleteView = (ImageView) findViewById(R.id.my_search_delete);
		mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCheckedQueryDeleteConfirmDialog();
				doTrackingTapped("DeleteButton");
			}
		});
		
		mAllDeleteView = (ImageView) findViewById(R.id.my_search_delete_all);
		mAllDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no queries the dialog is not shown and no tap is tracked.
				if(getQueryList().size() != 0) {
					showAllQueryDeleteConfirmDialog();
					doTrackingTapped("AllDeleteButton");
				}
			}
		});

	}
	
	/**
	 * Saves every query in the list, whether or not its label changed, through a fresh QueryDao.
	 */
	private void updateQueryList() {
		List<Query> list = getQueryList();
		QueryDao dao = new QueryDao(this);
		for(Query q : list) {
			dao.save(q);
		}
	}
	
	/**
	 * After a reload, positions may refer to different queries, so checked states are cleared, and
	 * the empty message is re-evaluated against the new size.
	 */
	private void updateQueryAndListView() {
		getQueryList().clear();
		QueryDao dao = new QueryDao(this);
		List<Query> list = dao.findAll();
		getQueryList().addAll(list);
		getAdapter().notifyDataSetChanged();
		getListView().clearChoices();
		showNotMySearchMessage();
	}
	
	/**
	 * All positions are resolved against the list before it is reloaded; deleting only touches the
	 * DAO, so the indices stay valid inside the loop. Example: rows 0 and 2 checked deletes
	 * list.get(0) and list.get(2), then reloads once.
	 */
	private void deleteCheckedQuery() {
		List<Long> checkedPostions = getCheckedPositions();
		QueryDao dao = new QueryDao(this);
		for(Long position : checkedPostions) {
			int p = Integer.valueOf(position.toString());
			Query q = getQueryList().get(p);
			dao.delete(q);
		}
		updateQueryAndListView();
	}
	
	/**
	 * The sparse array can hold false entries for rows that were checked and then unchecked, so
	 * only true values count. Example: {1:true, 3:false} gives [1].
	 */
	private List<Long> getCheckedPositions() {
		SparseBooleanArray states = getListView().getCheckedItemPositions();
		int count = states.size();
		List<Long> checkedPostions = new ArrayList<Long>();
		for(int i = 0; i < count; i++) {
			if(states.valueAt(i)) {
				checkedPostions.add(Long.valueOf(states.keyAt(i)));
			}
		}
		
		return checkedPostions;
	}
	
	private void showCheckedQueryDeleteConfirmDialog() {
		// Does nothing at all when no row is checked.
		if(getCheckedPositions().size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm_selected_delete));
			builder.setPositiveButton(getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteCheckedQuery();
						}
					});
			builder.setNegativeButton(getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.show();
		}
	}
	
	private void showAllQueryDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_all_delete));
		builder.setPositiveButton(getString(R.string.label_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAllQuery();
					}
				});
		builder.setNegativeButton(getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}
	
	/**
	 * The list is reloaded only when the DAO reports at least one deleted row.
	 */
	private void deleteAllQuery() {
		QueryDao dao = new QueryDao(this);
		int count = dao.deleteAll();
		if(count != 0) {
			updateQueryAndListView();
		}
	}
	
	private List<Query> getQueryList() {
		return mQueryList;
	}
	
	/**
	 * Makes the query the current search and clears cached results so the item list does not show
	 * an earlier search, records its use time, then opens ItemListActivity.
	 */
	private void pushItemList(Query query) {
        SearchQueryUtil.setQuery(query);
        SearchResultCache.clear();
        updateUseAt(query);
        updateUserInfoSex(query.getUserInfoSex());
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), ItemListActivity.class.getName());
        startActivity(intent);
	}
	
	/**
	 * Stamps the query with the current date string and saves it at once.
	 */
	private void updateUseAt(Query query) {
		String now = StringUtil.getDateStr(new Date());
		query.setUseAt(now);
		QueryDao dao = new QueryDao(this);
		dao.save(query);
	}
	
	@SuppressLint("NewApi")
	private void showEditViewDialog(final EditText insideEditView, final Query query) {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        final EditText editText = new EditText(this);
        editText.setLayoutParams(params);
        editText.setText(insideEditView.getText().toString());
        layout.addView(editText);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.mysearch_edit)).setView(layout);
		builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String str = editText.getText().toString();
				insideEditView.setText(str);
				query.setLabel(str);
			}
		});
		builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The keyboard is requested once the dialog is shown, when the EditText is on
				// screen.
				AubgUtil.showKeyboard(editText);
			}
		});
		dialog.show();
	}
	
	/**
	 * Created lazily on first use, with its first visibility taken from the current list size.
	 */
	private TextView getNotMySearchMessageView() {
		if(this.mMessageView == null) {
			this.mMessageView = new TextView(this);
			this.mMessageView.setText(getString(R.string.not_mysearch));
			this.mMessageView.setTextColor(Color.BLACK);
			this.mMessageView.setTextSize(16);
			
			int visibility = getMessageViewVisibility();
			this.mMessageView.setVisibility(visibility);
			
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			
			this.mMessageView.setLayoutParams(p);
		}
		return mMessageView;
	}
	
	private void addMysearchMessageView() {
		RelativeLayout layout = new RelativeLayout(this);
		TextView textView = getNotMySearchMessageView();
		layout.addView(textView);
		mFrameLayout.addView(layout);
	}
	
	private void showNotMySearchMessage() {
		TextView tv = getNotMySearchMessageView();
		int visibility = getMessageViewVisibility();
		tv.setVisibility(visibility);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.not_reload_menu, menu);
		return true;
	}
	
	protected class MySearchAdapter extends BaseAdapter {

		/**
		 * One AnimationSet is shared by every row, so rows started together slide in together.
		 */
		private AnimationSet mAnimationSet = new AnimationSet(true);
		
		public MySearchAdapter() {
            // Each row starts 800 pixels to the right and slides to its place over 700 ms with a
            // bounce.
            TranslateAnimation t = new TranslateAnimation(800f, 0.0f, 0.0f, 0.0f);
            t.setDuration(700);
            mAnimationSet.addAnimation(t);
            mAnimationSet.setInterpolator(new BounceInterpolator());
		}
		
		private AnimationSet getAnimationSet() {
			return this.mAnimationSet;
		}
		
		@Override
		public int getCount() {
			return getQueryList().size();
		}

		@Override
		public Query getItem(int position) {
			return getQueryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Recycled rows may have been drawn in the other mode, so setView must set the
			// visibility of both row parts each time.
			if (view == null) {
				view = new MySearchView(getApplicationContext());
			}
			
			setView(view, position);
			return view;
		}

		private void setView(View view, int position) {
			Query q = getQueryList().get(position);
			if(isLabelEditMode) {
				setLabelEditView(view, q);
			}
			else {
				setCheckBoxView(view, q);
			}
		}
		
		private void setLabelEditView(final View view, final Query q) {
			view.findViewById(R.id.my_search_checked_view).setVisibility(View.GONE);
			view.findViewById(R.id.my_search_label_view).setVisibility(View.VISIBLE);
			
			final EditText editText = (EditText) view.findViewById(R.id.my_search_label_edit);
			editText.setVisibility(View.VISIBLE);
			editText.setTag(q);
			editText.setText(q.getLabel());
			// Consumes every touch, so the EditText itself never handles them; a release right
			// after a down (whose action value is 0, as is the initial state) or after a move
			// opens the edit dialog instead.
			editText.setOnTouchListener(new View.OnTouchListener() {
				int beforeEvent = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if((beforeEvent == 0 || beforeEvent == MotionEvent.ACTION_MOVE) && event.getAction() == MotionEvent.ACTION_UP) {
						Query query = (Query)v.getTag();
						showEditViewDialog(editText, query);
					}
					beforeEvent = event.getAction();
					return true;
				}});
			
			// Only rows bound during the 400 ms after entering edit mode animate; later rebinds
			// show rows in place.
			if(isAnimation) {
				AnimationSet animationSet = getAnimationSet();
				view.startAnimation(animationSet);
			}
		}
		
		private void setCheckBoxView(View view, final Query q) {
			// Clears any slide-in animation left on a recycled row from edit mode.
			view.setAnimation(null);
			
			view.findViewById(R.id.my_search_checked_view).setVisibility(View.VISIBLE);
			view.findViewById(R.id.my_search_label_view).setVisibility(View.GONE);

			CustomCheckedTextView t = (CustomCheckedTextView) view.findViewById(R.id.my_search_checked_textview);
			t.setText(q.getLabel());
			t.setTag(q);
			
			// Touches left of this x are not consumed here and get their default handling; touches
			// at or right of it highlight the row while pressed and open the item list on release.
			final int p = t.getCheckedLeftposition();
			t.setOnTouchListener(new View.OnTouchListener() {
				int beforeEvent = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(p > event.getX()) {
						return false;
					}
					
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						((RelativeLayout)v.getParent()).setBackgroundResource(R.color.white);
					}
					else if(event.getAction() == MotionEvent.ACTION_DOWN) {
						((RelativeLayout)v.getParent()).setBackgroundResource(R.color.press_view_color);
					}
					// A release directly after a down (action value 0, as is the initial state) or
					// after a move counts as a tap and opens the query's item list.
					if((beforeEvent == 0 || beforeEvent == MotionEvent.ACTION_MOVE) && event.getAction() == MotionEvent.ACTION_UP) {
						Query q = (Query)v.getTag();
						pushItemList(q);
						doTrackingTapped("MySearch");
					}
					
					beforeEvent = event.getAction();
					return true;
				}});
		}
	}
}// End Activity
