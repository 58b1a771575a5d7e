/*
 * Draws each Gallery child through a camera z shift scaled by its nearness to the centre. The
 * constructors enable static transformations so the platform asks getChildStaticTransformation for
 * each child's matrix when drawing; setMaxZoom sets the shift for a centred child, -120 by
 * default.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that draws the child at the centre nearer (camera z toward maxZoom), the others
 * less so with their distance from the centre.
 */
public class CoverFlow extends Gallery {

    private final Camera mCamera = new Camera();

    private int mMaxZoom = -120;

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int width = child.getWidth();
        int height = child.getHeight();
        // Children not yet laid out have width 0; returning false leaves them untransformed and
        // avoids dividing by zero below.
        if (width == 0) {
            return false;
        }
        int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int childCentre = child.getLeft() + width / 2;
        // 1 at the centre, 0 one child width or more away
        float nearness = Math.max(0f, 1f - Math.abs(centre - childCentre) / (float) width);

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        // Example: a 160 px wide child 80 px off centre gets nearness 0.5, so z = -120 * 0.5 =
        // -60.
        mCamera.translate(0, 0, mMaxZoom * nearness);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Shifting to the child's centre before and back after makes the camera act about its
        // middle, not its top-left corner.
        matrix.preTranslate(-width / 2f, -height / 2f);
        matrix.postTranslate(width / 2f, height / 2f);
        return true;
    }
}
