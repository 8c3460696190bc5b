/*
 * LinearLayout that reports its old and new bounds to a listener when a layout pass marks them
 * changed.
 */
package com.iflytek.ilaw.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class InputWrapper extends LinearLayout {

	private boolean inited = false;
	private int oldl, oldt, oldr, oldb;
	private OnLayoutChangedListener mLayoutChangedListener;

	public interface OnLayoutChangedListener {
		public void onLayoutChanged(int l, int t, int r, int b, int oldl,
				int oldt, int oldr, int oldb);
	}

	public InputWrapper(Context context) {
		super(context);
	}

	public InputWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// On the first layout the stored bounds are set to the current ones. If that pass is
		// marked changed, the listener receives identical old and new values.
		if (inited == false) {
			oldl = l;
			oldt = t;
			oldr = r;
			oldb = b;
			inited = true;
		}
		if (changed) {
			if (mLayoutChangedListener != null) {
				mLayoutChangedListener.onLayoutChanged(l, t, r, b, oldl, oldt,
						oldr, oldb);
				// Old bounds are updated only while a listener is set. A listener added later
				// compares against the bounds recorded before it was attached.
				oldl = l;
				oldt = t;
				oldr = r;
				oldb = b;
			}
		}
	}

	public void setOnLayoutChangedListener(OnLayoutChangedListener l) {
		mLayoutChangedListener = l;
	}

}
