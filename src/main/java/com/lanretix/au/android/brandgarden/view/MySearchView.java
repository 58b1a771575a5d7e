/*
 * Wraps the my_search_row layout so a list can treat the whole row as Checkable. All checked state
 * lives in the inner CustomCheckedTextView, which setChecked, isChecked and toggle read and write.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.lanretix.au.android.brandgarden.R;

public class MySearchView extends LinearLayout implements Checkable {
	
	private CustomCheckedTextView mCustomCheckedTextView;
	
	public MySearchView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the parent with attach set to false keeps the XML root's layout params;
		// the view is then added explicitly.
		View v = inflater.inflate(R.layout.my_search_row, this, false);
		
		mCustomCheckedTextView = (CustomCheckedTextView) v.findViewById(R.id.my_search_checked_textview);
		
		addView(v);
	}
	
	public void setChecked(boolean checked) {
		mCustomCheckedTextView.setChecked(checked);
	}

	public boolean isChecked() {
		return mCustomCheckedTextView.isChecked();
	}

	public void toggle() {
		// Goes through setChecked, so the inner view stays the only place the state is kept.
		setChecked(!isChecked());
	}

}
