/*
 * Draws one row of the favorites screen as three equal columns, and each slot stacks a product
 * image, a sold-out panel and a selection overlay in the same place. setItemList decides for each
 * slot whether the image shows or the sold-out panel with brand and product names. selectedImage
 * toggles the check overlays, and onDraw paints the column dividers and fills columns that hold no
 * item. Clicks on an image or a sold-out panel report the slot index 0 to 2 to the
 * FavoriteCellDelegate given at construction. Image content is not loaded here; callers reach the
 * image views through the getters.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.List;

/**
 * お気に入り画面：セルView
 */
public class FavoriteCell extends RelativeLayout{
    
    private Context mContext;
    
    /**
     * Cell width and height in pixels from the constructor; createParams divides them into three
     * slots, so both must be set before init runs.
     */
    private int mWidth;
    
    private int mHeight;
    
    /** 左画像 */
    private ImageView mLeftImageView;
    
    /** 中央画像 */
    private ImageView mCenterImageView;
    
    /** 右画像 */
    private ImageView mRightImageView;
    
    /**
     * Check-mark overlays built by createSelectedLayout, hidden until selectedImage shows them.
     */
    private RelativeLayout mLeftSelectLayout;
    
    private RelativeLayout mCenterSelectLayout;
    
    private RelativeLayout mRightSelectLayout;
    
    /**
     * Panels inflated from favorite_soldout_cell that take the image's place when an item is
     * deleted; each carries its slot's tag, so a click on it reports the same position as the
     * image.
     */
    private FrameLayout mLeftSoldoutLayout;
    
    private FrameLayout mCenterSoldoutLayout;
    
    private FrameLayout mRightSoldoutLayout;
    
    /** アイテムリスト */
    private List<Favorite> mItemList;
    
    /**
     * Receives onItemClick; it must be non-null before any slot is clicked, since the listener
     * calls it without a check.
     */
    private FavoriteCellDelegate delegate;

    /**
     * コンストラクタ
     * @param context Context
     */
    public FavoriteCell(Context context, int width, int height, FavoriteCellDelegate delegate) {
        super(context);
        mContext = context;
        mWidth = width;
        mHeight = height;
        this.delegate = delegate;
        // init reads mContext, mWidth and mHeight, so they are assigned before it runs.
        init();
    }
    
    /**
     * 初期化
     *
     */
    private void init(){
        // Clears any children so init ends with exactly nine views, three per slot.
        removeAllViews();
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //左画像View
        mLeftImageView = new ImageView(mContext);
        // The tag is the slot index that mOnClickListener reads back.
        mLeftImageView.setTag(0);
        mLeftImageView.setOnClickListener(mOnClickListener);
        // This params object is also given to the slot's selection overlay and sold-out panel, so
        // all three share size, margins and alignment rule.
        RelativeLayout.LayoutParams p = createParams(0);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mLeftImageView.setLayoutParams(p);
        mLeftSelectLayout = createSelectedLayout(p);
        mLeftSoldoutLayout = (FrameLayout)inflater.inflate(R.layout.favorite_soldout_cell, null);
        mLeftSoldoutLayout.setLayoutParams(p);
        mLeftSoldoutLayout.setOnClickListener(mOnClickListener);
        mLeftSoldoutLayout.setTag(0);
        
        //中央画像View
        mCenterImageView = new ImageView(mContext);
        mCenterImageView.setTag(1);
        mCenterImageView.setOnClickListener(mOnClickListener);
        p = createParams(1);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mCenterImageView.setLayoutParams(p);
        mCenterSelectLayout = createSelectedLayout(p);
        mCenterSoldoutLayout = (FrameLayout)inflater.inflate(R.layout.favorite_soldout_cell, null);
        mCenterSoldoutLayout.setLayoutParams(p);
        mCenterSoldoutLayout.setOnClickListener(mOnClickListener);
        mCenterSoldoutLayout.setTag(1);

        //右画像View
        mRightImageView = new ImageView(mContext);
        mRightImageView.setTag(2);
        mRightImageView.setOnClickListener(mOnClickListener);
        p = createParams(2);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRightImageView.setLayoutParams(p);
        mRightSelectLayout = createSelectedLayout(p);
        mRightSoldoutLayout = (FrameLayout)inflater.inflate(R.layout.favorite_soldout_cell, null);
        mRightSoldoutLayout.setLayoutParams(p);
        mRightSoldoutLayout.setOnClickListener(mOnClickListener);
        mRightSoldoutLayout.setTag(2);
        
        // Added per slot as image, then sold-out panel, then selection overlay; later children
        // draw on top, so the check overlay covers both the panel and the image.
        addView(mLeftImageView);
        addView(mLeftSoldoutLayout);
        addView(mLeftSelectLayout);
        addView(mCenterImageView);
        addView(mCenterSoldoutLayout);
        addView(mCenterSelectLayout);
        addView(mRightImageView);
        addView(mRightSoldoutLayout);
        addView(mRightSelectLayout);
    }
    
    /**
     * Builds a slot's selection overlay: a tinted view plus the btn_check_on icon pinned to the
     * bottom-right corner. It is returned GONE so nothing looks selected until selectedImage is
     * called.
     */
    private RelativeLayout createSelectedLayout(LayoutParams p){
        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setLayoutParams(p);
        View v = new View(mContext);
        v.setBackgroundResource(R.color.favorite_selected_background);
        ImageView iv = new ImageView(mContext);
        iv.setImageResource(R.drawable.btn_check_on);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(ALIGN_PARENT_BOTTOM);
        rl.addRule(ALIGN_PARENT_RIGHT);
        
        iv.setLayoutParams(rl);
        layout.addView(v);
        layout.addView(iv);
        layout.setVisibility(View.GONE);
        return layout;
    }
    
    /**
     * Sizes a slot from a third of the cell height through AubgUtil, which returns the height at
     * index 0 and the width at index 1. It then centres the slot in its third of the width with
     * equal side padding and 3 px top and bottom margins. Example: mWidth 360 and a returned width
     * of 100 give padding (120 - 100) / 2 = 10, so the left slot gets 10 on its left, the centre
     * slot 10 on both sides and the right slot 10 on its right.
     */
    private RelativeLayout.LayoutParams createParams(int position){
        int hp = mHeight / 3;
        int[] valuse = AubgUtil.getItemImageViewWidthAndHeight(mWidth, mHeight, hp);
        int w = valuse[1];
        hp = valuse[0];
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, hp);
        int padding = (mWidth / 3 - w) / 2;

        if(position == 0){//左
            p.setMargins(padding, 3, 0, 3);
        }
        else if(position == 1){//中央
            p.setMargins(padding, 3, padding, 3);
        }
        else if(position == 2){//右
            p.setMargins(0, 3, padding, 3);
        }
        return p;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void onDraw(Canvas canvas){
        //背景 描画
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.item_list_line_color));
        paint.setStrokeWidth(1);
        
        // Two vertical lines at one third and two thirds of the width split the cell into columns;
        // with a width of 600 they fall at x = 200 and x = 400.
        int w = getWidth();         //FavoriteCell幅
        int h = getHeight();        //FavoriteCell高さ
        float w13 = w * ((float)1 / 3); //2ライン目
        float w23 = w * ((float)2 / 3); //3ライン目
        
        //縦線 描画
        canvas.drawLine(w13, 0, w13, h, paint);
        canvas.drawLine(w23, 0, w23, h, paint);
        //2個の時、最後の部分に背景を描画
        if(mItemList != null && mItemList.size() == 2){
            // With two items, the third column (400 to 600 in that example) is filled with the
            // line colour. With one item, everything from 200 on is filled. A null list or three
            // items fills nothing.
            Rect rect = new Rect((int)w23, 0, w, h);
            canvas.drawRect(rect, paint);
        }
        //１個の時、最後の部分に背景を描画
        else if(mItemList != null && mItemList.size() == 1){
            Rect rect = new Rect((int)w13, 0, w, h);
            canvas.drawRect(rect, paint);
        }
        
        // The superclass draws after the lines and fills, so they stay beneath the child views.
        super.onDraw(canvas);
    }
    
    /**
     * All ImageButtonInvisible
     */
    public void invisibleImageViews(){
        // Hides only the image views; sold-out panels and selection overlays keep their current
        // visibility.
        mLeftImageView.setVisibility(View.GONE);
        mCenterImageView.setVisibility(View.GONE);
        mRightImageView.setVisibility(View.GONE);
    }
    
    /**
     * set  list of Item
     * @param items お気に入りList
     */
    public void setItemList(List<Favorite> items){
        // Keeps the caller's list itself, so getItemList and onDraw see later changes made to it.
        invisibleImageViews();
        mItemList = items;
        // Always walks all three slots; slots past the end of items have fav null and take the
        // else branch.
        for (int i = 0; i < 3; i++) {
            Favorite fav = null;
            ImageView view = null;
            FrameLayout layout = null;
            if(i < items.size()){
                fav = items.get(i);
            }
            switch (i) {
            case 0:
                view = mLeftImageView;
                layout = mLeftSoldoutLayout;
                break;
            case 1:
                view = mCenterImageView;
                layout = mCenterSoldoutLayout;
                break;
            case 2:
                view = mRightImageView;
                layout = mRightSoldoutLayout;
                break;
            }
            // Each slot has its own inflated panel, so these lookups find that slot's two text
            // views.
            TextView brand = (TextView)layout.findViewById(R.id.favorite_soldout_brand_name);
            TextView product = (TextView)layout.findViewById(R.id.favorite_soldout_product_name);
            // A deleted favorite shows its panel with the names in place of the image.
            if(fav !=null && fav.isDeleted()){//商品が削除あるの場合
                view.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                brand.setText(fav.getBrandName());
                product.setText(fav.getProductName());
            }
            else {
                // Otherwise, including empty slots, the image is shown and the panel hidden, and
                // the names are cleared so a reused cell keeps no text from an earlier list.
                view.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                brand.setText("");
                product.setText("");
            }
            
        }
        
    }

    /** 
     * @param left left
     * @param center center
     * @param right right
     */
    public void selectedImage(boolean left, boolean center, boolean right){
        // Each flag sets its own slot's overlay independently: true shows it, false hides it.
        if(left){
            mLeftSelectLayout.setVisibility(View.VISIBLE);
        }
        else{
            mLeftSelectLayout.setVisibility(View.GONE);
        }
        if(center){
            mCenterSelectLayout.setVisibility(View.VISIBLE);
        }
        else{
            mCenterSelectLayout.setVisibility(View.GONE);
        }
        if(right){
            mRightSelectLayout.setVisibility(View.VISIBLE);
        }
        else{
            mRightSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * @return 左側商品Img
     */
    public ImageView getLeftImageView() {
        return mLeftImageView;
    }

    /**
     * @param 左側商品Img
     */
    public void setmLeftImageView(ImageView mLeftImageView) {
        // Replaces only the field; the view that init added to this layout stays in place.
        this.mLeftImageView = mLeftImageView;
    }

    /**
     * @return　中央商品Img 
     */
    public ImageView getCenterImageView() {
        return mCenterImageView;
    }

    /**
     * @param　中央商品Img
     */
    public void setmCenterImageView(ImageView mCenterImageView) {
        this.mCenterImageView = mCenterImageView;
    }

    /**
     * @return　右側商品Img
     */
    public ImageView getRightImageView() {
        return mRightImageView;
    }

    /**
     * @param 右側商品Img
     */
    public void setmRightImageView(ImageView mRightImageView) {
        this.mRightImageView = mRightImageView;
    }
    
    /**
     * ImageView OnClickListener
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        
        public void onClick(View v) {
            // Reads the slot index 0, 1 or 2 set as the tag on both the image and its sold-out
            // panel.
            int position = (Integer)v.getTag();
            delegate.onItemClick(FavoriteCell.this, position);
        }
    };
    
    /**
     * Returns the list last given to setItemList, or null before the first call.
     */
    public List<Favorite> getItemList(){
        return mItemList;
    }
    
}
