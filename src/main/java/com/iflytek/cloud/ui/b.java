/*
 * Passes speech recognizer callbacks on to dialog a_2 and then to the dialog's listener h, if one
 * is set. End of speech calls j, and a final result calls f. Volume changes redraw view e only
 * while k is 1.
 */
package com.iflytek.cloud.ui;

import android.os.Bundle;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * 听写UI监听器
 * */
final class b implements RecognizerListener {
	
	final a_2 a;
	
	b(a_2 dialog) {
		a = dialog;
	}
	
	/*
	 * @see RecognizerListener#onBeginOfSpeech()
	 */
	@Override
	public void onBeginOfSpeech() {
	}

	/*
	 * @see RecognizerListener#onEndOfSpeech()
	 */
	@Override
	public void onEndOfSpeech() {
		a.j();
	}

	/*
	 * @see RecognizerListener#onError(SpeechError)
	 */
	@Override
	public void onError(SpeechError e) {
		// An error goes to access$3900 only when it is non-null and flag b is set. Otherwise the
		// dialog runs f. Either way, h still receives the same error, even a null one.
		if (null != e && a.b) {
			a_2.access$3900(a, e);
		} else {
			a.f();
		}
		
		if (null != a.h) {
			a.h.onError(e);
		}
	}

	/*
	 * @see RecognizerListener#onEvent(int, int, int, Bundle)
	 */
	@Override
	public void onEvent(int eventType, int param1, int param2, Bundle arg3) {
	}

	/*
	 * @see RecognizerListener#onResult(RecognizerResult, boolean)
	 */
	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		if (isLast) {
			a.f();
		}
		if (null != a.h) {
			a.h.onResult(result, isLast);
		}
	}
	

	/*
	 * @see RecognizerListener#onVolumeChanged(int)
	 */
	@Override
	public void onVolumeChanged(int v) {
		if(a.k == 1) {
			// Shrinks the raw level by integer division, for example v=18 gives (18+2)/5=4 and v=2
			// gives 0.
			int vol = (v + 2)/5;
			a.e.a(vol);
			a.e.invalidate();
		}
	}
}
