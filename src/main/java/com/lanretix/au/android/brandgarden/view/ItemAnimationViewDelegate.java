/*
 * Callbacks from ItemAnimationView: a tap with the item index, the first draw, all views shown,
 * and all views removed.
 */
package com.lanretix.au.android.brandgarden.view;

public interface ItemAnimationViewDelegate {
    
    public void onItemClick(int position);
    
    public void onSuccessItemAnimationViewFirstDraw(ItemAnimationView itemAnimationView);
    
    public void onSuccessItemAnimationViewDraw();
    
    public void onSuccessDeleteItemAnimationView();

}
