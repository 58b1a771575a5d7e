/*
 * A horizontal row, built in code, that holds an optional icon and a CheckedTextView label. Sizes
 * are scaled by screen density. The Checkable calls go straight to the label, so checking the row
 * changes the label's mark. setImageResource shows or hides the icon.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of the brand category dialog: icon, label and the single choice mark.
 */
public class DialogBrandCategoryView extends LinearLayout implements Checkable {

    private ImageView mImageView;

    private CheckedTextView mTextView;

    public DialogBrandCategoryView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are written in dp and turned into pixels. At density 2.0 the side padding is 20 px
        // and the minimum height 96 px, and the int cast drops any fraction.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (10 * density);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight((int) (48 * density));

        mImageView = new ImageView(context);
        mImageView.setPadding(0, 0, padding, 0);
        addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextView = new CheckedTextView(context);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        TypedValue value = new TypedValue();
        // With resolve set to true, resourceId receives the theme's single-choice indicator
        // drawable, so the mark follows the current theme.
        context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, value, true);
        mTextView.setCheckMarkDrawable(value.resourceId);
        // Width 0 with weight 1 gives the label all the width left after the icon. That keeps the
        // check mark, drawn at the label's end, at the row's right side.
        addView(mTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * @param resId drawable id, or null for no icon
     */
    public void setImageResource(Integer resId) {
        if (resId == null) {
            mImageView.setImageDrawable(null);
            // GONE rather than INVISIBLE, so the hidden icon and its right padding take no space
            // and the label starts at the row's left padding.
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setChecked(boolean checked) {
        mTextView.setChecked(checked);
    }

    public boolean isChecked() {
        return mTextView.isChecked();
    }

    public void toggle() {
        mTextView.toggle();
    }
}
