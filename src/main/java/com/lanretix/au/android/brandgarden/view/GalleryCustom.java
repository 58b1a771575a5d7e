/*
 * Routes each touch gesture either to the horizontal gallery behaviour of AubgGallery or to the
 * VerticalGallery that is currently selected, and locks the axis for the whole gesture.
 * onInterceptTouchEvent records the selected page and onDown clears the lock. The first scroll or
 * fling whose larger component is horizontal or vertical then sets direction to 0 or 1. Movement
 * along the other axis is dropped until the next down.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GalleryCustom extends AubgGallery {

    /**
     * null means no axis is chosen yet in this gesture, 0 means horizontal and 1 vertical.
     */
    private Integer              direction;
    private VerticalGallery      mCurrGallery;

    public GalleryCustom(Context context) {
        super(context);
    }

    public GalleryCustom(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (direction == null || direction == 0) {
                super.onFling(e1, e2, velocityX, velocityY);
                direction = 0;
            }
        } else {//縦方向処理
            // mCurrGallery is set only in onInterceptTouchEvent and is null when no page is
            // selected; then there is nothing to fling vertically.
            if (mCurrGallery != null && (direction == null || 1 == direction)) {
                mCurrGallery.onFling(e1, e2, velocityX, velocityY);
                direction = 1;
            }
        }
        // Returns false whichever way the fling went.
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        mCurrGallery = getCurrGallery();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        direction = null;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2 , final float distanceX, final float distanceY) {
        // With no selected page, every scroll goes to the superclass and no axis lock is set.
        if (mCurrGallery == null) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        } else {
            // Example: distanceX 12 and distanceY 5 lock the gesture to horizontal, so a later
            // scroll with distanceY 20 in the same gesture is ignored.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                if (direction == null || direction == 0) {
                    super.onScroll(e1, e2, distanceX, distanceY);
                    direction = 0;
                }
            } else {
                if (direction == null || 1 == direction) {
                    mCurrGallery.onScroll(e1, e2, distanceX, distanceY);
                    direction = 1;
                }
            }
            return false;
        }
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }
    
    /**
     * The selected view must be a VerticalGallery or null, as it is cast without a check.
     */
    private VerticalGallery getCurrGallery() {
        return (VerticalGallery) getSelectedView();
    }
}
