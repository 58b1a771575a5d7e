package com.lanretix.au.android.brandgarden.view;

import android.view.View;
import android.widget.Adapter;

/**
 * Listener owner and parent type of AubgGallery. An interface, because AbsSpinner cannot be
 * subclassed outside android.widget.
 */
public interface AubgGalleryAdapterView<T extends Adapter> {

    /**
     * These mirror AdapterView's listeners but take AubgGalleryAdapterView as the parent.
     */
    interface OnItemSelectedListener {
        void onItemSelected(AubgGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AubgGalleryAdapterView<?> parent);
    }

    interface OnItemClickListener {
        void onItemClick(AubgGalleryAdapterView<?> parent, View view, int position, long id);
    }
}
