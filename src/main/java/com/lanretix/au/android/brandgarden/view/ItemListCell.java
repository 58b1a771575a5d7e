/*
 * A RelativeLayout row that holds three ImageViews pinned left, centre and right. Each view is
 * tagged with its slot index 0, 1 or 2, and one shared listener reports that index to the
 * delegate. The image sizes and margins come from AubgUtil, computed from the window size passed
 * in. onDraw draws two divider lines at the thirds of the width and paints over the area of the
 * slots that are empty when the row has fewer than three items. setItemList hides all three image
 * views, and no code in this class makes them visible again.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.List;

public class ItemListCell extends RelativeLayout {
    private Context mContext;
    private ImageView mLeftImageView;
    private ImageView mCenterImageView;
    private ImageView mRightImageView;
    /**
     * The window width and height, not the cell's own size.
     */
    private int mWidth;
    private int mHeight;
    private List<Item> mItemList;
    private ItemListCellDelegate delegate;
    
    public ItemListCell(Context context, int width, int height, ItemListCellDelegate d) {
        super(context);
        mContext = context;
        mWidth = width;
        mHeight = height;
        delegate = d;
        init();
    }
    
    private void init() {
        // Clears any children before the three slots are added.
        removeAllViews();
        setGravity(Gravity.CENTER_VERTICAL);
        // A ViewGroup skips onDraw unless it has a background, so setting one here lets the
        // dividers be drawn.
        setBackgroundColor(Color.WHITE);
        
        mLeftImageView = new ImageView(mContext);
        // The Integer tag is the slot index that mOnClickListener reads back.
        mLeftImageView.setTag(0);
        mLeftImageView.setOnClickListener(mOnClickListener);
        RelativeLayout.LayoutParams leftParams = createParams(0);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mLeftImageView.setLayoutParams(leftParams);
        
        mCenterImageView = new ImageView(mContext);
        mCenterImageView.setTag(1);
        mCenterImageView.setOnClickListener(mOnClickListener);
        RelativeLayout.LayoutParams centerParams = createParams(1);
        centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mCenterImageView.setLayoutParams(centerParams);
        
        mRightImageView = new ImageView(mContext);
        mRightImageView.setTag(2);
        mRightImageView.setOnClickListener(mOnClickListener);
        RelativeLayout.LayoutParams rightParams = createParams(2);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRightImageView.setLayoutParams(rightParams);
        
        this.addView(mLeftImageView);
        this.addView(mCenterImageView);
        this.addView(mRightImageView);
    }
    
    private RelativeLayout.LayoutParams createParams(int index) {
        int itemMaxHeight = mHeight/3;
        // Index 1 of the result is the image width and index 0 its height.
        int[] valuse = AubgUtil.getItemImageViewWidthAndHeight(mWidth, mHeight, itemMaxHeight);
        int width = valuse[1];
        itemMaxHeight = valuse[0];
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, itemMaxHeight);
        // This margin centres each image in its third. For example, mWidth 720 and width 200 give
        // (240-200)/2 = 20.
        int margin = (mWidth/3-width)/2;
        if (index == 0) {
            // The 3-pixel top and bottom margins keep each image off the row edges.
            params.setMargins(margin, 3, 0, 3);
        } else if (index == 1) {
            params.setMargins(margin, 3, margin, 3);
        } else if (index == 2) {
            params.setMargins(0, 3, margin, 3);
        }
        return params;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.item_list_line_color));
        paint.setStrokeWidth(1.0f);
        
        int w, h;
        w = getWidth();
        h = getHeight();
        // For example, a width of 720 puts the dividers at 240 and 480.
        float w13 = w * 0.333333333f;
        float w23 = w * 0.666666667f;
        canvas.drawLine(w13, 0, w13, h, paint);
        canvas.drawLine(w23, 0, w23, h, paint);
        
        // Paint's default FILL style makes this a solid block in the line colour over the unused
        // slots. With two items it covers 480 to 720 at width 720; with one item it covers 240 to
        // 720.
        if (mItemList != null && mItemList.size() == 2) {
            Rect rect = new Rect((int)w23, 0, w, h);
            canvas.drawRect(rect, paint);
        } else if (mItemList != null && mItemList.size() == 1) {
            Rect rect = new Rect((int)w13, 0, w, h);
            canvas.drawRect(rect, paint);
        }
        
        super.onDraw(canvas);
    }
    
    public void invisibleImageViews() {
        mLeftImageView.setVisibility(View.INVISIBLE);
        mCenterImageView.setVisibility(View.INVISIBLE);
        mRightImageView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The list is kept for onDraw, so the empty slots can be painted over.
     */
    public void setItemList(List<Item> items) {
        invisibleImageViews();
        mItemList = items;
    }
    
    private OnClickListener mOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Unboxes the slot tag that init set, then passes it with this cell so the delegate
            // can find the row.
            int index = (Integer)v.getTag();
            delegate.onItemClick(ItemListCell.this, index);
        }
    };
    
    public ImageView getLeftImageView() {
        return mLeftImageView;
    }
    public void setmLeftImageView(ImageView mLeftImageView) {
        this.mLeftImageView = mLeftImageView;
    }
    public ImageView getCenterImageView() {
        return mCenterImageView;
    }
    public void setmCenterImageView(ImageView mCenterImageView) {
        this.mCenterImageView = mCenterImageView;
    }
    public ImageView getRightImageView() {
        return mRightImageView;
    }
    public void setmRightImageView(ImageView mRightImageView) {
        this.mRightImageView = mRightImageView;
    }
    
}
