/*
 * Receives the flat mItemList index of the tapped item.
 */
package com.lanretix.au.android.brandgarden.view;

public interface ItemListAdapterDelegate {
    
    public void onClick(int position);

}
