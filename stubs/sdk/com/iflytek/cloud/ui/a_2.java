// 替身：语音/人脸云 SDK 的听写对话框 com.iflytek.cloud.ui.a_2（b 把听写事件报给它）：音量条、状态文字、出错显示、关闭
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;

class a_2 extends Dialog {

	/** 状态：录音中 */
	static final int STATE_RECORDING = 1;
	/** 状态：说完了，等待结果 */
	static final int STATE_WAITING = 2;
	/** 状态：显示错误 */
	static final int STATE_ERROR = 3;

	/** 出错时是否在对话框里显示错误（否则直接关闭） */
	boolean b = true;
	/** 调用方的回调 */
	RecognizerDialogListener h;
	/** 当前状态 */
	int k = STATE_RECORDING;
	/** 音量条 */
	final VolumeView e;
	/** 状态文字 */
	final TextView g;

	a_2(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		e = new VolumeView(context);
		layout.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
		// 用对话框自己的（深色）主题建文字，颜色才能在对话框上看清
		g = new TextView(getContext());
		g.setText("请开始说话…");
		layout.addView(g);
		setContentView(layout);
	}

	/** 说话结束，等待识别结果 */
	void j() {
		k = STATE_WAITING;
		g.setText("正在识别…");
	}

	/** 关闭对话框 */
	void f() {
		dismiss();
	}

	/** 在对话框里显示错误 */
	static void access$3900(a_2 dialog, SpeechError error) {
		dialog.k = STATE_ERROR;
		dialog.g.setText(error.getPlainDescription(true));
	}

	/** 音量条：按音量级别画出长度 */
	static class VolumeView extends View {

		/** 音量级别 0-6 */
		int level;
		private final Paint paint = new Paint();

		VolumeView(Context context) {
			super(context);
			paint.setColor(Color.rgb(0x33, 0x99, 0xff));
		}

		void a(int level) {
			this.level = level;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth() * Math.min(level, 6) / 6f, getHeight(), paint);
		}
	}
}
