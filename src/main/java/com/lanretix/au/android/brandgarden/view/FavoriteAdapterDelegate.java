/*
 * Lets FavoriteAdapter ask for edit mode and report taps by flat index.
 */
package com.lanretix.au.android.brandgarden.view;

public interface FavoriteAdapterDelegate {
    public boolean isEditing();

    public void onClick(int position);
}
