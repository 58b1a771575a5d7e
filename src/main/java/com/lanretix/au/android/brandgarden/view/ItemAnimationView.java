/*
 * Shows up to nine item images in a 3 by 3 grid, dropping them in one by one in random order and
 * later dropping them out again, and reports each stage to an ItemAnimationViewDelegate. After
 * construction and init, the caller gives a list to setItemList. The first onDraw records the view
 * size and calls onSuccessItemAnimationViewFirstDraw. setContent then builds the image views and
 * hands them to ItemAnimationImageDownLoader with the cell size. When the loader calls onSuccess,
 * the views are queued and added on a 100 ms Handler chain, and deleteView later removes them on a
 * 200 ms chain.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.api.image.ItemAnimationImageDownLoader;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * ItemAnimationView
 */
public class ItemAnimationView extends RelativeLayout implements ItemAnimationImageDownLoader.ItemAnimationImageDownLoaderDelegate{
    
    private Context mContext;
    
    private ItemAnimationImageDownLoader mItemAnimationImageDownLoader;
    
    /** アイテムリスト */
    private List<Item> mItemList;
    
    /**
     * One ImageView per item, in list order, passed to the loader to fill.
     */
    private List<ImageView> mViews;
    
    /**
     * mHeight is assigned only in the first onDraw, so setContent called before that computes cell
     * sizes from a zero height.
     */
    public int mWidth;
    
    private int mHeight;
    
    /**
     * Views waiting to appear; startAnimations takes them at random until the list is empty.
     */
    protected LinkedList<ImageView> animations;
    
    /**
     * Views already shown; startDeleteAnimations drains them at random.
     */
    protected LinkedList<ImageView> deleteAnimations;
    
    private static final int DELAY_BEFORE_PURGE = 100;
    
    /**
     * Set false after the first onDraw, so the size capture and the first-draw callback happen
     * only once.
     */
    private boolean firstDraw = true;
    
    public ItemAnimationViewDelegate delegate;
    
    private final Handler purgeHandler = new Handler();
    
    private View.OnClickListener mImageViewOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The tag is the item's index in mItemList, set in getItemImageView.
            int position = (Integer)v.getTag();
            delegate.onItemClick(position);
        }

    };
    
    /**
     * コンストラクタ
     * @param context Context
     */
    public ItemAnimationView(Context context, ItemAnimationViewDelegate delegateP) {
        super(context);
        mContext = context;
        delegate = delegateP;
        mItemAnimationImageDownLoader = new ItemAnimationImageDownLoader(this);
        animations = new LinkedList<ImageView>();
        deleteAnimations = new LinkedList<ImageView>();
        mViews = new ArrayList<ImageView>();
    }
    
    public void init(){
        setBackgroundResource(R.color.white);
        // Uses LinearLayout params to fill the parent, so the parent is expected to be a
        // LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    public void setContent(){
        // The views must exist before the download, because the loader is handed mViews.
        setItemImageViews();
        downloadImageView();
    }
    
    private void setItemImageViews() {
        int size = mItemList.size();
        // A new list each time, so the views of an earlier call are not handed on again.
        mViews = new ArrayList<ImageView>();
        for (int i = 0; i < size; i++) {
            ImageView view = getItemImageView(i);
            view.setLayoutParams(createLayoutParams(i));
            mViews.add(view);
        }
    }
    
    private void downloadImageView() {
        // Cell size is a third of the height minus 10 px, adjusted by AubgUtil, which returns the
        // height at index 0 and the width at index 1. createLayoutParams computes the same
        // numbers, so the loaded images match their slots.
        int h = mHeight / 3 - 10;
        int[] valuse = AubgUtil.getItemImageViewWidthAndHeight(mWidth, mHeight, h);
        int w = valuse[1];
        h = valuse[0];
        mItemAnimationImageDownLoader.download(mItemList, mViews, w, h);
    }
    
    /**
     * @param views views
     */
    public void onSuccess(List<ImageView> views) {
        // New views are appended, so views from an earlier onSuccess that are still waiting are
        // kept and animated too.
        animations.addAll(views);
        startAnimations();
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    public void onFaild() {
    }
    
    /**
     * アニメーションを開始
     *
     */
    public void startAnimations(){
        // Picks a random index from 0 to size - 1; for example, with 4 views left, Math.random()
        // of 0.6 gives index 2. When the queue is empty the index goes unused and the delegate is
        // told that all views are shown.
        int i = (int) (Math.random() * animations.size());
        if(animations.size() == 0){
            delegate.onSuccessItemAnimationViewDraw();
        } else{
            ImageView view = animations.get(i);
            startAnimation(view);
            // Removed before the next run so each view is animated once; the chain of 100 ms posts
            // ends when the queue empties.
            animations.remove(view);
            Runnable purger = new Runnable() {
                public void run() {
                    startAnimations();
                }
            };
            purgeTimer(purger);
        }
        
        
        
    }
  //Runnable(スレッドの一種)タイマーのキャンセル及び追加
    private void purgeTimer(Runnable thread){
       //①スレッドをキャンセル
       purgeHandler.removeCallbacks(thread);
       //②DELAY_BEFORE_PURGE(ms)後にスレッドを実行
       purgeHandler.postDelayed(thread, DELAY_BEFORE_PURGE);
    }
    
    
    /**
     * 
     * @param thread Runnable
     * @param waitTime 待ち時間
     */
    public void purgeTimer(Runnable thread, int waitTime){
        //キャンセルしたスレッドの追加
        purgeHandler.removeCallbacks(thread);
        // The Handler was created with this view, so the runnable runs on that thread's looper
        // after waitTime ms.
        purgeHandler.postDelayed(thread, waitTime);
    }
    
    /**
     * 
     * @param view ImageView
     */
    private void startAnimation(ImageView view) {
        // Recorded for deletion before it is shown, so deleteView later removes every view that
        // has appeared.
        deleteAnimations.add(view);
        addView(view);
        // A fresh set is built for each view because getHeight is read at call time.
        AnimationSet animationSet = getVisibleAnimationSet();
        view.startAnimation(animationSet);
        view.setVisibility(VISIBLE);
        
    }
    
    private AnimationSet getVisibleAnimationSet(){
        AnimationSet animationSet = new AnimationSet(true);
        // Starts one full view height above its place and slides down.
        TranslateAnimation t = new TranslateAnimation(0, 0, -getHeight(), 0);
        t.setFillAfter(true);
        t.setDuration(1000);
        // Grows from zero to full size around the point 90, 0 in the view's own pixels while
        // fading in, all over 1000 ms on a shared decelerating curve of factor 3.
        ScaleAnimation s = new ScaleAnimation(0, 1.0f, 0, 1.0f, 90, 0);
        s.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(0, 1.0f);
        alpha.setDuration(1000);
        animationSet.addAnimation(s);
        animationSet.addAnimation(t);
        animationSet.addAnimation(alpha);
        animationSet.setInterpolator(new DecelerateInterpolator(3));
        return animationSet;
    }
    
    /**
     * 削除アニメーションを開始
     *
     */
    public void deleteView(){
        startDeleteAnimations();
    }
    
    /**
     * アニメーションを削除
     *
     */
    public void startDeleteAnimations(){
        // Random index as in startAnimations; an empty list ends the chain with no callback.
        int i = (int) (Math.random() * deleteAnimations.size());
        if(deleteAnimations.size() == 0){
            return;
        }
        else {
            ImageView view = deleteAnimations.get(i);
            deleteAnimations.remove(view);
            startDeleteAnimation(view);
        }
    }
    
    /**
     * 
     * @param view ImageView
     */
    private void startDeleteAnimation(ImageView view) {
        AnimationSet animationSet = getDeleteAnimationSet();
        // Gives the falling animation to the view, then detaches the view from this layout.
        view.setAnimation(animationSet);
        
        removeView(view);
        
        // After the last view, the delegate gets onSuccessDeleteItemAnimationView 1000 ms later;
        // otherwise the next removal runs after 200 ms. Example: three shown views are removed at
        // 0, 200 and 400 ms, and the callback comes at 1400 ms.
        if(deleteAnimations.size() == 0){
            Runnable restartThread = new Runnable() {
                public void run() {
                    delegate.onSuccessDeleteItemAnimationView();
                }
            };
            purgeTimer(restartThread, 1000);
        } else {
            Runnable delete = new Runnable() {
                public void run() {
                    startDeleteAnimations();
                }
            };
            purgeTimer(delete, 200);
        }
    }
    
    private AnimationSet getDeleteAnimationSet(){
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator(2));
        animationSet.setFillAfter(true);
        // Falls from its place to 100 px below the view's bottom over 800 ms, speeding up with
        // factor 2 and staying at its end point.
        TranslateAnimation t = new TranslateAnimation(0, 0, 0, getHeight() + 100);
        t.setDuration(800);
        animationSet.addAnimation(t);
        return animationSet;
    }
    
    private ImageView getItemImageView(int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setTag(position);
        imageView.setOnClickListener(mImageViewOnClickListener);
        return imageView;
    }
    
    /**
     * Places item i in a 3 by 3 grid, row by row. Indexes 0 to 2 sit at the top, 3 to 5 are
     * centred vertically and 6 to 8 sit at the bottom, each row going left, centre, right.
     * Example: mHeight 900 requests a height of 290 before AubgUtil adjusts it, and index 5 is
     * centred vertically against the right edge with right padding. Indexes above 8 get no rule or
     * margin and sit at the top-left corner.
     */
    private RelativeLayout.LayoutParams createLayoutParams(int poistion){
        int h = mHeight / 3 - 10;
        int[] valuse = AubgUtil.getItemImageViewWidthAndHeight(mWidth, mHeight, h);
        h = valuse[0];
        int w = valuse[1];
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
        int padding = (mWidth / 3 - w) / 2;
        switch (poistion) {
            //左上
            case 0:
            {
                p.setMargins(padding, 3, 0, 0);
                break;
            }
            //中央上
            case 1:
            {
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                p.setMargins(0, 3, 0, 0);
                break;
            }
            //右上
            case 2:
            {
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                p.setMargins(0, 3, padding, 0);
                break;
            }
            //左中央
            case 3:
            {
                p.addRule(RelativeLayout.CENTER_VERTICAL);
                p.setMargins(padding, 0, 0, 0);
                break;
            }

            //中央
            case 4:
            {
                // Centred both ways, so no margin is needed.
                p.addRule(RelativeLayout.CENTER_VERTICAL);
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            }

            //右中央
            case 5:
            {
                p.addRule(RelativeLayout.CENTER_VERTICAL);
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                p.setMargins(0, 0, padding, 0);
                break;
            }
                
            //左下
            case 6:
            {
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p.setMargins(padding, 0, 0, 3);
                break;
            }
            //中央下
            case 7:
            {
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                p.setMargins(0, 0, 0, 3);
                break;
            }
            //右下
            case 8:
            {
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                p.setMargins(0, 0, padding, 3);
                break;
            }
            default:
                break;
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
        
        int w = getWidth();         //ItemList幅
        int h = getHeight();        //ItemList高さ
        float w13 = w * ((float)1 / 3); //2ライン目
        // The horizontal lines sit 1 px above each third of the height; with a height of 900 they
        // fall at y = 299 and y = 599.
        float h13 = h * ((float)1 / 3) - 1; //2ライン目
        float w23 = w * ((float)2 / 3); //3ライン目
        float h23 = h * ((float)2 / 3) - 1; //3ライン目
        
        //縦線 描画
        canvas.drawLine(w13, 0, w13, h, paint);
        //横線 描画
        canvas.drawLine(0, h13, w, h13, paint);
        
        //縦線 描画
        canvas.drawLine(w23, 0, w23, h, paint);
        //横線 描画
        canvas.drawLine(0, h23, w, h23, paint);
        
        // Empty cells are filled over the lines, and the superclass draw at the end puts the
        // children on top of both.
        onDrawBackground(canvas);
        //基準の幅、高さ
        if(firstDraw){
            // The first draw fixes the size used by every later cell calculation, and only then
            // calls onSuccessItemAnimationViewFirstDraw.
            mWidth = getWidth();
            mHeight = getHeight();
            delegate.onSuccessItemAnimationViewFirstDraw(this);
            firstDraw = false;
        }
        super.onDraw(canvas);
    }
    
    /**
     * @param canvas Canvas
     */
    private void onDrawBackground(Canvas canvas){
        // Paints the cells that hold no item, from the end of the list onward. Nine items need no
        // fill, and sizes above nine match no case and fill nothing. Example: with 4 items, row
        // two from one third of the width onward and all of row three are filled.
        if(mItemList != null && mItemList.size() != 9){
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.item_list_line_color));
            int w = getWidth();         //ItemList幅
            int h = getHeight();        //ItemList高さ
            float w13 = w * ((float)1 / 3); //2ライン目
            float h13 = h * ((float)1 / 3); //2ライン目
            float w23 = w * ((float)2 / 3); //3ライン目
            float h23 = h * ((float)2 / 3); //3ライン目
            int size = mItemList.size();
            switch (size) {
                case 0:
                {
                    Rect r = new Rect(0, 0, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 1:
                {
                    //1行目の右側と2行目以降に背景を描画
                    Rect r = new Rect((int)w13, 0, w, (int)h13);
                    canvas.drawRect(r, paint);
                    r = new Rect(0, (int)h13, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 2:
                {
                    //1行目の右端と2行目以降に背景を描画
                    Rect r = new Rect((int)w23, 0, w, (int)h13);
                    canvas.drawRect(r, paint);
                    r = new Rect(0, (int)h13, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 3:
                {
                    //2行目以降に背景を描画
                    Rect r = new Rect(0, (int)h13, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 4:
                {
                    //2行目の右側と3行目に背景を描画
                    Rect r = new Rect((int)w13, (int)h13, w, (int)h23);
                    canvas.drawRect(r, paint);
                    r = new Rect(0, (int)h23, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 5:
                {
                    //2行目の右端と3行目に背景を描画
                    Rect r = new Rect((int)w23, (int)h13, w, (int)h23);
                    canvas.drawRect(r, paint);
                    r = new Rect(0, (int)h23, w, h);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 6:
                {
                    //3行目に背景を描画
                    Rect r = new Rect(0, (int)h23, w, h + 2);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 7:
                {
                    //3行目の右側に背景を描画
                    Rect r = new Rect((int)w13, (int)h23, w, h + 2);
                    canvas.drawRect(r, paint);
                    break;
                }
                case 8:
                {
                    //3行目の右端に背景を描画
                    Rect r = new Rect((int)w23, (int)h23, w, h + 2);
                    canvas.drawRect(r, paint);
                    break;
                }
            }
        }
    }
    
    public List<Item> getItemList() {
        return mItemList;
    }

    /**
     * @param itemList ItemList
     */
    public void setItemList(List<Item> itemList) {
        // Copies the given list, so later changes by the caller do not reach this view, and
        // clearItemList empties only the copy.
        mItemList = new ArrayList<Item>();
        mItemList.addAll(itemList);
    }
    
    /**
     * ItemList clear
     */
    public void clearItemList(){
        mItemList.clear();
    }
}
