/*
 * Stand-in for a third-party tooltip popup library (com.tip.popup, served by no registry): a small
 * PopupWindow showing one text in the colours given, at the top or bottom of the window of the
 * Activity it was built with. A tap on it closes it.
 */
package com.tip.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TipPopup extends PopupWindow {

	public static final int DIRECTION_TOP = 0;
	public static final int DIRECTION_BOTTOM = 1;

	private final Context context;
	private final int direction;

	private TipPopup(Builder b) {
		super(b.context);
		context = b.context;
		direction = b.direction;
		TextView text = new TextView(b.context);
		text.setText(b.text);
		text.setTextColor(b.textColor);
		text.setBackgroundColor(b.backgroundColor);
		int pad = (int) (12 * b.context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(text);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
	}

	/**
	 * Shows the tip over the Activity's window; does nothing when the context is not a live
	 * Activity.
	 */
	public void show() {
		if (!(context instanceof Activity))
			return;
		Activity act = (Activity) context;
		if (act.isFinishing())
			return;
		View anchor = act.getWindow().getDecorView();
		int gravity = (direction == DIRECTION_BOTTOM ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
		showAtLocation(anchor, gravity, 0, 0);
	}

	public static class Builder {
		private final Context context;
		private CharSequence text = "";
		private int textColor = Color.WHITE;
		private int backgroundColor = Color.DKGRAY;
		private int direction = DIRECTION_TOP;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setTextColor(int color) {
			textColor = color;
			return this;
		}

		public Builder setBackgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		/** DIRECTION_TOP (0) or DIRECTION_BOTTOM (1): where in the window the tip shows. */
		public Builder setDirection(int direction) {
			this.direction = direction;
			return this;
		}

		public TipPopup build() {
			return new TipPopup(this);
		}
	}
}
