/*
 * Wires each RadioButton found directly in an added TableRow to one shared listener. The listener
 * remembers the last checked button in mChecked and unchecks the one before it. mUpdating marks
 * the unchecks this class makes itself, so the listener ignores the callbacks they raise.
 */
package com.lanretix.au.android.brandgarden.view;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * TableLayout whose RadioButtons, over all its rows, are exclusive like a RadioGroup's.
 */
public class TableRadioGroup extends TableLayout {

    private RadioButton mChecked;

    private boolean mUpdating;

    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecks are ignored, and so is any callback raised while this class is itself
            // calling setChecked(false).
            if (mUpdating || !isChecked) {
                return;
            }
            if (mChecked != null && mChecked != buttonView) {
                mUpdating = true;
                mChecked.setChecked(false);
                mUpdating = false;
            }
            mChecked = (RadioButton) buttonView;
        }
    };

    public TableRadioGroup(Context context) {
        super(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only buttons that are direct children of the row when the row is added get the listener.
        // A button added to the row later, or nested deeper, is not tracked.
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    RadioButton button = (RadioButton) row.getChildAt(i);
                    button.setOnCheckedChangeListener(mCheckedChangeListener);
                    // A button that is added already checked goes through the listener, so it
                    // becomes mChecked and clears any earlier one. Of several checked buttons, the
                    // last one added wins.
                    if (button.isChecked()) {
                        mCheckedChangeListener.onCheckedChanged(button, true);
                    }
                }
            }
        }
    }

    public void clearCheck() {
        if (mChecked != null) {
            mUpdating = true;
            mChecked.setChecked(false);
            mUpdating = false;
            // Forgetting the button means the next check has no earlier button to uncheck.
            mChecked = null;
        }
    }
}
