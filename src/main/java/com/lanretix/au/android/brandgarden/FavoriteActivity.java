/*
 * Shows the current user's saved favorites for their sex from FavoriteDao in a list, with filters
 * by brand and by two category levels, an edit mode that deletes selected or all favorites, and
 * background refreshing of item details and images. On start, searchItemFromAPI loads favorites
 * and filter lists from the DAO, and confirmItemDetail sends unconfirmed model codes to
 * FavoriteSearchAPI. Its onSuccess writes the returned details back, marks missing items deleted,
 * and after a delay downloads images and checks again. Filter dialogs store row indexes, which
 * searchFavorites turns into codes for the matching DAO query. reloadFavorite appends those
 * results to the list that backs the adapter, and reload runs a separate full refresh under a
 * progress dialog.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.FavoriteSearchAPI;
import com.lanretix.au.android.brandgarden.api.image.ItemImageDownloaderBackground;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;
import com.lanretix.au.android.brandgarden.view.FavoriteAdapter;
import com.lanretix.au.android.brandgarden.view.FavoriteAdapterDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteActivity extends BaseListViewActivity<FavoriteAdapter>
                              implements FavoriteSearchAPI.FavoriteSearchAPIDelegate, FavoriteAdapterDelegate {

    /**
     * Ids for showDialog and removeDialog, mapped to builders in onCreateDialog; each dialog is
     * removed after use so the next showDialog rebuilds it from the current lists and selections.
     */
    private static final int DIALOG_BRAND = 10000;
    private static final int DIALOG_CATEGORYL = 10001;
    private static final int DIALOG_CATEGORYM = 10002;
    private static final int DIALOG_DELETE = 10003;
    private static final int DIALOG_DELETE_ALL = 10004;
    private static final int DIALOG_PROGRESS = 10005;
    private static final int DIALOG_FAILED = 10006;

    /**
     * Result code checked in onActivityResult; when it is returned, the filter lists are read
     * again and the list is reloaded with every filter cleared.
     */
    public static final int RESULT_DELETE_CODE = 20000;

    /**
     * Backing list the adapter is built with in getAdapter, so it is changed in place (clear, then
     * addAll) rather than replaced.
     */
    private List<Favorite> mItemList;
    /**
     * Sources of the filter dialogs, whose row 0 is a "not selected" entry, so a selected index i
     * maps to element i - 1 of these lists.
     */
    private List<Brand> mBrandList;
    private List<CategoryL> mCategoryLList;
    private List<CategoryM> mCategoryMList;
    /**
     * Favorites found unconfirmed by the last confirmItemDetail call; onSuccess updates each one
     * and then empties the list.
     */
    private List<Favorite> mConfirmList;

    /**
     * mAPI drives the repeating confirm cycle and reports to this activity, while mReloadAPI
     * serves a user reload and reports to mFavoriteSearchAPIDelegate.
     */
    private FavoriteSearchAPI mAPI;
    private FavoriteSearchAPI mReloadAPI;

    private FrameLayout mFrame;
    private ImageView mBrandButton;
    private ImageView mItemButton;
    private ImageView mDeleteButton;
    private ImageView mAllDeleteButton;
    private int mBrandSelectedIndex = 0;
    private int mCategoryLSelectedIndex = 0;
    /**
     * Saved when the large-category dialog opens and restored if the middle-category dialog is
     * cancelled, so an abandoned choice leaves the filter unchanged.
     */
    private int mCategoryLPrevIndex = 0;
    private int mCategoryMSelectedIndex = 0;
    /**
     * When false, the next onStart skips clearing and reloading; onStart sets it back to true, so
     * only one start is skipped.
     */
    private boolean isSearch = true;
    private boolean isEditing = false;
    /**
     * Whether the confirm cycle should go on: onSuccess schedules the next round only while it is
     * true, and that round stores confirmItemDetail's result here, which is false once nothing
     * unconfirmed is left.
     */
    private boolean isConfirm = true;
    /**
     * True between onStop and onRestart; while set, onSuccess does not schedule the delayed image
     * and confirm round.
     */
    private boolean isStopped = false;
    private ItemImageDownloaderBackground mBackgroundAPI;
    private ItemImageDownloaderBackground mReloadBackgroundAPI;

    /**
     * Records Y on touch down and, on release, reports a flick when vertical travel exceeds 100
     * pixels either way; returning false lets the ListView still scroll and handle clicks.
     */
    private View.OnTouchListener mListOnFlickedListener = new View.OnTouchListener() {
    	private static final float FLICK_RANGE = 100;
    	private float touchY;
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		switch( event.getAction() ){
    		case MotionEvent.ACTION_DOWN:
    			touchY = event.getY();
    			break;
    		case MotionEvent.ACTION_UP:
    			// Downward flick, for example down at 100 and up at 250, since 100 < 250 - 100;
    			// the next test catches upward flicks such as 300 to 150.
    			if( touchY < event.getY() - FLICK_RANGE ){
    				doTrackingFlicked("ModelList");
    			}
    			if( touchY > event.getY() + FLICK_RANGE ) {
    				doTrackingFlicked("ModelList");
    			}
    			break;
    		}
    		return false;
    	}
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        makeView();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	isStopped = true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        cancelAPI();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	isStopped = false;
    }

    @Override
    protected void onStart() {
    	confirmChangedUserInfo();

    	super.onStart();
    	// Full refresh: the list and adapter are emptied and the footer shown before the DAO is
    	// read again and a confirm round starts.
    	if (isSearch) {
    		clearItemList();
    		visibleFooter();
    		searchItemFromAPI();
    	}
    	isSearch = true;

    	doTrackingPageView();
    }

    @Override
    protected void startOnAPI() {
        // The clear does not notify the adapter here; reloadFavorite inside searchItemFromAPI
        // notifies after refilling.
        super.startOnAPI();
        getItemList().clear();
        searchItemFromAPI();
    }

    @Override
    protected void reload() {
        // Shows progress first, then leaves edit mode, clearing any selection, and resets filters
        // so the refreshed list is unfiltered. The dialog closes in
        // mBackgroundDownloadDelegate.onFinished, in the reload delegate's onFaild, or at once
        // when there are no favorites.
        super.reload();
        showDialog(DIALOG_PROGRESS);
        transitionNormalMode();
        isEditing = false;
        turnoffConditionState();
        reloadConfirmItemDetail();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isSearch = false;
		// A delete on the detail screen can drop brands or categories, so the lists are read again
		// and all indexes reset to 0 before querying; stale indexes could otherwise point past the
		// end of the shorter lists.
		if (resultCode == RESULT_DELETE_CODE) {
			FavoriteDao dao = new FavoriteDao(getApplicationContext());
			mBrandList = dao.findBrandList(getUserInfoSex().toString());
			mCategoryLList = dao.findCategoryLList(getUserInfoSex().toString());
			turnoffConditionState();
			getItemList().clear();
			reloadFavorite(searchFavorites());
		}
	}

    private void makeView() {
        mFrame = getMainFrame();
        setContentView(mFrame);
        setHeaderView();
        setFooterView();
        setListView();
    }

    private void clearItemList() {
    	getItemList().clear();
    	getAdapter().notifyDataSetChanged();
    }

    private FrameLayout getMainFrame() {
        FrameLayout frame = new FrameLayout(this);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.favorite_list, null);
        frame.addView(layout);
        return frame;
    }

    private void setListView(){
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        getListView().addFooterView(getFooterView());
        getListView().setAdapter(getAdapter());
    }

    @Override
    protected void setHeaderView() {
        //Header
        View headerView = findViewById(R.id.favorite_list_header);
        LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
        headerView.setLayoutParams(p);

        //TopButton
        ImageView btnTop = (ImageView)findViewById(R.id.favorite_list_btn_top);
        btnTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pushTopIntent();
                doTrackingTapped("TopButton");
            }
        });
    }

    /**
     * Shows the filter buttons, hides both delete buttons and drops any selection held by the
     * adapter.
     */
    private void transitionNormalMode() {
    	((ImageView)findViewById(R.id.favorite_btn_edit)).setImageResource(R.drawable.btn_edit_off);
    	mBrandButton.setVisibility(View.VISIBLE);
    	mItemButton.setVisibility(View.VISIBLE);
    	mDeleteButton.setVisibility(View.GONE);
    	mAllDeleteButton.setVisibility(View.GONE);
    	if (getAdapter().getSelectedCount() > 0) {
    		getAdapter().clearSelected();
    	}
    }

    /**
     * The delete button stays disabled until onClick sees at least one selected row.
     */
    private void transitionEditMode() {
    	((ImageView)findViewById(R.id.favorite_btn_edit)).setImageResource(R.drawable.btn_edit_on);
    	mBrandButton.setVisibility(View.GONE);
    	mItemButton.setVisibility(View.GONE);
    	mDeleteButton.setVisibility(View.VISIBLE);
    	mDeleteButton.setEnabled(false);
    	mAllDeleteButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * The title carries the item count, and delete-all is enabled only when the count is above
     * zero; mItemList is read directly, so getItemList must have created it first.
     */
    private void setCountTitle() {
    	int count = mItemList.size();
        TextView tv = (TextView)findViewById(R.id.favorite_title);
        tv.setText(getString(R.string.favorite_title, count));
        if (count > 0) {
        	mAllDeleteButton.setEnabled(true);
        } else {
        	mAllDeleteButton.setEnabled(false);
        }
    }

    @Override
    protected void setFooterView() {
        //Footer
        View footerView = findViewById(R.id.favorite_list_footer);
        LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
        footerView.setLayoutParams(p);

        // Brand and item open the filter dialogs, delete and all-delete open confirmations, and
        // the edit button switches modes.
        mBrandButton = (ImageView)findViewById(R.id.favorite_list_btn_brand);
        mBrandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showDialog( DIALOG_BRAND );
            	doTrackingTapped("BrandSearchButton");
            }
        });

        mItemButton = (ImageView)findViewById(R.id.favorite_list_btn_item);
        mItemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showDialog( DIALOG_CATEGORYL );
            	doTrackingTapped("ItemSearchButton");
            }
        });

        mDeleteButton = (ImageView)findViewById(R.id.favorite_list_btn_delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showDialog( DIALOG_DELETE );
            	doTrackingTapped("DeleteButton");
            }
        });

        mAllDeleteButton = (ImageView)findViewById(R.id.favorite_list_btn_all_delete);
        mAllDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showDialog( DIALOG_DELETE_ALL );
            	doTrackingTapped("AllDeleteButton");
            }
        });

        ImageView editView = (ImageView)findViewById(R.id.favorite_btn_edit);
        editView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The transition is chosen from the old value, which is flipped afterwards.
            	if (isEditing) {
            		transitionNormalMode();
            	} else {
            		transitionEditMode();
            	}
            	isEditing = !isEditing;
            	doTrackingTapped("EditButton");
            }
        });
    }

    @Override
    protected Dialog onCreateDialog( int id ){
        Dialog dialog;
        switch (id) {
        case DIALOG_BRAND:
            dialog = showBrandDialog();
            break;

        case DIALOG_CATEGORYL:
            dialog = showCategoryLDialog();
        	break;

        case DIALOG_CATEGORYM:
            dialog = showCategoryMDialog();
        	break;

        case DIALOG_DELETE:
        	dialog = showDeleteDialog();
        	break;

        case DIALOG_DELETE_ALL:
        	dialog = showDeleteAllDialog();
        	break;

        case DIALOG_PROGRESS:
        	dialog = showProgressDialog();
        	break;
        
        case DIALOG_FAILED:
        	dialog = showFailedMessageDialog();
        	break;

        default:
            dialog = super.onCreateDialog( id );
            break;
        }
        return dialog;
    }

    private Dialog showBrandDialog(){
        // With no brands the dialog is not built, so tapping the brand button does nothing.
        if( mBrandList == null || mBrandList.size() < 1 ) return null;
        List<String> nameList = new ArrayList<String>( mBrandList.size() + 1 );
        nameList.add(getString(R.string.advanced_search_not_select));
        for (Brand b : mBrandList) {
        	nameList.add(b.getBrandName());
        }
        String[] names = nameList.toArray(new String[0]);

        return new AlertDialog.Builder( this )
        .setTitle( getString(R.string.favorite_dialog_brand) )
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	removeDialog( DIALOG_BRAND );
            }
        })
        .setSingleChoiceItems( names, mBrandSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Row 0 means no brand filter, so the button icon shows whether a brand filter is
            	// active.
            	if (which == 0) {
            		mBrandButton.setImageResource(R.drawable.btn_brand_refine);
            	} else {
            		mBrandButton.setImageResource(R.drawable.btn_brand_refine_on);
            	};
            	// With brands [A, B], picking B gives which = 2, and searchFavorites then reads
            	// mBrandList.get(1).
            	mBrandSelectedIndex = which;
            	getItemList().clear();
        		reloadFavorite(searchFavorites());
            	removeDialog(DIALOG_BRAND);
            }
        })
        .create();
    }

    private Dialog showCategoryLDialog(){
        if( mCategoryLList == null || mCategoryLList.size() < 1 ) return null;
        List<String> nameList = new ArrayList<String>( mCategoryLList.size() + 1 );
        nameList.add(getString(R.string.advanced_search_not_select));
        for (CategoryL c : mCategoryLList) {
        	nameList.add(c.getCategoryLName());
        }
        String[] names = nameList.toArray(new String[0]);

        // Saved before a new choice overwrites the index, so the middle-category dialog can
        // restore it on cancel.
        mCategoryLPrevIndex = mCategoryLSelectedIndex;

        return new AlertDialog.Builder( this )
        .setTitle( getString(R.string.favorite_dialog_item) )
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	removeDialog(DIALOG_CATEGORYL);
            }
        })
        .setSingleChoiceItems( names, mCategoryLSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Set before the middle-category dialog opens, because showCategoryMDialog reads
            	// it to find the chosen large category.
            	mCategoryLSelectedIndex = which;
            	// Choosing "not selected" clears both category levels and reloads at once; any
            	// other row waits for a middle-category choice before reloading.
            	if (which == 0) {
            		mItemButton.setImageResource(R.drawable.btn_item_refine);
            		mCategoryMSelectedIndex = 0;
                	getItemList().clear();
            		reloadFavorite(searchFavorites());
            	} else {
            		showDialog(DIALOG_CATEGORYM);
            	}
            	removeDialog(DIALOG_CATEGORYL);
            }
        })
        .create();
    }

    /**
     * Row 0 repeats the large-category name and means every middle category under it: index 0
     * leaves categoryMCd null, so searchFavorites filters by the large category alone. Rows from 1
     * up are the middle categories, and -1 as the checked item leaves nothing preselected.
     */
    private Dialog showCategoryMDialog(){
    	CategoryL c = null;
    	if (mCategoryLSelectedIndex > 0) {
    		c = mCategoryLList.get(mCategoryLSelectedIndex - 1);
    	}

    	FavoriteDao dao = new FavoriteDao(getApplicationContext());
    	// Kept apart until a choice is made, so cancelling leaves the list of the current filter.
    	final List<CategoryM> categoryMList = dao.findCategoryMList(c.getCategoryLCd(), getUserInfoSex().toString());
        if( categoryMList == null || categoryMList.size() < 1 ) return null;
        List<String> nameList = new ArrayList<String>( categoryMList.size() + 1 );
        nameList.add(c.getCategoryLName());
        for (CategoryM categoryM : categoryMList) {
        	nameList.add(categoryM.getCategoryMName());
        }
        String[] names = nameList.toArray(new String[0]);

        return new AlertDialog.Builder( this )
        .setTitle( c.getCategoryLName() )
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The cancel button and the back key both restore the saved large-category index
            	// and leave the list as it was.
            	mCategoryLSelectedIndex = mCategoryLPrevIndex;
            	removeDialog(DIALOG_CATEGORYM);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	mCategoryLSelectedIndex = mCategoryLPrevIndex;
            	removeDialog(DIALOG_CATEGORYM);
            }
        })
        .setSingleChoiceItems( names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mItemButton.setImageResource(R.drawable.btn_item_refine_on);
            	// Stores the list the user saw, so the index - 1 lookup in searchFavorites matches
            	// the chosen row.
            	mCategoryMList = categoryMList;
            	mCategoryMSelectedIndex = which;
            	getItemList().clear();
        		reloadFavorite(searchFavorites());
            	removeDialog(DIALOG_CATEGORYM);
            }
        })
        .create();
    }

    private Dialog showDeleteDialog() {
    	return new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.favorite_dialog_delete))
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Deletes the adapter's selected favorites, then rereads the filter lists, since
    			// they may have lost entries, and reloads with filters reset.
    			FavoriteDao dao = new FavoriteDao(getApplicationContext());
    			dao.delete(getAdapter().getSelectedId());
    			mDeleteButton.setEnabled(false);

    			mBrandList = dao.findBrandList(getUserInfoSex().toString());
    			mCategoryLList = dao.findCategoryLList(getUserInfoSex().toString());
    			turnoffConditionState();

    			getItemList().clear();
    			reloadFavorite(searchFavorites());
    			toggleNotFoundMessageView();

    			removeDialog(DIALOG_DELETE);
    		}
    	})
    	.setNegativeButton(R.string.label_cancel, null)
    	.create();
    }

    private Dialog showDeleteAllDialog() {
    	return new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.favorite_dialog_delete_all))
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Deletes every favorite for the user's sex and empties the list, so the title
    			// shows 0. Nulling the filter lists makes the brand and item dialogs return null
    			// until the next load.
    			FavoriteDao dao = new FavoriteDao(getApplicationContext());
    			dao.deleteAll(getUserInfoSex().toString());
    			mDeleteButton.setEnabled(false);
    			mAllDeleteButton.setEnabled(false);
    			deleteAllImageCache();
    			clearItemList();
    			setCountTitle();
    			toggleNotFoundMessageView();

    			mBrandList = null;
    			mCategoryLList = null;
    			turnoffConditionState();

    			removeDialog(DIALOG_DELETE_ALL);
    		}
    	})
    	.setNegativeButton(R.string.label_cancel, null)
    	.create();
    }

    @Override
    protected Dialog showProgressDialog() {
		ProgressDialog dialog = new ProgressDialog( this );
		dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		dialog.setMessage(getString(R.string.label_data_update));
		dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if( KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode ) return true;
				return false;
			}
		});
		dialog.setButton(getText(R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ){
				cancelAPI();
		    	getItemList().clear();
				reloadFavorite(searchFavorites());
				removeDialog( DIALOG_PROGRESS );
			}
		});
		return dialog;
    }

    private Dialog showFailedMessageDialog() {
        // Not cancelable, so the user must press OK to close it.
        return new AlertDialog.Builder(this)
            .setTitle( getString( R.string.title_network_error ) )
            .setMessage( getString( R.string.msg_failed_reload_messageonly ) )
            .setIcon( android.R.drawable.ic_dialog_alert )
            .setCancelable( false )
            .setPositiveButton( getString( R.string.label_ok ), new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int whichButton ){
                    dialog.dismiss();
                }
            })
            .create();
    }
    
    /**
     * Resets every index to 0 and both icons; mCategoryMList is kept, but index 0 never reads it.
     */
    private void turnoffConditionState() {
        mCategoryLSelectedIndex = 0;
        mBrandSelectedIndex = 0;
        mCategoryMSelectedIndex = 0;
        mCategoryLPrevIndex = 0;         
        mBrandButton.setImageResource(R.drawable.btn_brand_refine);
		mItemButton.setImageResource(R.drawable.btn_item_refine);
    }

    @Override
    protected ListView getListView(){
        // The view is found once, while the flick listener is set again on each call.
        if( mListView == null )mListView = (ListView) findViewById( R.id.favorite_list_view );
        mListView.setOnTouchListener(mListOnFlickedListener);
        return mListView;
    }

    @Override
    protected FavoriteAdapter getAdapter() {
        if( mAdapter == null ){
            // The adapter is built once, with the full screen width and 80% of the height; integer
            // math multiplies first, so a height of 799 gives 6392 / 10 = 639.
            int w = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
            int hp = h * 8 /10;
            mAdapter = new FavoriteAdapter( getItemList(), this, w, hp, this);
        }
        return mAdapter;
    }

    /**
     * Created on first use, so callers never see null.
     */
    private List<Favorite> getItemList(){
        if( mItemList == null ){
            mItemList = new ArrayList<Favorite>();
        }
        return mItemList;
    }

    private float getDensity(){
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        return metrics.density;
    }

    private void searchItemFromAPI() {
        // The footer is hidden when the list is empty before loading; the load itself is
        // unfiltered by sex only, and the filter lists are refreshed alongside it.
        if (getItemList().size() == 0) {
        	invisibleFooter();
        }
        FavoriteDao dao = new FavoriteDao(getApplicationContext());
		List<Favorite> items = dao.findBySex(getUserInfoSex().toString());
		mBrandList = dao.findBrandList(getUserInfoSex().toString());
		mCategoryLList = dao.findCategoryLList(getUserInfoSex().toString());

		// Kept so onSuccess knows whether to schedule another round.
		isConfirm = confirmItemDetail();
		reloadFavorite(items);
		toggleNotFoundMessageView();
    }

    /**
     * Collects the model codes of unconfirmed favorites. When there are any, it cancels a running
     * mAPI along with the adapter's requests and starts a new lookup on the thread pool, so it
     * does not wait behind other AsyncTasks. It returns true only when a request was started.
     */
    private boolean confirmItemDetail() {
    	boolean result;
		FavoriteDao dao = new FavoriteDao(getApplicationContext());
		mConfirmList = dao.findByUnConfirmed(getUserInfoSex().toString());
		List<String> modelCds = new ArrayList<String>();
		for (Favorite f : mConfirmList) {
			modelCds.add(f.getModelCd());
		}
		if (modelCds.size() > 0) {
	        if (mAPI != null) {
	        	if (mAPI.getStatus() == AsyncTask.Status.RUNNING) {
	        		mAPI.cancel(true);
	            	getAdapter().cancelAPI();
	        	}
	        	mAPI = null;
	        }
			mAPI = new FavoriteSearchAPI(modelCds, this);
	        mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	        result = true;
		} else {
			result = false;
		}
		return result;
    }

    private void reloadFavorite(List<Favorite> result) {
    	// Appends rather than replaces, so callers clear first; the footer is hidden when items
    	// were already present.
    	if (getItemList().size() != 0) {
    		invisibleFooter();
    	}
        getItemList().addAll(result);
    	setCountTitle();
        getAdapter().notifyDataSetChanged();
    }

    private void toggleNotFoundMessageView() {
    	// Gives all the weight to the list when it has items and to the not-found text otherwise;
    	// it reads mListView directly, so setListView must already have run.
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
    	TextView tv = (TextView)findViewById(R.id.favorite_not_found);
    	LinearLayout.LayoutParams textparams = (LinearLayout.LayoutParams) tv.getLayoutParams();
    	if (getItemList().size() > 0) {
    		params.weight = 1.0f;
    		textparams.weight = 0f;
    	} else {
    		params.weight = 0f;
    		textparams.weight = 1.0f;
    	}
    }

    /**
     * Converts each selected index to a code through element index - 1 and picks the most specific
     * DAO query for the codes set. For example, brand index 2 alone calls findByBrandCd with
     * mBrandList.get(1)'s code, and with nothing selected all favorites for the sex are returned.
     */
    private List<Favorite> searchFavorites() {
		FavoriteDao dao = new FavoriteDao(getApplicationContext());
    	String sex = getUserInfoSex().toString();
    	String brandCd = null;
    	String categoryLCd = null;
    	String categoryMCd = null;
    	if (mBrandSelectedIndex > 0) {
    		brandCd = mBrandList.get(mBrandSelectedIndex - 1).getBrandCd().toString();
    	}
    	if (mCategoryLSelectedIndex > 0) {
    		categoryLCd = mCategoryLList.get(mCategoryLSelectedIndex - 1).getCategoryLCd();
    	}
    	if (mCategoryMSelectedIndex > 0) {
    		categoryMCd = mCategoryMList.get(mCategoryMSelectedIndex - 1).getCategoryMCd();
    	}

    	List<Favorite> result;
    	// A middle code is only set after a large category is chosen, so checking both is enough.
    	if (brandCd != null && categoryLCd != null && categoryMCd != null) {
    		result = dao.findByBrandCdAndCategoryLCdAndCategoryMCd(brandCd, categoryLCd, categoryMCd, sex);
    	} else if (brandCd != null && categoryLCd != null) {
    		result = dao.findByBrandCdAndCategoryLCd(brandCd, categoryLCd, sex);
    	} else if (brandCd != null) {
    		result = dao.findByBrandCd(brandCd, sex);
    	} else if (categoryLCd != null && categoryMCd != null) {
    		result = dao.findByCategoryLCdAndCategoryMCd(categoryLCd, categoryMCd,sex);
    	} else if (categoryLCd != null) {
    		result = dao.findByCategoryLCd(categoryLCd, sex);
    	} else {
    		result = dao.findBySex(sex);
    	}
    	return result;
    }

	private void pushItemDetailActivity( int poisition ) {
        // The detail screen is started for a result, which comes back in onActivityResult with
        // request code 0.
        Intent intent = new Intent();
        intent.setClassName( getApplicationContext(), ItemDetailActivity.class.getName() );
        intent.putExtra( "AFFID_KEY", getAffiliateId("sapp10002") );
        intent.putExtra( "MODEL_KEY", getItemList().get(poisition).getModelCd() );
        intent.putExtra("FAVORITE_KEY", true);
        intent.putExtra( "item_list_position", 0 );
        startActivityForResult( intent, 0 );
	}

	@Override
	public void onClick(int currentPosition) {
		// Ignores positions beyond the list. In edit mode only the delete button's enablement
		// follows the adapter's selected count; otherwise a tap opens details unless the favorite
		// is marked deleted.
		if (getItemList().size() >= currentPosition + 1) {
			if (isEditing) {
				if (getAdapter().getSelectedCount() > 0) {
					mDeleteButton.setEnabled(true);
				} else {
					mDeleteButton.setEnabled(false);
				}
			} else {
				if (!getItemList().get(currentPosition).isDeleted()) {
					pushItemDetailActivity(currentPosition);
					doTrackingTapped("Favorite", getItemList().get(currentPosition).getModelCd());
				}
			}
		}
	}

	@Override
	public boolean isEditing() {
		return isEditing;
	}

	@Override
	public void onSuccess(ResultItem result) {
		// Indexes returned items by model code; when a code repeats, the last item wins.
		HashMap<String, Item> map = new HashMap<String, Item>();
		List<Item> items = result.getItems();
		for (Item i : items) {
			map.put(i.getModelCd(), i);
		}

		FavoriteDao dao = new FavoriteDao(getApplicationContext());
		List<Favorite> favs = new ArrayList<Favorite>(items.size());
    	boolean refresh = false;
    	// Each pending favorite takes its server details, or is marked deleted when the server did
    	// not return it, and is saved back to the DAO.
    	for (Favorite f : mConfirmList) {
    		Item item = map.get(f.getModelCd());
    		if (item != null) {
    			f.setItem(item);
    		} else {
    			refresh = true;
    			f.setDeleted(true);
    		}
    		dao.update(f);
			favs.add(f);
    	}

    	mConfirmList.clear();

    	// A deletion changes the visible list, so it is reloaded with the current filters.
    	if (refresh) {
    		getItemList().clear();
    		reloadFavorite(searchFavorites());
    	}

		// 5秒待って画像を取得し、再度商品詳細APIが必要であれば実行する
		int s = 5;
		if (isConfirm && ! isStopped) {
			// The list conversion compiles because Favorite is a subtype of ItemImage.
			final List<ItemImage> images = new ArrayList<ItemImage>(favs);
			// Cleared before posting, so another onSuccess during the delay cannot schedule a
			// second round.
			isConfirm = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doImageBackground(images);
					// The round repeats every 5 seconds until confirmItemDetail finds nothing
					// unconfirmed, the activity is stopped, or a request fails.
					isConfirm = confirmItemDetail();
				}
			}, s * 1000L);
		}
	}

	@Override
	public void onFaild() {
		// Ends the confirm cycle and drops pending favorites before the base class shows its
		// failure dialog.
		isConfirm = false;
		if (mConfirmList != null) {
			mConfirmList.clear();
		}
		showFaildDialogHoldCache();
	}

    private void cancelAPI() {
        // Each running task is cancelled and its field nulled, so a second call finds nothing to
        // cancel.
        if( mAPI != null ){
            mAPI.cancel( true );
            getAdapter().cancelAPI();
            mAPI = null;
        }
        
        if( mReloadAPI != null ){
        	mReloadAPI.cancel( true );
            getAdapter().cancelAPI();
            mReloadAPI = null;
        }

        if (mBackgroundAPI != null) {
        	mBackgroundAPI.cancelAPI();
        	mBackgroundAPI = null;
        }

        if (mReloadBackgroundAPI != null) {
        	mReloadBackgroundAPI.cancelAPI();
        	mReloadBackgroundAPI = null;
        }
    }

    private void deleteAllImageCache() {
        // Posts the cache deletion to run 100 ms later, after the current dialog click handler has
        // returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	ImageFileUtil.deleteAll(ImageFileUtil.getFavoriteDir());
            }
        }, 100);
    }

    private void doImageBackground(List<ItemImage> items) {
    	ImageFileUtil.WindowFrame frame = ImageFileUtil.getInstance().getWindowFrame();
    	// No delegate is passed, so this download reports nothing back to the activity.
    	mBackgroundAPI = new ItemImageDownloaderBackground(frame.width, frame.height, true, null);
    	mBackgroundAPI.excute(items);
    }

    private void reloadConfirmItemDetail() {
    	// Stops any confirm cycle before requesting details for every favorite, not only
    	// unconfirmed ones; with no favorites the progress dialog closes at once.
    	cancelAPI();

		FavoriteDao dao = new FavoriteDao(getApplicationContext());
		List<Favorite> favs = dao.findBySex(getUserInfoSex().toString());
		List<String> modelCds = new ArrayList<String>();
		for (Favorite f : favs) {
			modelCds.add(f.getModelCd());
		}
		if (modelCds.size() > 0) {
			mReloadAPI = new FavoriteSearchAPI(modelCds, mFavoriteSearchAPIDelegate);
			mReloadAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			removeDialog( DIALOG_PROGRESS );
		}
    }

    /**
     * Only onFinished acts: it reloads the list with the current filters, which reload reset to
     * none, and closes the progress dialog.
     */
    ItemImageDownloaderBackground.ItemImageDownloaderBackgroundDelegate mBackgroundDownloadDelegate = new ItemImageDownloaderBackground.ItemImageDownloaderBackgroundDelegate() {
    	@Override
    	public void onSuccess(ItemImageDownloaderBackground.DownloadTask task) {
    	}

    	@Override
    	public void onFaild() {
    	}

    	@Override
    	public void onFinished() {
    		getItemList().clear();
    		reloadFavorite(searchFavorites());
    		removeDialog( DIALOG_PROGRESS );
    	}

    	@Override
    	public void onCanceled() {
    	}
    };

	FavoriteSearchAPI.FavoriteSearchAPIDelegate mFavoriteSearchAPIDelegate = new FavoriteSearchAPI.FavoriteSearchAPIDelegate() {
		@Override
		public void onSuccess(ResultItem result) {
			// 商品詳細APIの結果を取得する
			HashMap<String, Item> map = new HashMap<String, Item>();
			List<Item> items = result.getItems();
			for (Item i : items) {
				map.put(i.getModelCd(), i);
			}

			// サーバーの商品詳細情報を反映し、お気に入り情報を更新する
			FavoriteDao dao = new FavoriteDao(getApplicationContext());
			// Unlike the confirm cycle, every favorite for the sex is updated here, and any the
			// server did not return are marked deleted.
			List<Favorite> favs = dao.findBySex(getUserInfoSex().toString());
	    	for (Favorite f : favs) {
	    		Item item = map.get(f.getModelCd());
	    		if (item != null) {
	    			f.setItem(item);
	    		} else {
	    			f.setDeleted(true);
	    		}
	    		dao.update(f);
	    	}

	    	// 商品画像をダウンロードする
	    	List<ItemImage> images = new ArrayList<ItemImage>(favs);
	    	ImageFileUtil.WindowFrame frame = ImageFileUtil.getInstance().getWindowFrame();
	    	// This download reports to mBackgroundDownloadDelegate, whose onFinished closes the
	    	// progress dialog.
	    	mReloadBackgroundAPI = new ItemImageDownloaderBackground(frame.width, frame.height, true, mBackgroundDownloadDelegate);
	    	mReloadBackgroundAPI.excute(images);
		}

		@Override
		public void onFaild() {
			// Stops all tasks, then shows the network error and closes the progress dialog.
			cancelAPI();
			showDialog(DIALOG_FAILED);
			removeDialog( DIALOG_PROGRESS );
		}
	};
}
