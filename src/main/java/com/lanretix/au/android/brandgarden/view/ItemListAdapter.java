/*
 * Presents a flat list of items as rows of up to three. getCount, getItem and getView all count
 * rows. notifyDataSetChanged rebuilds mItemArray from mItemList, and the constructor leaves
 * mItemArray empty, so it must be called before any rows appear. getView creates or recycles an
 * ItemListCell, stores the row index in the cell's holder, and asks ItemImageDownLoaderTypeOrder
 * to load the row's images into the cell's three image views. When a cell reports a tap on a slot,
 * onItemClick turns row and slot back into a flat index for the delegate.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.api.image.ItemImageDownLoaderTypeOrder;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter implements Filterable, ItemListCellDelegate {
    
    /**
     * Rows of at most three items, built from mItemList.
     */
    private List<List<Item>> mItemArray;
    /**
     * Held by reference; changes to it appear only after notifyDataSetChanged rebuilds the rows.
     */
    private List<Item> mItemList;
    private Context mContext;
    /**
     * The window size that every cell and image size is derived from.
     */
    private int windowWidth;
    private int windowHeight;
    private ItemListAdapterDelegate delegate;
    private ItemImageDownLoaderTypeOrder mItemImageDownLoaderTypeOrder;
    
    public ItemListAdapter(List<Item> itemList, Context context,int width, int height, ItemListAdapterDelegate delegate) {
        mItemList = itemList;
        mItemArray = new ArrayList<List<Item>>();
        mContext = context;
        this.delegate = delegate;
        windowWidth = width;
        windowHeight = height;
        mItemImageDownLoaderTypeOrder = new ItemImageDownLoaderTypeOrder();
    }
    
    /**
     * Cells that already exist keep the layout params from createParams. Only new cells and later
     * image downloads use the new height.
     */
    public void setWindowHeight(int height) {
        windowHeight = height;
    }
    
    /**
     * Appends to mItemArray rather than replacing it, so the caller must clear it first. For
     * example, 7 items give the rows [0,1,2], [3,4,5] and [6].
     */
    private void makeItemArray(List<Item> items) {
        List<List<Item>> list = new ArrayList<List<Item>>();
        List<Item> parts = null;
        for (int i=0; i<items.size(); i++) {
            if (i%3 == 0) {
                parts = new ArrayList<Item>();
                parts.add(items.get(i));
                if (i+1<items.size()) {
                    parts.add(items.get(i+1));
                }
                if (i+2<items.size()) {
                    parts.add(items.get(i+2));
                }
                list.add(parts);
            }
        }
        mItemArray.addAll(list);
    }
    
    public void notifyDataSetChanged() {
        // Without this clear, each rebuild would append a second copy of every row.
        mItemArray.clear();
        makeItemArray(mItemList);
        super.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mItemArray.size();
    }
    
    @Override
    public List<Item> getItem(int position) {
        // The list positions count rows, so this is the row of up to three items.
        return mItemArray.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // No whole row is enabled. Taps are handled by the cell's image views through onItemClick.
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ItemCellViewHolder viewHolder = null;
        // Assumes every recycled view is an ItemListCell built by this adapter.
        ItemListCell itemListCell = (ItemListCell)convertView;
        
        if (itemListCell == null) {
            viewHolder = new ItemCellViewHolder();
            itemListCell = new ItemListCell(mContext, windowWidth, windowHeight, this);
            AbsListView.LayoutParams params = createParams();
            itemListCell.setLayoutParams(params);
            itemListCell.setTag(viewHolder);
            viewHolder.mLImageView = itemListCell.getLeftImageView();
            viewHolder.mCImageView = itemListCell.getCenterImageView();
            viewHolder.mRImageView = itemListCell.getRightImageView();
        } else {
            viewHolder = (ItemCellViewHolder)itemListCell.getTag();
        }
        
        // Refreshed on every bind, so a recycled cell maps clicks to the row it shows now.
        viewHolder.position = position;
        // Also hides all three images before the download starts.
        itemListCell.setItemList(mItemArray.get(position));
        downloadImages(mItemArray.get(position), viewHolder);
        return itemListCell;
    }
    
    public Filter getFilter() {
        return null;
    }
    
    private AbsListView.LayoutParams createParams() {
        // The row height is capped at a third of the window height before AubgUtil adjusts it.
        int itemMaxHeight = windowHeight/3;
        int[] valuse = AubgUtil.getItemWidthAndHeight(windowWidth, windowHeight, itemMaxHeight);
        // The row spans the list.
        int width = AbsListView.LayoutParams.MATCH_PARENT;
        // Index 0 of AubgUtil's result is used as the height, the same as in downloadImages.
        itemMaxHeight = valuse[0];
        return new AbsListView.LayoutParams(width, itemMaxHeight);
    }
    
    public void onItemClick(ItemListCell cell, int index) {
        ItemCellViewHolder viewHolder = (ItemCellViewHolder)cell.getTag();
        int selectedPosition = viewHolder.position;
        // For example, row 4 and slot 2 give 4*3+2 = 14 in mItemList.
        int currentPostion = getCurrentPostion(selectedPosition, index);
        delegate.onClick(currentPostion);
    }
    
    private int getCurrentPostion(int position, int index) {
        return (position*3) + index;
    }
    
    /**
     * Sizes are computed the same way as in createParams. Index 1 of AubgUtil's result is the
     * width.
     */
    private void downloadImages(List<Item> items, ItemCellViewHolder viewHolder) {
        int itemMaxHeight = windowHeight/3;
        int[] valuse = AubgUtil.getItemWidthAndHeight(windowWidth, windowHeight, itemMaxHeight);
        itemMaxHeight = valuse[0];
        int itemMaxWidth = valuse[1];
        ArrayList<ImageView> imageLists = new ArrayList<ImageView>();
        // The order left, centre, right matches the slot tags 0, 1 and 2 that ItemListCell uses. A
        // last row may hold fewer items than the three views passed here.
        imageLists.add(viewHolder.mLImageView);
        imageLists.add(viewHolder.mCImageView);
        imageLists.add(viewHolder.mRImageView);
        // This copy compiles only because Item is a subtype of ItemImage.
        List<ItemImage> itemImageList = new ArrayList<ItemImage>(items);
        mItemImageDownLoaderTypeOrder.download(itemImageList, imageLists, itemMaxWidth, itemMaxHeight);
    }
    
    public void cancelAPI() {
        mItemImageDownLoaderTypeOrder.cancelAPI();
    }
    
    /**
     * Carries the row index that onItemClick needs, along with the cell's three image views.
     */
    public static class ItemCellViewHolder {
        int position;
        ImageView mLImageView;
        ImageView mCImageView;
        ImageView mRImageView;
    }

}
