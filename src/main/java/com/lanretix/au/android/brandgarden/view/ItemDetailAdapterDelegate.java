/*
 * Callback that receives the selected colour row (colorPosition) on the page at pagePosition.
 */
package com.lanretix.au.android.brandgarden.view;

public interface ItemDetailAdapterDelegate {
    public void selectedItemColor(int colorPosition, int pagePosition) ;
}
