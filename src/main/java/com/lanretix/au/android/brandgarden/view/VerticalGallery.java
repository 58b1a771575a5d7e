/*
 * Creates one child per adapter item, stacked in a column, and shifts the column so that content
 * position mScrollPos sits at the vertical middle. onLayout rebuilds the children when the data
 * changed, measures them, and places them through setScrollPos. Forwarded scrolls and flings move
 * mScrollPos. settle then snaps to the nearest child centre, records that position as selected and
 * tells the listener once per new position. All timing uses runnables posted on this view.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * Gallery that stacks its adapter's children vertically (spacing may be negative: overlap) and
 * keeps the selected child at its vertical centre. It takes no touches itself: the outer gallery
 * forwards vertical gestures to onScroll and onFling, after which it settles on the nearest child
 * and reports it as selected.
 */
public class VerticalGallery extends VerticalGalleryAdapterView<BaseAdapter> {

    /** no onUp is forwarded: a scroll is over when no new one came within this time (ms) */
    private static final int SETTLE_DELAY = 150;

    /**
     * 16 ms between animation frames, about 60 frames a second.
     */
    private static final int FRAME_DELAY = 16;

    private BaseAdapter mAdapter;

    private VerticalGalleryAdapterView.OnItemSelectedListener mListener;

    private int mGravity = Gravity.CENTER_HORIZONTAL;

    /**
     * Gap in px added after each child but the last. childCentre and setScrollPos must both apply
     * it the same way, or the snap targets won't match the placed children.
     */
    private int mSpacing;

    /**
     * Length of the snap animation in ms. Zero or less makes settle jump straight to the nearest
     * centre.
     */
    private int mAnimationDuration = 400;

    /**
     * Child index kept at the middle when nothing is moving. onLayout clamps it into 0..count-1,
     * or to INVALID_POSITION when there are no items.
     */
    private int mSelectedPosition = INVALID_POSITION;

    /** position last reported to the listener */
    private int mNotifiedPosition = INVALID_POSITION;

    /**
     * Set by the observer or setAdapter, so that the next onLayout rebuilds every child from the
     * adapter.
     */
    private boolean mDataChanged;

    /** true from the first forwarded gesture until it has settled */
    private boolean mMoving;

    /** content y (0 = top of the first child) shown at the vertical centre */
    private int mScrollPos;

    /**
     * Drives both flings and snap animations. mAnimateRunnable reads its current y each frame.
     */
    private final Scroller mScroller;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Both callbacks only mark the data and request layout. The children are rebuilt in
            // onLayout, not here.
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mSettleRunnable = new Runnable() {
        public void run() {
            settle();
        }
    };

    private final Runnable mAnimateRunnable = new Runnable() {
        public void run() {
            // computeScrollOffset turns false once the fling or snap is done. settle then runs
            // again; when the position already equals the nearest centre, it ends the move and
            // selects.
            if (mScroller.computeScrollOffset()) {
                setScrollPos(mScroller.getCurrY());
                postDelayed(this, FRAME_DELAY);
            } else {
                settle();
            }
        }
    };

    /**
     * Posted from onLayout, so the listener is called after layout has finished and not during it.
     */
    private final Runnable mNotifyRunnable = new Runnable() {
        public void run() {
            notifySelection();
        }
    };

    public VerticalGallery(Context context) {
        super(context);
        mScroller = new Scroller(context);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void setSpacing(int spacing) {
        mSpacing = spacing;
        requestLayout();
    }

    public void setOnItemSelectedListener(VerticalGalleryAdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        // Each new adapter starts on its first item, or on no item when it is empty.
        mSelectedPosition = mAdapter.getCount() > 0 ? 0 : INVALID_POSITION;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        // Clearing mMoving makes the next onLayout centre this position instead of keeping the
        // scrolled one.
        mMoving = false;
        requestLayout();
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getSelectedView() {
        // Children are kept one per adapter position, so the position is also the child index.
        if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount()) {
            return null;
        }
        return getChildAt(mSelectedPosition);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (getChildCount() == 0) {
            return false;
        }
        // Every scroll event cancels the pending settle and any fling, then posts settle again. So
        // settle runs only after SETTLE_DELAY ms without a new event.
        stopMoving();
        mMoving = true;
        // distanceY is the previous y minus the current y. A drag upwards is positive, raises
        // mScrollPos and moves the content up. The cast drops fractions of a pixel on each event.
        setScrollPos(mScrollPos + (int) distanceY);
        postDelayed(mSettleRunnable, SETTLE_DELAY);
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (getChildCount() == 0) {
            return false;
        }
        stopMoving();
        mMoving = true;
        // The velocity is negated because a downward fling (positive velocityY) must lower
        // mScrollPos. The fling is bounded by the first and last child centres, the same range
        // setScrollPos clamps to.
        mScroller.fling(0, mScrollPos, 0, (int) -velocityY, 0, 0, childCentre(0), childCentre(getChildCount() - 1));
        postDelayed(mAnimateRunnable, FRAME_DELAY);
        return true;
    }

    private void stopMoving() {
        removeCallbacks(mSettleRunnable);
        removeCallbacks(mAnimateRunnable);
        mScroller.forceFinished(true);
    }

    /** Moves to the child nearest the centre (animated when a duration is set), then selects it. */
    private void settle() {
        int count = getChildCount();
        if (count == 0) {
            mMoving = false;
            return;
        }
        int nearest = 0;
        for (int i = 1; i < count; i++) {
            // The strict less-than keeps the lower index on a tie. With centres at 50 and 150 and
            // position 100, child 0 is chosen.
            if (Math.abs(childCentre(i) - mScrollPos) < Math.abs(childCentre(nearest) - mScrollPos)) {
                nearest = i;
            }
        }
        int target = childCentre(nearest);
        // After starting the animation, settle returns. It runs again from mAnimateRunnable when
        // the animation ends, and that second pass finds the position on target and selects.
        if (target != mScrollPos && mAnimationDuration > 0) {
            mScroller.startScroll(0, mScrollPos, 0, target - mScrollPos, mAnimationDuration);
            postDelayed(mAnimateRunnable, FRAME_DELAY);
            return;
        }
        // Reached when there is no animation or the position is already on target, so the chosen
        // child is centred exactly.
        setScrollPos(target);
        mMoving = false;
        mSelectedPosition = nearest;
        notifySelection();
    }

    private void notifySelection() {
        // Repeated layouts or settles on the same position report nothing. With no listener,
        // mNotifiedPosition stays unchanged, so a listener set later is told on the next layout.
        if (mSelectedPosition == mNotifiedPosition || mListener == null) {
            return;
        }
        mNotifiedPosition = mSelectedPosition;
        if (mSelectedPosition == INVALID_POSITION) {
            mListener.onNothingSelected(this);
        } else {
            mListener.onItemSelected(this, getSelectedView(), mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers, or the minimum when the spec is unspecified. Children
        // are measured in onLayout instead, so wrap_content does not depend on them.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (mDataChanged || getChildCount() != count) {
            mDataChanged = false;
            // The old children are kept so that getView can reuse the one at the same index as
            // convertView.
            View[] old = new View[getChildCount()];
            for (int i = 0; i < old.length; i++) {
                old[i] = getChildAt(i);
            }
            // The InLayout variants change the children without requesting another layout while
            // this one is running.
            removeAllViewsInLayout();
            for (int i = 0; i < count; i++) {
                View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
                LayoutParams lp = child.getLayoutParams();
                addViewInLayout(child, i, lp != null ? lp : generateDefaultLayoutParams(), true);
            }
        }
        // Clamps the selection: with 5 items, 7 becomes 4 and -1 becomes 0; with no items it
        // becomes INVALID_POSITION.
        if (mSelectedPosition >= count || (mSelectedPosition < 0 && count > 0)) {
            mSelectedPosition = count > 0 ? Math.max(0, Math.min(mSelectedPosition, count - 1)) : INVALID_POSITION;
        }

        // Each child is measured against this view's exact size minus its padding, following the
        // child's own layout params.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
        }

        // While moving, the current position is kept and only clamped again to the new children.
        // Otherwise the selected child is centred.
        if (count == 0) {
            mScrollPos = 0;
        } else if (mMoving) {
            setScrollPos(mScrollPos);
        } else {
            setScrollPos(childCentre(mSelectedPosition));
        }
        // Posted only when the selection changed, for example after clamping or a new adapter.
        if (mSelectedPosition != mNotifiedPosition) {
            post(mNotifyRunnable);
        }
    }

    /** @return centre y of child i in content coordinates */
    private int childCentre(int index) {
        // Sums the heights and spacing of all earlier children, so the cost grows with the index.
        // With heights 100 and 80 and spacing -20, child 1's centre is 100 - 20 + 40 = 120.
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += getChildAt(i).getMeasuredHeight() + mSpacing;
        }
        return top + getChildAt(index).getMeasuredHeight() / 2;
    }

    /** Clamps the position between the first and last child's centre and places the children. */
    private void setScrollPos(int pos) {
        int count = getChildCount();
        // Needs at least one child. With first and last centres at 50 and 170, a request of 300
        // gives 170 and -10 gives 50.
        mScrollPos = Math.max(childCentre(0), Math.min(pos, childCentre(count - 1)));

        int innerLeft = getPaddingLeft();
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Top of child 0 is the inner area's middle minus mScrollPos. With height 400, no padding
        // and mScrollPos 120, child 0's top is 80, so content y 120 lands at 200.
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 - mScrollPos;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left;
            // Only the horizontal bits count. Under the mask START equals LEFT and END equals
            // RIGHT, and any other value places children at the left padding.
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                left = innerLeft + (innerWidth - w) / 2;
                break;
            case Gravity.RIGHT:
                left = innerLeft + innerWidth - w;
                break;
            default:
                left = innerLeft;
                break;
            }
            child.layout(left, top, left + w, top + h);
            top += h + mSpacing;
        }
        invalidate();
    }
}
