/*
 * Shows a flat list of favorites as list rows of three, with a selection flag per item for an edit
 * mode. notifyDataSetChanged regroups the list into rows and resets the selection. getView fills a
 * reused FavoriteCell and starts its images downloading. Taps arrive from the cell through
 * onItemClick, which toggles the item's selection while the delegate reports editing, and which
 * always passes the item's flat index to the delegate.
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
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.ItemImage;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends BaseAdapter implements Filterable, FavoriteCellDelegate {

    private int windowWidth;
    private int windowHeight;
    /**
     * Held by reference; changes to it appear only after notifyDataSetChanged.
     */
    private List<Favorite> mItemList;
    private List<List<Favorite>> mItemArray;
    /**
     * One flag per slot, three per row, indexed as row * 3 + column; slots past the last favorite
     * stay false.
     */
    private boolean[] mSelectedList;
    private Context mContext;
    private ItemImageDownLoaderTypeOrder mItemImageDownLoaderTypeOrder;
    private FavoriteAdapterDelegate delegate;

    public FavoriteAdapter(List<Favorite> itemList, Context context, int w, int h, FavoriteAdapterDelegate delegate) {
        this.mItemList = itemList;
        this.mItemArray = new ArrayList<List<Favorite>>();
        this.mContext = context;
        this.delegate = delegate;
        this.windowWidth = w;
        this.windowHeight = h;
        this.mItemImageDownLoaderTypeOrder = new ItemImageDownLoaderTypeOrder(true);
    }

    /**
     * Seven favorites give the rows [0, 1, 2], [3, 4, 5] and [6], and a selection array of nine
     * flags.
     */
    private void makeItemArray(List<Favorite> list) {
        List<List<Favorite>> array = new ArrayList<List<Favorite>>();
        for (int i = 0; i < list.size(); i++) {
            if (i % 3 == 0) {
                List<Favorite> cellItems = new ArrayList<Favorite>();
                cellItems.add(list.get(i));

                if (i + 1 < list.size()) {
                    cellItems.add(list.get(i + 1));
                }
                if (i + 2 < list.size()) {
                    cellItems.add(list.get(i + 2));
                }

                array.add(cellItems);
            }
        }
        mItemArray.addAll(array);
        // A new array, so every rebuild drops the previous selection.
        mSelectedList = new boolean[mItemArray.size() * 3];
        for (int i = 0; i < mSelectedList.length; i++) {
            mSelectedList[i] = false;
        }
    }

    /**
     * Rebuilds the rows from mItemList before notifying; until this is first called there are no
     * rows and getCount is 0.
     */
    public void notifyDataSetChanged() {
        mItemArray.clear();
        makeItemArray(mItemList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemArray.size();
    }

    @Override
    public List<Favorite> getItem(int position) {
        return mItemArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves are not clickable; taps are handled per image through onItemClick.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FavoriteCell cell = (FavoriteCell) convertView;
        FavoriteCellViewHolder viewHolder;
        if (cell == null) {
            viewHolder = new FavoriteCellViewHolder();

            cell = new FavoriteCell(mContext, this.windowWidth, this.windowHeight, this);
            cell.setLayoutParams(createParams());

            cell.setTag(viewHolder);

            viewHolder.mLImageView = cell.getLeftImageView();
            viewHolder.mCImageView = cell.getCenterImageView();
            viewHolder.mRImageView = cell.getRightImageView();

        } else {
            viewHolder = (FavoriteCellViewHolder) cell.getTag();
        }

        int index = position * 3;
        if (index < 0) index = 0;

        // Stored in the holder so onItemClick can find the row of a reused cell.
        viewHolder.position = position;
        cell.setItemList(mItemArray.get(position));
        // Always reads three slots; the array holds three per row, so a short last row is still in
        // range.
        cell.selectedImage(mSelectedList[index], mSelectedList[index + 1], mSelectedList[index + 2]);

        downloadImages(mItemArray.get(position), viewHolder);

        return cell;
    }

    public static class FavoriteCellViewHolder {
        ImageView mLImageView;
        ImageView mCImageView;
        ImageView mRImageView;
        int position;
    }

    public Filter getFilter() {
        return null;
    }

    public void clearSelected() {
        for (int i = 0; i < mSelectedList.length; i++) {
            mSelectedList[i] = false;
        }
        // Uses the base notify so the rows are not rebuilt and the cleared flags are kept.
        super.notifyDataSetChanged();
    }

    public List<String> getSelectedId() {
        List<String> ids = new ArrayList<String>(mSelectedList.length);
        for (int i = 0; i < mSelectedList.length; i++) {
            if (mSelectedList[i]) {
                // Turns a flat slot back into a row and a column: slot 4 is row 1, column 1, the
                // fifth favorite.
                int row = i / 3;
                int index = i % 3;
                ids.add(mItemArray.get(row).get(index).getId().toString());
            }
        }

        return ids;
    }

    public int getSelectedCount() {
        int count = 0;
        for (boolean b : mSelectedList) {
            if (b) {
                count++;
            }
        }
        return count;
    }

    private AbsListView.LayoutParams createParams() {
        int hp = windowHeight / 3;
        // The row height is the first value returned; downloadImages makes the same call and takes
        // the second value as the image width.
        int[] valuse = AubgUtil.getItemWidthAndHeight(windowWidth, windowHeight, hp);
        return new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, valuse[0]);
    }

    @Override
    public void onItemClick(FavoriteCell cell, int childPosition) {
        FavoriteCellViewHolder holder = (FavoriteCellViewHolder) cell.getTag();
        int position = holder.position;

        int index = getCurrentPostion(position, childPosition);

        int selectIndex = position * 3;
        if (selectIndex < 0) selectIndex = 0;

        // Selection changes only in edit mode, and only for a column that holds a favorite.
        if (delegate.isEditing() && childPosition < cell.getItemList().size()) {
            mSelectedList[selectIndex + childPosition] = !mSelectedList[selectIndex + childPosition];
            cell.selectedImage(mSelectedList[selectIndex], mSelectedList[selectIndex + 1],
                    mSelectedList[selectIndex + 2]);
        }

        // Called for every tap, editing or not, with the flat index; row 2, column 1 gives 7.
        delegate.onClick(index);
    }

    private int getCurrentPostion(int position, int childPosition) {
        return position * 3 + childPosition;
    }

    private void downloadImages(List<Favorite> items, FavoriteCellViewHolder viewHolder) {
        int hp = windowHeight / 3;
        int[] valuse = AubgUtil.getItemWidthAndHeight(windowWidth, windowHeight, hp);

        hp = valuse[0];
        int w = valuse[1];

        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        imageViews.add(viewHolder.mLImageView);
        imageViews.add(viewHolder.mCImageView);
        imageViews.add(viewHolder.mRImageView);

        // Copied into a list of ItemImage for the downloader, next to the left, center and right
        // views in that order.
        List<ItemImage> images = new ArrayList<ItemImage>(items);

        mItemImageDownLoaderTypeOrder.download(images, imageViews, w, hp);
    }

    /**
     * Forwards to the downloader's cancelAPI.
     */
    public void cancelAPI() {
        mItemImageDownLoaderTypeOrder.cancelAPI();
    }
}
