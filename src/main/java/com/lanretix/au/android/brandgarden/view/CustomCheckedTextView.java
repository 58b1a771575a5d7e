package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

/**
 * CheckedTextView with its check mark on the left (as the left compound drawable, which follows
 * the checked state).
 */
public class CustomCheckedTextView extends CheckedTextView {

    public CustomCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable checkMark = getCheckMarkDrawable();
        if (checkMark == null) {
            // no android:checkMark in the layout: the theme's multiple choice indicator
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
            // This two-argument getDrawable needs API level 21 or higher.
            checkMark = context.getResources().getDrawable(value.resourceId, context.getTheme());
        }
        // The right-side mark is removed so that only the left one is drawn. As a compound
        // drawable, it receives the checked state of the view.
        setCheckMarkDrawable(null);
        setCompoundDrawablesWithIntrinsicBounds(checkMark, null, null, null);
    }

    /**
     * @return x in px where the left check-mark area ends
     */
    public int getCheckedLeftposition() {
        // This is the left padding plus the drawable's width plus the drawable padding.
        return getCompoundPaddingLeft();
    }
}
