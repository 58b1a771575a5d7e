/*
 * Builds one view per Item in mItemList. Each view is a VerticalGallery that lists that item's
 * other-colour SKU images, one row per colour. getView creates a gallery on first use. For a
 * recycled view it swaps the new item into the gallery's existing inner adapter and registers a
 * new selection listener, so the delegate always gets the colour row together with the current
 * list index. Inner rows are sized through AubgUtil and load their image through the one
 * ItemDetailImageDownLoader that all pages share; clearCacheAndCancelAPI acts on that shared
 * loader.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.api.image.ItemDetailImageDownLoader;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;

import java.util.List;

public class ItemDetailAdapter extends BaseAdapter {
	private ItemDetailAdapterDelegate delegate;
	private Context mContext;
	/**
	 * Held by reference, so getCount follows the caller's list size.
	 */
	private List<Item> mItemList;
	private LayoutInflater mLayoutInflater;
	/**
	 * A single loader serves every inner row adapter, so clearing it affects all pages at once.
	 */
	private ItemDetailImageDownLoader mItemDetailImageDownLoader = new ItemDetailImageDownLoader();
	
	public ItemDetailAdapter(Context mContext, List<Item> itemList, ItemDetailAdapterDelegate delegate) {
		this.delegate = delegate;
		this.mContext = mContext;
		this.mItemList = itemList;
		// Kept here so every inner row adapter inflates through it.
		this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position.
		return index;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		Item item = mItemList.get(index);
		if (convertView == null) {
			convertView = getItemDetailListView(item, index);
		} else {
			// The cast holds because this adapter only ever returns VerticalGallery views from
			// getItemDetailListView.
			convertView = setItemDetailListView((VerticalGallery) convertView, item, index);
		}

		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView,	ViewGroup parent) {	
		return super.getDropDownView(position, convertView, parent);
	}
	
	//ItemDetailViewを設定
	private VerticalGallery getItemDetailListView(Item item, int horizontalPosition) {
		// A final copy is needed for the anonymous listener below to capture the index.
		final int mHorizontalPosition = horizontalPosition;
		VerticalGallery mVerticalGallery = new VerticalGallery(mContext);
		mVerticalGallery.setGravity(Gravity.CENTER_VERTICAL);
		mVerticalGallery.setAnimationDuration(0);//アニメーション無効にする
		
		float mHorizontalSpace = mContext.getResources().getDimension(R.dimen.horizontal_gallery_space);
		int horizontalSpace = (int) mHorizontalSpace;
		if ("IS03".equals(Build.MODEL)) {
			horizontalSpace *= 2;
		}

		mVerticalGallery.setLayoutParams(new AubgGallery.LayoutParams(AubgGallery.LayoutParams.FILL_PARENT, AubgGallery.LayoutParams.FILL_PARENT));
		ItemOtherColorListAdapter adapter = new ItemOtherColorListAdapter(item);
		mVerticalGallery.setAdapter(adapter);
		mVerticalGallery.setGravity(Gravity.CENTER_HORIZONTAL);
		// The gallery opens on the item's top colour rather than on row 0.
		int topColorIndex = item.getTopColorPosition();
		mVerticalGallery.setSelection(topColorIndex);
		mVerticalGallery.setSpacing(-4);
		mVerticalGallery.setOnItemSelectedListener(new VerticalGalleryAdapterView.OnItemSelectedListener() {

			public void onItemSelected(VerticalGalleryAdapterView<?> parent, View view, int position, long id) {
				// The page index is captured when the view is built; a recycled page gets a new
				// listener with its new index from setItemDetailListView.
				delegate.selectedItemColor(position, mHorizontalPosition);
			}
			
			// Clearing the selection is not reported to the delegate.
			public void onNothingSelected(VerticalGalleryAdapterView<?> parent) {
			    
			}
        });
		
		return mVerticalGallery;
	}
	
	//ItemDetailViewを設定
	private VerticalGallery setItemDetailListView(VerticalGallery gallery, Item item, int horizontalPosition) {
		final int mHorizontalPosition = horizontalPosition;
		// This cast relies on getItemDetailListView having installed an ItemOtherColorListAdapter
		// on every gallery it built.
		ItemOtherColorListAdapter adapter = (ItemOtherColorListAdapter) gallery
				.getAdapter();
		
		// Replaces the rows in place and notifies the gallery. setSelection(topColorPosition) is
		// not called on this path, so the gallery keeps whatever selection it already had.
		adapter.setItemAndDataSetChanged(item);
		// This replaces the previous listener, so callbacks report this item's index and not the
		// index of the item the view last showed.
		gallery.setOnItemSelectedListener(new VerticalGalleryAdapterView.OnItemSelectedListener() {

            public void onItemSelected(VerticalGalleryAdapterView<?> parent, View view, int position, long id) {
                delegate.selectedItemColor(position, mHorizontalPosition);
            }
            
            public void onNothingSelected(VerticalGalleryAdapterView<?> parent) {

            }
        });
		
		return gallery;
	}
	
	/**
	 * A non-static inner class, so it can reach mContext, mLayoutInflater and the shared loader of
	 * the outer adapter.
	 */
	private class ItemOtherColorListAdapter extends BaseAdapter {
		private List<ProductSku> mOtherColorList;
		private Item mItem;

		public ItemOtherColorListAdapter(Item item) {
			// The list may be null; getCount and getItem treat null as empty.
			this.mOtherColorList = item.getOtherColorItems();
			this.mItem = item;
		}
		
		public void setItemAndDataSetChanged(Item item) {
		    this.mOtherColorList = item.getOtherColorItems();
	        this.mItem = item;
	        notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mOtherColorList == null ? 0 : mOtherColorList.size();
		}
		
		@Override
		public ProductSku getItem(int index) {
			// Returns null for a null or empty list. Any other index is passed to get() without a
			// bounds check.
			return mOtherColorList == null || mOtherColorList.size() == 0? null :mOtherColorList.get(index);
		}
		
		@Override
		public long getItemId(int index) {
			return index;
		}
		
		/**
		 * Falls back to the item's top image whenever getItem yields null, which covers a null
		 * list, an empty list or a null entry.
		 */
		private String getImageFilePath(int position) {
			ProductSku productSku = getItem(position);
			return productSku == null ? mItem.getProductImgPathTop() : productSku.getImagePath();
		}
		
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ItemDetailViewHolder viewholder;
			
			// Only a fresh row gets inflated and sized. A recycled row keeps its size and holder
			// from the tag.
			if (convertView == null) {
				float mVerticalSpace = mContext.getResources()
						.getDimension(R.dimen.vertical_gallery_space);
				int verticalSpace = (int) mVerticalSpace;
				if ("IS03".equals(Build.MODEL)) {
					verticalSpace /= 2;
					verticalSpace -= 4;
				}

				viewholder = new ItemDetailViewHolder();
				
				int convertWidth = 0;
				int convertHeight = 0;
				int[] convertViewWidthAndHeight = AubgUtil.getItemDetailGalleryWidthAndHeight();
				convertWidth = convertViewWidthAndHeight[0];
				convertHeight = convertViewWidthAndHeight[1];
				
				// With a null root, the XML root's layout attributes are dropped, so explicit
				// gallery layout params are set on the next line.
				convertView = mLayoutInflater.inflate(R.layout.item_detail_row, null);
				convertView.setLayoutParams(new VerticalGallery.LayoutParams(convertWidth, convertHeight));
				
				int width;
				int height;
				int[] convertImageViewWidthAndHeight = AubgUtil.getItemDetailImageViewWidthAndHeight();
				width = convertImageViewWidthAndHeight[0];
				height = convertImageViewWidthAndHeight[1];
				
				ImageView imageView = (ImageView) convertView.findViewById(R.id.item_detail_img);
				// The image size comes from AubgUtil and is read back below as the size to
				// download at.
				imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.item_detail_progress);
				
				viewholder.imageView = imageView;
				viewholder.progressBar = progressBar;

				// Caching the views in the tag lets recycled rows skip findViewById.
				convertView.setTag(viewholder);
			} else {
				viewholder = (ItemDetailViewHolder) convertView.getTag();
			}
			
			String filePath = getImageFilePath(index);
			// The row is reset to the spinner first, so a recycled row does not keep showing the
			// previous colour's image while the new one loads.
			viewholder.progressBar.setVisibility(View.VISIBLE);
			viewholder.imageView.setVisibility(View.GONE);
			
			// These are the width and height set at inflation, so every request for this row uses
			// the same size.
			int mWidth= viewholder.imageView.getLayoutParams().width;
			int mHeight = viewholder.imageView.getLayoutParams().height;
			
			mItemDetailImageDownLoader.download(mItem, filePath, viewholder.imageView, viewholder.progressBar, mWidth , mHeight );
			
			return convertView;
		}

	}

	/**
	 * Holds the two views that each inner row keeps in its tag.
	 */
	static class ItemDetailViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}
	
	/**
	 * Goes to the shared loader, so it affects images for every page in this adapter.
	 */
	public void clearCacheAndCancelAPI() {
	    if (mItemDetailImageDownLoader!=null) {
	        mItemDetailImageDownLoader.clearCacheAndCancelAPI();
	    }
	}

}
