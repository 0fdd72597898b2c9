/*
 * Calls checkChangedListener after super.setChecked has stored the state, so the listener reads
 * the new isChecked(). The listener's return value is ignored.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box that tells checkChangedListener of every setChecked, a tap included, even when the
 * state stays the same (a screen sets its initial state that way).
 */
public class EsnCheckBox extends CheckBox {
	public interface OnCheckChangedListener {
		boolean onCheckChanged(EsnCheckBox checkBox);
	}

	public OnCheckChangedListener checkChangedListener;

	public EsnCheckBox(Context context) {
		super(context);
	}

	public EsnCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The field is null until a screen sets it, and until then no call is made.
		if (checkChangedListener != null)
			checkChangedListener.onCheckChanged(this);
	}
}
