/*
 * Declares its own selection listener type that subclasses call themselves. AdapterView's
 * OnItemSelectedListener is not connected to it here.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * AdapterView whose selection listener receives a VerticalGalleryAdapterView as parent.
 */
public abstract class VerticalGalleryAdapterView<T extends Adapter> extends AdapterView<T> {

    public interface OnItemSelectedListener {
        void onItemSelected(VerticalGalleryAdapterView<?> parent, View view, int position, long id);

        /**
         * VerticalGallery calls this when its selection becomes INVALID_POSITION, for example
         * after its adapter empties.
         */
        void onNothingSelected(VerticalGalleryAdapterView<?> parent);
    }

    public VerticalGalleryAdapterView(Context context) {
        super(context);
    }
}
