/*
 * Shows banners in a ViewPager, two per page: each list entry is a Banner array whose first
 * element fills the left image and whose second fills the right. instantiateItem inflates a row
 * layout and hands each image view and its banner to setBanner. setBanner requests the image
 * download and attaches a click handler. That handler reports the page position and the banner to
 * the registered OnClickListener as a left or a right click. Pages are appended with addBanners
 * and are never removed from the list.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.api.image.BannerImageDownloader;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

    public interface OnClickListener {
        public void onClickLeftBanner(int position, final Banner bannerInfo);

        public void onClickRightBanner(int position, final Banner bannerInfo);
    }

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private List<Banner[]> mBanners;
    /**
     * Read when a click happens, not when the page is built, so a listener set after pages exist
     * still receives clicks; with none set, clicks are ignored.
     */
    private OnClickListener mListener;
    private BannerImageDownloader mBannerImageDownloader;
    
    public BannerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mBanners = new ArrayList<Banner[]>();
        mBannerImageDownloader = new BannerImageDownloader(mContext);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public int getCount() {
        return mBanners.size();
    }

    /**
     * Appends to the pages already held rather than replacing them; two calls with three pairs
     * each give a getCount of 6.
     */
    public void addBanners(List<Banner[]> data) {
        mBanners.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtil.d(" >> instantiateItem >> " + position);

        ViewPager vp = (ViewPager) container;

        View view = mLayoutInflater.inflate(R.layout.banner_row, null);
        ImageView ivl = (ImageView) view.findViewById(R.id.banner_img_left);
        ImageView ivr = (ImageView) view.findViewById(R.id.banner_img_right);

        // Each array needs at least two elements; either may be null, and that side then gets no
        // image request and no click handler.
        final Banner leftBanner = mBanners.get(position)[0];
        final Banner rightBanner = mBanners.get(position)[1];

        setBanner(ivl, leftBanner, true, position);
        setBanner(ivr, rightBanner, false, position);

        vp.addView(view);

        return view;
    }

    private void setBannerImage(ImageView iv, String url) {
        if (mBannerImageDownloader != null) {
            // The image view is hidden before the download is requested without a callback;
            // nothing in this class makes it visible again.
            iv.setVisibility(View.GONE);
            mBannerImageDownloader.download(url, iv, null);
        }
    }

    private void setBanner(ImageView view, final Banner banner, final boolean isLeft, final int position) {
        if (banner != null) {
            setBannerImage(view, banner.getImageUrl());
        } else {
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (isLeft) {
                        mListener.onClickLeftBanner(position, banner);
                    } else {
                        mListener.onClickRightBanner(position, banner);
                    }
                }
            }
        });
    }

    /**
     * Forwards to the downloader's clear; the adapter itself never calls this.
     */
    public void clearBannerImageDownloader() {
        if (mBannerImageDownloader != null) {
            mBannerImageDownloader.clear();
        }
    }
}
