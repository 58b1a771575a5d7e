/*
 * Reports a tap on slot pos (0 left, 1 centre, 2 right) of the given cell.
 */
package com.lanretix.au.android.brandgarden.view;

public interface ItemListCellDelegate {

    public void onItemClick(ItemListCell cell, int pos);
    
}
