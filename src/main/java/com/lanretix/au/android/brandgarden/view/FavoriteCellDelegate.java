/*
 * Receives clicks from a FavoriteCell, with the cell and its slot index.
 */
package com.lanretix.au.android.brandgarden.view;

public interface FavoriteCellDelegate {

    public void onItemClick(FavoriteCell cell, int position);
}
