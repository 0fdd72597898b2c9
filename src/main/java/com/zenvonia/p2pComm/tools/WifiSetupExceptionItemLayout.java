/*
 * Made clickable in the constructor so the whole row takes taps and shows pressed states, not only
 * its clickable children.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One tappable item of the Wi-Fi setup trouble list; its content comes from the layout.
 */
public class WifiSetupExceptionItemLayout extends LinearLayout {
	public WifiSetupExceptionItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
}
