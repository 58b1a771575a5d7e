/*
 * Wraps the platform Gallery's listener callbacks so app code registers AubgGalleryAdapterView
 * listeners instead of AdapterView ones. Each setter installs a platform listener that forwards
 * every event, swapping the platform's parent argument for this gallery while passing view,
 * position and id through unchanged.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Platform Gallery whose item listeners receive this gallery as an AubgGalleryAdapterView.
 */
public class AubgGallery extends Gallery implements AubgGalleryAdapterView<SpinnerAdapter> {

    public AubgGallery(Context context) {
        super(context);
    }

    public AubgGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These are overloads, not overrides: the platform setters taking AdapterView listeners stay
     * callable, and a later call to either replaces the listener installed here.
     */
    public void setOnItemSelectedListener(final AubgGalleryAdapterView.OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(AubgGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(AubgGallery.this);
            }
        });
    }

    public void setOnItemClickListener(final AubgGalleryAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(AubgGallery.this, view, position, id);
            }
        });
    }
}
