/*
 * Draws a filled circle whose radius follows the recording volume. startRecording and stopRecord
 * switch drawing on and off and reset the volume, and setVolume clamps the level to 0..30. onDraw
 * maps the level linearly from the 40dp radius to the 100dp radius, centred on the point from
 * setCenterXY or, while a coordinate is negative, on the view's centre.
 */
package com.iflytek.ilaw.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.iflytek.ilaw.utils.DensityUtl;

/**
 * 录音时在录音按钮周围画出随音量变化的圆
 */
public class RecordView extends View {

	// 音量上限（识别引擎回调的音量为0-30）
	private static final int MAX_VOLUME = 30;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mRecording = false;
	private int mVolume = 0;
	// 圆心，未设置时取控件中心
	private int mCenterX = -1;
	private int mCenterY = -1;
	private int mMinRadius;
	private int mMaxRadius;

	public RecordView(Context context) {
		super(context);
		mPaint.setColor(Color.parseColor("#6633b5e5"));
		mPaint.setStyle(Paint.Style.FILL);
		mMinRadius = DensityUtl.dip2px(context, 40);
		mMaxRadius = DensityUtl.dip2px(context, 100);
	}

	public void setCenterXY(int x, int y) {
		mCenterX = x;
		mCenterY = y;
		invalidate();
	}

	public void startRecording() {
		mRecording = true;
		mVolume = 0;
		invalidate();
	}

	public void stopRecord() {
		mRecording = false;
		mVolume = 0;
		invalidate();
	}

	public void setVolume(int volume) {
		// Clamps out-of-range input, so -5 becomes 0 and 45 becomes 30; postInvalidate lets a
		// non-UI callback thread call this method.
		mVolume = Math.max(0, Math.min(volume, MAX_VOLUME));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mRecording)
			return;
		int cx = mCenterX >= 0 ? mCenterX : getWidth() / 2;
		int cy = mCenterY >= 0 ? mCenterY : getHeight() / 2;
		// At density 2 the radii are 80 and 200 px, so volume 15 gives 80 + 120 * 15 / 30 = 140
		// px.
		float radius = mMinRadius + (mMaxRadius - mMinRadius) * mVolume / (float) MAX_VOLUME;
		canvas.drawCircle(cx, cy, radius, mPaint);
	}
}
