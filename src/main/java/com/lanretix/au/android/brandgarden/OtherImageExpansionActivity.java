/*
 * Shows one alternate product image enlarged, with a footer for search, returning to the item,
 * buying and favorites. The item and its image entry are picked from the cached search results by
 * two indices passed in the intent. onCreate resolves both, and the footer handlers and favorite
 * dialog then read the item through mItem. The image loads when the window gains focus: a
 * background thread checks BitmapCache, downloads on a miss and posts the bitmap back through a
 * Handler. The HTTP client is kept in a field so onStop can close its connection.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solvania.pusher.Pusher;
import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.BitmapCache;
import com.lanretix.au.android.brandgarden.utils.ImageUrlUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.List;

public class OtherImageExpansionActivity extends BaseActivity {
	
	private ImageView mImageView;
	private View mContentView;
	
	private Item mItem;
	private ProductSku mProductSku;
	private ProgressBar mProgressBar;
	private SimpleHTTPClient mSimpleHTTPClient;
	
	/**
	 * Dialog ids handed to showDialog and dispatched by onCreateDialog.
	 */
	static final private int DIALOG_FAVORITE = 10000;
	static final private int DIALOG_FAVORITE_ERROR = 10001;
	private ImageView mFavoriteView;
	/**
	 * Set from the FAVORITE_KEY extra; when true, removing the favorite also closes this screen
	 * with FavoriteActivity.RESULT_DELETE_CODE.
	 */
	private boolean mFromFavoriteActivity = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no cached search results the intent's indices can't be resolved, so the screen
		// hands over to the top screen and skips building its views; mItem stays null, which
		// setImage checks for.
		if(SearchResultCache.getResult() == null || SearchResultCache.getResult().size() == 0){
			// resultが取れなかった（チラ見せでの検索結果がない場合など）
			pushTopIntent();
			return;
		}
		
		mFromFavoriteActivity = getIntent().getBooleanExtra("FAVORITE_KEY", false);
		
		// Must run before setFooterView, because it also fills mItem, which the footer's favorite
		// state and click handlers read.
		mProductSku = getProductSku();
		setContentView(R.layout.other_image_expansion);
		setHeaderView();
		setFooterView();

		mContentView = findViewById(R.id.other_image_ex_content);
		mContentView.setOnClickListener(mContentOnClickListener);
		
		mImageView = (ImageView)findViewById(R.id.other_image_ex_img);
		mProgressBar = (ProgressBar)findViewById(R.id.other_image_ex_progress);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    LogUtil.d(" onStart ");
	    doTrackingPageView();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    cancelAPI();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_FAVORITE:
				dialog = showFavoriteDialog();
				break;
			case DIALOG_FAVORITE_ERROR:
				dialog = showFavoriteErrorDialog();
				break;
		    default:
		    	dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	protected void setHeaderView() {
		View view = findViewById(R.id.other_image_ex_header);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,  getHeaderHeight());
		view.setLayoutParams(params);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Loading waits for focus because getImageViewLayout sizes the image from the content
		// view's height, which is known only once layout has run. Focus can return more than once,
		// such as after a dialog closes, and each time the image is sized and looked up again.
		if(hasFocus) {
			setImage(mImageView, mProgressBar);
		}
	}
	
	//コンテンツを押下したときに、 OtherImageActivityに遷移する
	OnClickListener mContentOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
				pushOtherImageActivity();
		}
	};
	
	private void pushOtherImageActivity() {
		// RESULT_CANCELED tells the caller the content was tapped; the item button in the footer
		// finishes with RESULT_OK instead.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void setFavoriteView() {
		// Called from setFooterView the field is already bound to the footer's favorite view, so
		// this lookup is skipped there.
		if(mFavoriteView == null) {
			mFavoriteView = (ImageView)findViewById(R.id.item_detail_favorite);
		}
		
		FavoriteDao dao = new FavoriteDao(getApplicationContext());
		if(dao.exists(mItem.getModelCd())) {
			mFavoriteView.setImageResource(R.drawable.btn_favorite_on);
		} else {
			mFavoriteView.setImageResource(R.drawable.btn_favorite_off);
		}
	}
	
	protected void setFooterView() {
		View footer = findViewById(R.id.other_image_ex_footer);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,  getFooterHeight());
		footer.setLayoutParams(params);
		
		ImageView searchButton = (ImageView)findViewById(R.id.other_image_ex_btn_search);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pushAdvancedSearch();
				doTrackingTapped("SearchButton");
			}
		});
		
		ImageView closeBtn = (ImageView)findViewById(R.id.other_image_ex_btn_item_img);
		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				doTrackingTapped("DetailButton", mItem.getModelCd());
			}
		});
		
		// Read once and captured by the buy handler; if the extra is missing, Java string
		// concatenation writes the word null into the URL in its place.
		final String affId = getIntent().getStringExtra("AFFID_KEY");
		
		ImageView buyBtn = (ImageView)findViewById(R.id.other_image_ex_btn_buy);
		buyBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String url = "http://brandshop.example/item?model_cd=" + mItem.getModelCd() + "&affid=" + affId;
				// The purchase URL carries the model code and affiliate id and passes through
				// Pusher's beacon tracking call before the browser opens it.
				url = Pusher.trackBeaconURLStringWithURLString(url);
				pushBrowserIntent(url);
				doTrackingTapped("PurchaseButton", mItem.getModelCd());
			}
		});
		
		if(mFavoriteView == null) {
			mFavoriteView = (ImageView)findViewById(R.id.other_image_ex_favorite);
		}
		
		mFavoriteView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_FAVORITE);
				doTrackingTapped("FavoriteButton", mItem.getModelCd());
			}
		});
		
		setFavoriteView();
	}
	
	private LayoutParams getImageViewLayout() {
		// Height is the content view's height less 2 px and width is three quarters of that,
		// truncated: an 802 px content view gives an 800 px tall, 600 px wide box, and 801 px
		// gives 799 by 599.
		int height = mContentView.getHeight();
		height -= 2;
		int widht = (int)(height * 0.75);
		return new LayoutParams(widht, height);
	}
	
	private ProductSku getProductSku(){
		// other_image_color picks the Item in SearchResultCache (a Long, narrowed to an int
		// through its decimal text) and exp_other_image_color picks the entry in that item's
		// other-image list; a missing extra or out-of-range index throws.
		Long itemIndex = (Long) getIntent().getSerializableExtra("other_image_color");
		Integer productSkuIndex = (Integer) getIntent().getSerializableExtra("exp_other_image_color");
		List<Item> items = SearchResultCache.getResult();
		// Stored as a side effect so the rest of the screen can use the item; the return value is
		// only the image entry.
		mItem = items.get(Integer.valueOf(itemIndex.toString()));
		return mItem.getOtherImageItems().get(productSkuIndex);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only finishes this screen; super.onKeyDown isn't called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // 戻るが押下された場合、別の画像を表示しているので、片方にする
        	finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	private void setImage(final ImageView imageView, final ProgressBar progressBar) {
		// Returns before touching views when onCreate bailed out early.
		if(mItem == null || mProductSku == null){
			return;
		}
		// The view is resized first because the image URL is built from the model code, image path
		// and this exact width and height.
		mImageView.setLayoutParams(getImageViewLayout());
		final String imgURL = ImageUrlUtil.getItemImageUrl(mItem.getModelCd(), mProductSku.getImagePath(),
				mImageView.getLayoutParams().width, mImageView.getLayoutParams().height);
		// Created here on the UI thread, so runnables posted to it run on that thread.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Bitmap image = BitmapCache.getImage(imgURL);
				if(image == null) {
					// チラ見画像収集API(外部API)
					mSimpleHTTPClient = new SimpleHTTPClient(false);
			    	try {
			    		image = mSimpleHTTPClient.getImage(imgURL);
					} catch (AppException e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), R.string.msg_failed_api, Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Cached under the sized URL, so a later focus change with the same dimensions
					// finds the bitmap without a download.
					BitmapCache.setImageSoft(imgURL, image);
				}
				// Views are touched only through the handler, which was made on the UI thread; a
				// failed download hides the progress bar and says so.
				if(image != null) {
					final Bitmap bitmap = image;
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		thread.start();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.not_reload_menu, menu);
        return true;
	}
	
	private void cancelAPI() {
	    // Null until setImage has had a cache miss; afterwards it is the client of the latest
	    // download.
	    if(mSimpleHTTPClient != null) {
	    	mSimpleHTTPClient.closeConnection();
	    }
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Re-checks the cache on restore, since the restored screen needs the same search results
	    // onCreate does.
	    if(SearchResultCache.getResult() == null || SearchResultCache.getResult().size() == 0) {
	    	pushTopIntent();
	    }
	}
	
	private Dialog showFavoriteDialog() {
		
		final FavoriteDao dao = new FavoriteDao(getApplicationContext());
		// Read once when the dialog is built; it chooses both the option labels and what option 0
		// does.
		final boolean registered = dao.exists(mItem.getModelCd());
		
		final ImageView favButton = (ImageView)findViewById(R.id.other_image_ex_favorite);
		
		String[] items = null;
		if(registered) {
			items = getResources().getStringArray(R.array.detail_favorite_operation_delete);
		} else {
			items = getResources().getStringArray(R.array.detail_favorite_operation_add);
		}
		
		return new AlertDialog.Builder(this)
		.setTitle(R.string.detail_favorite_title)
		.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Each exit removes the dialog instead of only dismissing it, so the next
				// showDialog builds a fresh one from the current favorite state.
				removeDialog(DIALOG_FAVORITE);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_FAVORITE);
			}
		})
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Option 0 removes or adds the favorite, option 1 opens the favorites list.
				if (which == 0) {
					if(registered) {
						dao.delete(mItem.getModelCd());
						favButton.setImageResource(R.drawable.btn_favorite_off);
						// Opened from the favorites list, the item is gone from it, so the screen
						// closes and reports the deletion to the caller.
						if(mFromFavoriteActivity) {
							setResult(FavoriteActivity.RESULT_DELETE_CODE);
							finish();
						}
					}
					else {
						try
						{
							dao.create(mItem);
							favButton.setImageResource(R.drawable.btn_favorite_on);
						} catch(AppException e) {
							// Only an AppException with code 10000 opens the maximum-size dialog;
							// with any other code the dialog closes with no message.
							if(e.getCode() == 10000) {
								showDialog(DIALOG_FAVORITE_ERROR);
							}
						}
					}
				} else if(which == 1){
					pushFavoriteIntentWithoutTopIntent();
				}
				removeDialog(DIALOG_FAVORITE);
			}
		})
		.create();
	}

	private Dialog showFavoriteErrorDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(getString(R.string.detail_favorite_maximum_error, Favorite.MAXIMUM_SIZE))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.label_ok, null)
		.create();
	}
}
