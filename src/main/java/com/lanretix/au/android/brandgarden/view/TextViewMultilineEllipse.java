/*
 * Fits the text to getMaxLines() lines at the current width by cutting it and appending the two
 * tail strings. setText keeps the caller's text in mFullText, except when onMeasure sets the
 * shortened text, which it flags with mFitting. Every measure pass fits again from mFullText and
 * calls setText only when the result differs. Changing a tail string requests layout so the text
 * is fitted again.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * TextView that shows at most maxLines lines; longer text is cut at the end and followed by
 * ellipsis + ellipsisMore.
 */
public class TextViewMultilineEllipse extends TextView {

    private String mEllipsis = "...";

    private String mEllipsisMore = "";

    /** text as set by the caller (assigned from TextView's constructor, so no initializer) */
    private CharSequence mFullText;

    /**
     * True only while onMeasure sets the shortened text, so that text never replaces mFullText.
     */
    private boolean mFitting;

    public TextViewMultilineEllipse(Context context) {
        super(context);
    }

    public void setEllipsis(String ellipsis) {
        mEllipsis = ellipsis;
        requestLayout();
    }

    public void setEllipsisMore(String ellipsisMore) {
        mEllipsisMore = ellipsisMore;
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!mFitting) {
            mFullText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width has no limit to fit against, so the shown text stays as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            CharSequence shown = fit(mFullText, width);
            if (!TextUtils.equals(shown, getText())) {
                mFitting = true;
                setText(shown);
                mFitting = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private CharSequence fit(CharSequence text, int width) {
        int maxLines = getMaxLines();
        // A max line count that is not positive, or is Integer.MAX_VALUE, means no line limit
        // here. A width of zero or less leaves nothing to fit into.
        if (text == null || width <= 0 || maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return text;
        }
        Layout layout = makeLayout(text, width);
        if (layout.getLineCount() <= maxLines) {
            return text;
        }
        String tail = mEllipsis + mEllipsisMore;
        // Starts at the end of the last allowed line and drops one character at a time until text
        // plus tail fits. For example, with maxLines 2 and line two ending at 80, it tries 80
        // characters plus tail, then 79, and so on. Each try builds a full layout, and at 0 only
        // the tail remains.
        int end = layout.getLineEnd(maxLines - 1);
        while (end > 0 && makeLayout(TextUtils.concat(text.subSequence(0, end), tail), width).getLineCount() > maxLines) {
            end--;
        }
        return TextUtils.concat(text.subSequence(0, end), tail);
    }

    private Layout makeLayout(CharSequence text, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }
}
