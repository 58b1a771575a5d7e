/*
 * Shows the alternate images of one cached search-result item as a two-column list, with a header,
 * footer buttons and a favorite toggle. onCreate reads an item index from the intent and looks the
 * item up in the shared SearchResultCache, then builds the header, footer and list; if the cache
 * is empty it opens the top screen instead. The adapter puts two images in each row and loads each
 * one through an ItemDetailImageDownLoader sized to half the list. Tapping an image opens
 * OtherImageExpansionActivity with that image's index. Results from that screen, or a favorite
 * deleted here, can close this screen, and the favorite dialog adds or removes the item through
 * FavoriteDao.
 */
package com.lanretix.au.android.brandgarden;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvania.pusher.Pusher;
import com.lanretix.au.android.brandgarden.api.image.ItemDetailImageDownLoader;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.List;

public class OtherImageActivity extends BaseListViewActivity<OtherImageActivity.OtherImageAdapter> {

    private OtherImageAdapter mAdapter;
    private Item mItem;
    private ListView mListView;

    /**
     * Request code for the expansion screen; onActivityResult matches it to decide whether
     * RESULT_OK should close this screen.
     */
    private final int REQUEST_CODE = 1010;
    /**
     * Set from the FAVORITE_KEY extra and forwarded to the expansion screen; when true, deleting
     * the favorite here closes this screen with FavoriteActivity.RESULT_DELETE_CODE.
     */
    private boolean mFromFavoriteActivity = false;
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    static private final int DIALOG_FAVORITE = 10000;
    static private final int DIALOG_FAVORITE_ERROR = 10001;
    /**
     * Taken from the AFFID_KEY extra; it is forwarded to the expansion screen and appended as the
     * affid query parameter of the purchase URL.
     */
    private String mAffId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without cached results the item index cannot be resolved, so no content view is set and
        // makeView never runs; mItem and mAdapter stay null, which setFavoriteView and cacelAPI
        // both check for.
        if (SearchResultCache.getResult() == null
                || SearchResultCache.getResult().size() == 0) {
            pushTopIntent();

        } else {
            Intent intent = getIntent();
            mFromFavoriteActivity = intent.getBooleanExtra("FAVORITE_KEY", false);
            mAffId = intent.getStringExtra("AFFID_KEY");
            setContentView(R.layout.other_image_list);
            makeView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        doTrackingPageView();
    }

    @Override
    protected void onStop() {
        // Pending image downloads are cancelled once the screen is no longer visible.
        cacelAPI();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorite state is re-read on every resume because another screen may have added or
        // removed the item meanwhile.
        setFavoriteView();
    }

    @Override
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
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the expansion screen closes this screen too.
        if (REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // 詳細から画面遷移してきた場合はOtherImageActivityを終了して元の詳細画面に戻る
                finish();
            }
        }
        // Checked regardless of request code, so a favorite deletion reported by any child screen
        // is passed up to this screen's parent.
        if (resultCode == FavoriteActivity.RESULT_DELETE_CODE) {
            setResult(FavoriteActivity.RESULT_DELETE_CODE);
            // 親画面へ戻る
            finish();
        }
    }

    private void makeView() {
        // Must run first, because the header, footer and adapter all read mItem.
        setItem();

        setHeaderView();
        setFooterView();
        setListView();
    }

    @Override
    protected void reload() {
        // Clears cached bitmaps and pending requests; notifyDataSetChanged then makes getView
        // request every visible image again.
        mAdapter.getImageDownLoader().clearCacheAndCancelAPI();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected ListView getListView() {
        return mListView;
    }

    @Override
    protected OtherImageAdapter getAdapter() {
        return mAdapter;
    }

    private void setListView() {
        mListView = (ListView)findViewById(R.id.other_image_list_view);
        mListView.setClickable(false);

        mAdapter = new OtherImageAdapter(mItem);
        mListView.setAdapter(mAdapter);
        // The listener only records flicks for tracking and returns false, so normal list
        // scrolling still happens.
        mListView.setOnTouchListener(mListOnFlickedListener);
    }

    @Override
    protected void setHeaderView() {
        View header = findViewById(R.id.other_image_header);
        // Header sizing comes from the base class's layout params.
        LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
        header.setLayoutParams(p);

        if (mItem != null) {

            // 商品名
            TextView productNameView = (TextView)findViewById(R.id.other_image_product_name);
            productNameView.setText(mItem.getProductName());

            // ブランド名
            TextView brandNameView = (TextView)findViewById(R.id.other_image_brand_name);
            brandNameView.setText(mItem.getBrandName());
        }
        ImageView topBtn = (ImageView)findViewById(R.id.other_image_btn_top);
        topBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTopIntent();
                doTrackingTapped("TopButton");
            }
        });
    }

    private ImageView mFavoriteView;
    private void setFavoriteView() {
        if (mItem == null) {
            return;
        }
        // setFooterViewAction normally assigns this field first, so this lookup only runs if it is
        // still null.
        if (mFavoriteView == null) {
            mFavoriteView = (ImageView)findViewById(R.id.item_detail_favorite);
        }
        FavoriteDao dao = new FavoriteDao(getApplicationContext());
        // Favorites are looked up by the item's model code.
        if (dao.exists(mItem.getModelCd())) {
            // 登録済
            mFavoriteView.setImageResource(R.drawable.btn_favorite_on);
        } else {
            // 未登録
            mFavoriteView.setImageResource(R.drawable.btn_favorite_off);
        }
    }

    @Override
    protected void setFooterView() {
        View footer = findViewById(R.id.other_image_footer);
        LinearLayout.LayoutParams p = getFooterLinearLayoutLayoutParams();
        footer.setLayoutParams(p);
        setFooterViewAction();
    }

    private void setFooterViewAction() {
        ImageView searchButton = (ImageView)findViewById(R.id.other_image_btn_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pushAdvancedSearch();
                doTrackingTapped("SearchButton");
            }
        });

        // 詳細画面へ戻る
        ImageView clope = (ImageView)findViewById(R.id.other_image_btn_item_img);
        clope.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() does not end the method, so the tap is still tracked afterwards.
                finish();
                doTrackingTapped("DetailButton", mItem.getModelCd());
            }
        });

        // 購入
        ImageView buy = (ImageView)findViewById(R.id.other_image_btn_buy);
        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://shop.example/item?model_cd="
                    + mItem.getModelCd()
                    + "&affid="
                    + mAffId;

                // The shop URL is wrapped by the tracking-beacon helper before the browser is
                // opened with it.
                url = Pusher.trackBeaconURLStringWithURLString(url);
                pushBrowserIntent(url);

                doTrackingTapped("PurchaseButton", mItem.getModelCd());
            }
        });

        // お気に入り
        if (mFavoriteView == null) {
            mFavoriteView = (ImageView)findViewById(R.id.other_image_favorite);
        }
        mFavoriteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog goes through onCreateDialog, which builds the dialog with
                // showFavoriteDialog.
                showDialog(DIALOG_FAVORITE);
                doTrackingTapped("FavoriteButton", mItem.getModelCd());
            }
        });

        setFavoriteView();
    }

    private void setItem() {
        // The extra is a Long index into the cached search results; the same value is forwarded to
        // the expansion screen under the same key.
        Long position = (Long)getIntent().getSerializableExtra("other_image_color");
        List<Item> items = SearchResultCache.getResult();
        mItem = items.get(position.intValue());
    }

    private OnTouchListener mListOnFlickedListener = new OnTouchListener() {
        // Y coordinate at ACTION_DOWN, compared with the Y at ACTION_UP.
        private float touchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A vertical move of more than 100 pixels in either direction counts as a flick;
                // e.g. down at 300 and up at 450 gives 300 < 350, so it is tracked.
                if (touchY < event.getY() - 100) {

                    doTrackingFlicked("ImageList");
                }
                if (touchY > event.getY() + 100) {
                    doTrackingFlicked("ImageList");
                }
                break;
            default:
            }
            // Returning false leaves the event to the ListView, so scrolling is not consumed.
            return false;
        }
    };

    /**
     * index is the position of an image in the item's other-image list, not a row number.
     */
    private void pushExpansionActivity(int index) {
        Long position = (Long)getIntent().getSerializableExtra("other_image_color");


        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), OtherImageExpansionActivity.class.getName());
        intent.putExtra("other_image_color", position);
        // Passes both the item index and the image index; the request code makes RESULT_OK from
        // that screen close this one.
        intent.putExtra("exp_other_image_color", index);
        intent.putExtra("FAVORITE_KEY", mFromFavoriteActivity);
        intent.putExtra("AFFID_KEY", mAffId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE);
    }

    protected class OtherImageAdapter extends BaseAdapter {

        private List<ProductSku> mOtherImageList;
        private ItemDetailImageDownLoader mImageDownloader;
        private int mRowViewWidth;
        private int mRowViewHeight;

        /**
         * The image list may be null or empty, which getCount turns into zero rows.
         */
        public OtherImageAdapter(Item item) {
            mOtherImageList = item.getOtherImageItems();
            mImageDownloader = new ItemDetailImageDownLoader();
            init();
        }

        private void init() {
            // Initial sizes come from the display: a 480x800 display gives width 480/2 = 240 and
            // height 800*8/10/2 = 320; getView replaces them with the list's own size.
            int hp = OtherImageActivity.this.getWindow().getWindowManager().getDefaultDisplay().getHeight() * 8/10/2;

            mRowViewWidth   = OtherImageActivity.this.getWindow().getWindowManager().getDefaultDisplay().getWidth()/2;
            mRowViewHeight  = hp;
        }

        /**
         * Exposed so the activity can clear the cache and cancel downloads in reload and onStop.
         */
        private ItemDetailImageDownLoader getImageDownLoader() {
            return mImageDownloader;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled so the list never selects or highlights them; taps are handled
            // only by the image listeners.
            return false;
        }

        @Override
        public int getCount() {
            int s;
            // Two images per row, rounded up: 5 images give 5/2 = 2 with remainder 1, so 3 rows,
            // the last holding only a left image.
            if (mOtherImageList == null || mOtherImageList.size() == 0) {
                s = 0;
            } else {
                int size = mOtherImageList.size();
                int rest = size % 2;
                s = size / 2;
                if (rest == 1) {
                    s++;
                }
            }
            return s;
        }

        @Override
        public Object getItem(int position) {
            // Rows have no backing object; image data is read from mOtherImageList by row
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position itself is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = (RelativeLayout)convertView;
            ViewHolder viewHolder = null;

            if (view == null) {
                // Each newly built row resizes the halves to the ListView's actual size, so two
                // rows fill its height; this must happen before the layout params and child views
                // are made.
                mRowViewWidth  = mListView.getWidth() / 2;
                mRowViewHeight = mListView.getHeight() / 2;

                viewHolder = new ViewHolder();
                view = new RelativeLayout(getApplicationContext());

                view.setLayoutParams(getLinearLayoutLayoutParams());
                // Both halves fill the same holder; the right half anchors to the right edge and
                // the left half to the left edge.
                View rightView = crateRightRowView(viewHolder,
                        position);
                View leftView = createLeftRowView(viewHolder,
                        position);
                View centerLineView = createCenterLineView();
                view.addView(leftView);
                view.addView(rightView);
                // The 1-pixel center line is added last, so it draws above both halves.
                view.addView(centerLineView);
                view.setTag(viewHolder);

            } else {
                // A recycled row gets fresh tags, so the click listeners compute the image index
                // from the row it now shows.
                viewHolder = (ViewHolder)convertView.getTag();

                viewHolder.mLeftImageView.setTag(
                        Integer.valueOf(position));

                viewHolder.mRightImageView.setTag(
                        Integer.valueOf(position));
            }

            viewHolder.position = position;
            // Both halves restart loading on every bind, including recycled rows that held another
            // row's images.
            downloadImage(
                    viewHolder.mRightImageView,
                    viewHolder.mRightProgressBar,
                    position, true);
            downloadImage(
                    viewHolder.mLeftImageView,
                    viewHolder.mLeftProgressBar,
                    position, false);
            return view;
        }

        private View createLeftRowView(ViewHolder viewHolder, int position) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.item_detail_row, null);
            view.setClickable(false);

            // Half the row width, full height, pinned to the left edge.
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    mRowViewWidth,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            view.setLayoutParams(rp);

            ImageView rightImageView = (ImageView) view
                    .findViewById(R.id.item_detail_img);
            // Left images use the even-index listener.
            rightImageView.setOnClickListener(mLeftImageViewOnClickListener);

            ProgressBar rightProgressBar = (ProgressBar) view
                    .findViewById(R.id.item_detail_progress);

            viewHolder.mLeftImageView = rightImageView;
            viewHolder.mLeftImageView.setTag(Integer.valueOf(position));
            viewHolder.mLeftProgressBar = rightProgressBar;

            return view;
        }

        private View crateRightRowView(
                final ViewHolder viewHolder,
                int position) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.item_detail_row, null);
            view.setClickable(false);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    mRowViewWidth,
                    RelativeLayout.LayoutParams.FILL_PARENT);

            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            view.setLayoutParams(lp);

            ImageView leftImageView = (ImageView) view
                    .findViewById(R.id.item_detail_img);

            // Right images use the odd-index listener.
            leftImageView.setOnClickListener(mRightImageViewOnClickListener);

            ProgressBar leftProgressBar = (ProgressBar) view
                    .findViewById(R.id.item_detail_progress);

            viewHolder.mRightImageView = leftImageView;
            viewHolder.mRightImageView.setTag(Integer.valueOf(position));
            viewHolder.mRightProgressBar = leftProgressBar;

            return view;
        }

        private View createCenterLineView() {
            View line = new View(getApplicationContext());
            line.setBackgroundColor(Color.BLACK);
            // One pixel wide, full row height, centered between the two halves.
            RelativeLayout.LayoutParams lineP = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.FILL_PARENT);
            lineP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            line.setLayoutParams(lineP);
            return line;
        }

        private OnClickListener mLeftImageViewOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the row position; the left image index is row*2, e.g. row 3 opens
                // image 6.
                int postion = (Integer)v.getTag();
                int index = postion * 2;
                OtherImageActivity.this.pushExpansionActivity(index);
                doTrackingTapped("ImageList");
            }
        };

        private OnClickListener mRightImageViewOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int postion = (Integer)v.getTag();
                // The right image index is row*2+1, e.g. row 3 opens image 7.
                int index = postion * 2 + 1;
                OtherImageActivity.this.pushExpansionActivity(index);
                doTrackingTapped("ImageList");
            }
        };

        private void downloadImage(final ImageView imageView,
                ProgressBar progressBar,
                 final int position, boolean isRight) {
            // The image is hidden and the spinner shown; both views are handed to the downloader.
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // 1行に2枚並べるため、行の位置から画像の位置を求める
            int p = position * 2;
            if (isRight) {
                p++;
            }
            // With 5 images the last row's right half has p = 5, which fails 5 > 5, so its spinner
            // is hidden and the image view stays hidden.
            if (mOtherImageList.size() > p) {
                ProductSku sku = mOtherImageList.get(p);
                mImageDownloader.download(mItem,
                        sku.getImagePath(),
                        imageView,
                        progressBar,
                        mRowViewWidth,
                        mRowViewHeight);
            } else {
                progressBar.setVisibility(View.GONE);
                // Called on the view because a recycled row's image view may still have a request
                // attached from earlier use.
                mImageDownloader.cancelPotentialDownload(imageView);
            }
        }

        private AbsListView.LayoutParams getLinearLayoutLayoutParams() {
            // Full width and mRowViewHeight tall, so the row height matches the height given to
            // the downloader.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    mRowViewHeight);
            return lp;
        }

    }

    /**
     * Kept as the row view's tag so recycled rows reach both halves without findViewById.
     */
    static class ViewHolder {
        ImageView mLeftImageView;
        ProgressBar mLeftProgressBar;
        ImageView mRightImageView;
        ProgressBar mRightProgressBar;
        int position;
    }

    /**
     * The registered flag is read once, when the dialog is built; every exit path calls
     * removeDialog so the next showDialog builds it again with fresh state.
     */
    private Dialog showFavoriteDialog() {
        final FavoriteDao dao = new FavoriteDao(getApplicationContext());
        final boolean registered = dao.exists(mItem.getModelCd());

        // The favorite button is looked up by id again here, not taken from mFavoriteView.
        final ImageView favButton = (ImageView)findViewById(R.id.other_image_favorite);

        String[] items;
        if (registered) {
            items = this.getResources().getStringArray(R.array.detail_favorite_operation_delete);
        } else {
            items = this.getResources().getStringArray(R.array.detail_favorite_operation_add);
        }
        return new AlertDialog.Builder(this)
        .setTitle(R.string.detail_favorite_title)
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
                // Entry 0 adds or deletes the favorite, depending on the state when the dialog was
                // built; entry 1 opens the favorites screen.
                if (which == 0) {
                    // 登録 or 削除
                    if (registered) {
                        dao.delete(mItem.getModelCd());
                        favButton.setImageResource(R.drawable.btn_favorite_off);
                        // When opened from the favorites screen, deleting closes this screen and
                        // reports the deletion to it.
                        if (mFromFavoriteActivity) {
                            setResult(FavoriteActivity.RESULT_DELETE_CODE);
                            finish();
                        }
                    } else {
                        try {
                            dao.create(mItem);
                            favButton.setImageResource(R.drawable.btn_favorite_on);
                        } catch (AppException e) {
                            // Only error code 10000 opens the limit dialog; any other AppException
                            // shows nothing.
                            if (e.getCode() == 10000) {
                                showDialog(DIALOG_FAVORITE_ERROR);
                            }
                        }
                    }
                } else if (which == 1) {
                    // お気に入り画面
                    pushFavoriteIntentWithoutTopIntent();
                }
                // Discards the dialog that onCreateDialog built, so it is not reused with a stale
                // registered flag.
                removeDialog(DIALOG_FAVORITE);
            }
        })
        .create();
    }


    private Dialog showFavoriteErrorDialog() {
        // The title is formatted with Favorite.MAXIMUM_SIZE; the OK button has no listener and
        // only dismisses the dialog.
        return new AlertDialog.Builder(this)
          .setTitle(this.getString(R.string.detail_favorite_maximum_error,
                  Integer.valueOf(Favorite.MAXIMUM_SIZE)))
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton(R.string.label_ok, null)
          .create();
    }

    private void cacelAPI() {
        // mAdapter is null when onCreate went to the top screen without building the list.
        if (mAdapter != null) {
            mAdapter.getImageDownLoader().clearCacheAndCancelAPI();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore the shared cache can be empty while this screen is recreated, so the
        // user is sent to the top screen.
        if (SearchResultCache.getResult() == null
                || SearchResultCache.getResult().size() == 0) {
            pushTopIntent();
        }
    }
}
