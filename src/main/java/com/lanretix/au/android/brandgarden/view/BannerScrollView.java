/*
 * Displays a horizontally scrolling strip of banners, each half the display width, that moves on
 * by one banner every few seconds and loops. setBanners rebuilds the strip and wraps lists of more
 * than two banners with a copy of the last one in front and of the first one behind. It then
 * schedules a first runnable that reveals the strip and starts the repeating step in doFling. Any
 * touch or banner click calls stopAutoFling, which cancels pending steps and hides the two copies;
 * startAutoFling shows them again and schedules the next step. After a manual scroll or a fling,
 * the position is snapped to a banner boundary.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanretix.au.android.brandgarden.api.image.BannerImageDownloader;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BannerScrollView extends HorizontalScrollView {

    /**
     * Delays are in milliseconds: one step every 5.5 seconds, and 1 second before the first
     * scroll.
     */
    private static final int POST_DELAYED = 5500;
    private static final int POST_FIRST_DELAYED = 1000;

    public interface BannerScrollViewListener {
        public void onClickBannerView(Banner info);
    }

    private LinearLayout mContentLinearLayout;
    /**
     * Set by stopAutoFling so that it acts only once and so that doFling stops rescheduling;
     * cleared by startAutoFling and reset.
     */
    private boolean mAutoFlingLock = false;
    private BannerImageDownloader mBannerImageDownloader;
    private List<Banner> mBanners;
    private int mBannerWidth;
    private Handler mHanlder = new Handler();
    /**
     * Scroll offset recorded at the start of the latest auto step; stopAutoFling compares it to
     * decide whether to shift back.
     */
    private int mLastOffset = 0;
    /**
     * True while a fling settles; it starts true, so the first scroll change that is slow enough
     * gets snapped.
     */
    private boolean isFling = true;
    private BannerScrollViewListener mListener;

    public BannerScrollView(Context context) {
        super(context);
        init();
    }

    public BannerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBannerImageDownloader = new BannerImageDownloader(getContext());

        // Two banners span the width returned by AubgUtil; a width of 720 gives 360 per banner.
        mBannerWidth = AubgUtil.getDisplayWidthWithPadding(0) / 2;
        mContentLinearLayout = new LinearLayout(getContext());
        // Stays hidden until mFirstFlingRunnable has scrolled past the leading copy, so that copy
        // does not show at offset 0; lists of one or two banners are shown at once in setBanners.
        mContentLinearLayout.setVisibility(View.INVISIBLE);
        mContentLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mContentLinearLayout);

        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
    }

    public void setBannerScrollViewListener(BannerScrollViewListener listener) {
        mListener = listener;
    }

    /**
     * Cancels pending scroll steps, drops pending downloads and removes all children, so
     * setBanners can be called again on the same view.
     */
    private void reset() {
        mAutoFlingLock = false;
        mHanlder.removeCallbacks(mFirstFlingRunnable);
        mHanlder.removeCallbacks(mFlingRunnable);
        clearBannerImageDownloader();
        mContentLinearLayout.removeAllViews();
    }

    public void setBanners(List<Banner> banners) {
        reset();

        mBanners = banners;

        // A null list leaves the strip with no children.
        if (mBanners != null) {
            // For A, B, C the children become C, A, B, C, A; lists of one or two banners are used
            // as they are and never auto scroll.
            List<Banner> dummyBanners = new ArrayList<Banner>();

            // Surround the banners with copies of the last and first ones so the auto scroll can loop
            if (mBanners.size() > 2) {
                dummyBanners.add(mBanners.get(mBanners.size() - 1));
            }
            dummyBanners.addAll(mBanners);
            if (mBanners.size() > 2) {
                dummyBanners.add(mBanners.get(0));
            }

            for (int i = 0; i < dummyBanners.size(); i++) {
                // No left margin: the LinearLayout places the banners side by side (a margin of
                // width * i, dropped by the platforms of the time, now keeps gaps between them)
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mBannerWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

                final Banner banner = dummyBanners.get(i);

                RelativeLayout cotentView = new RelativeLayout(getContext());
                cotentView.setLayoutParams(p);

                RelativeLayout.LayoutParams ivp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ivp.addRule(RelativeLayout.CENTER_IN_PARENT);
                ivp.setMargins(2, 4, 2, 4);

                ImageView iv = new ImageView(getContext());
                // The child index doubles as the view id, which setBannerImage uses to stagger the
                // downloads.
                iv.setId(i);
                iv.setLayoutParams(ivp);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // Auto scroll is stopped before the listener runs, and only when a
                            // listener is set.
                            stopAutoFling();
                            mListener.onClickBannerView(banner);
                        }
                    }
                });

                RelativeLayout.LayoutParams pbp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pbp.addRule(RelativeLayout.CENTER_IN_PARENT);

                ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                pb.setLayoutParams(pbp);

                // The progress bar is added first, so the image added after it draws on top.
                cotentView.addView(pb);
                cotentView.addView(iv);

                mContentLinearLayout.addView(cotentView);

                setBannerImage(dummyBanners.get(i).getImageUrl(), iv, pb);
            }

            // Only lists with copies auto scroll; the first run reveals the strip after
            // POST_FIRST_DELAYED.
            if (mBanners.size() > 2) {
                mHanlder.postDelayed(mFirstFlingRunnable, POST_FIRST_DELAYED);
            } else {
                mContentLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setBannerImage(final String url, final ImageView iv, final ProgressBar pb) {
        if (mBannerImageDownloader != null) {

            // Stays hidden until the download reports success; on error it remains hidden and only
            // the spinner is removed.
            iv.setVisibility(View.INVISIBLE);

            // Downloads start in child order, 800 ms apart: child 0 at once, child 3 after 2400
            // ms.
            mHanlder.postDelayed(new Runnable() {
                public void run() {
                    mBannerImageDownloader.download(url, iv, new BannerImageDownloader.BannerImageDownloaderCallBack() {
                        @Override
                        public void onDownLoadSuccess(Bitmap bitmap, String imgURL, ImageView view) {
                            LogUtil.d(" SUCCESS " + view.getId() + " url =" + imgURL);
                            iv.setImageBitmap(bitmap);
                            iv.setVisibility(View.VISIBLE);
                            pb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDonwLoadError() {
                            LogUtil.d(" -- Error -- ");
                            iv.setVisibility(View.INVISIBLE);
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }, iv.getId() * 800);
        }
    }

    /**
     * Hides the two copies at the ends; with GONE, the LinearLayout closes the gap and moves every
     * remaining banner one width to the left.
     */
    private void goneDummyContentViews() {
        View childView = mContentLinearLayout.getChildAt(mContentLinearLayout.getChildCount() - 1);
        if (childView != null) {
            childView.setVisibility(View.GONE);
        }

        childView = mContentLinearLayout.getChildAt(0);
        if (childView != null) {
            childView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores both copies so the loop has its wrap-around children again.
     */
    private void visibleDummyContentViews() {
        View childView = mContentLinearLayout.getChildAt(mContentLinearLayout.getChildCount() - 1);
        if (childView != null) {
            childView.setVisibility(View.VISIBLE);
        }

        childView = mContentLinearLayout.getChildAt(0);
        if (childView != null) {
            childView.setVisibility(View.VISIBLE);
        }
    }

    public void startAutoFling() {
        mAutoFlingLock = false;
        // Two or fewer banners have no copies and nothing to scroll.
        if (mBanners != null && mBanners.size() > 2) {

            // Copies are shown again before scheduling, because the wrap check in doFling counts
            // every child.
            visibleDummyContentViews();

            invalidate();

            // Each call queues another step; a step that is already pending is not removed. A first
            // scroll that was stopped before it ran is queued again, as only it shows the banners.
            if (mContentLinearLayout.getVisibility() != View.VISIBLE) {
                mHanlder.postDelayed(mFirstFlingRunnable, POST_FIRST_DELAYED);
            } else {
                mHanlder.postDelayed(mFlingRunnable, POST_DELAYED);
            }
        }
    }

    public void stopAutoFling() {
        // Acts once per stop; repeated touches do nothing until startAutoFling or reset clears the
        // lock.
        if (!mAutoFlingLock) {
            mAutoFlingLock = true;

            if (mBanners != null && mBanners.size() > 2) {
                if (mHanlder != null) {
                    mHanlder.removeCallbacks(mFirstFlingRunnable);
                    mHanlder.removeCallbacks(mFlingRunnable);
                }

                goneDummyContentViews();

                invalidate();

                // Hiding the leading copy shifted the content left by one width, so the view
                // scrolls back one width to keep the same banners in view. This is skipped when
                // the last step started at (count - 3) widths, for example 720 with five children
                // of 360.
                int limitOffset = (getCotentnViewCount() - 3) * mBannerWidth;
                if (limitOffset != mLastOffset) {
                    scrollBy(-mBannerWidth, 0);
                }
            }
        }
    }

    private int getCotentnViewCount() {
        return mContentLinearLayout.getChildCount();
    }

    /**
     * Shows the strip and moves past the leading copy to the first real banner, then starts the
     * repeating steps.
     */
    Runnable mFirstFlingRunnable = new Runnable() {
        @Override
        public void run() {
            mContentLinearLayout.setVisibility(View.VISIBLE);
            scrollTo(mBannerWidth, 0);

            mHanlder.postDelayed(mFlingRunnable, POST_DELAYED);
        }
    };

    Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            doFling();
        }
    };

    private void doFling() {
        if (!mAutoFlingLock) {
            // With five children of 360, the limit is 1080. At 1080 the view shows the trailing
            // copies C and A, so it jumps to 0, which shows the same pair through the leading
            // copy, then slides on to A, B at 360.
            int offset = computeHorizontalScrollOffset();
            mLastOffset = offset;

            int limitOffset = (getCotentnViewCount() - 2) * mBannerWidth;

            if (offset == limitOffset) {
                scrollTo(0, 0);
            }

            smoothScrollBy(mBannerWidth, 0);

            // Reschedules itself only while unlocked; stopAutoFling also removes a pending run.
            mHanlder.postDelayed(mFlingRunnable, POST_DELAYED);
        }
    }

    public void clearBannerImageDownloader() {
        if (mBannerImageDownloader != null) {
            mBannerImageDownloader.clear();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch passing through this view stops auto scrolling, which resumes only when
        // startAutoFling is called.
        stopAutoFling();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Snaps here only on a consumed ACTION_UP that did not start a fling; flings are snapped
        // in onScrollChanged once they slow down.
        boolean eventConsumed = super.onTouchEvent(event);
        if (eventConsumed) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!isFling) {
                    setScrollBaseLinePostion();
                }
            }
        }

        return eventConsumed;
    }

    public void fling(int velocityX) {
        super.fling(velocityX);
        // Set after the fling starts, so onScrollChanged snaps once the movement per change falls
        // below 8 pixels or the view reaches the start.
        isFling = true;
    }

    private boolean LOCK = false;

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {

        super.onScrollChanged(x, y, oldX, oldY);
        if (isFling) {
            if (Math.abs(x - oldX) < 8 || x == 0) {
                setScrollBaseLinePostion();
                isFling = false;
            }
        }
    }

    // Snaps the scroll position to the nearest banner boundary
    protected synchronized void setScrollBaseLinePostion() {
        if (!LOCK) {
            int currentX = getScrollX();
            // With a width of 360, scrollX 500 leaves 140, which is not over 180, so it scrolls
            // back 140 to 360; scrollX 600 leaves 240 and scrolls forward 120 to 720.
            int difference = currentX % mBannerWidth;
            int distance;
            if (difference > mBannerWidth / 2) {
                distance = mBannerWidth - difference;
            } else {
                distance = difference * -1;
            }
            smoothScrollBy(distance, 0);
            LOCK = false;
        }
    }
}
