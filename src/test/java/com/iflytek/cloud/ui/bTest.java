/*
 * Exercises listener b against a real a_2 dialog whose h field is replaced by a recorder, so every
 * callback the caller would receive lands in the heard list in order. setUp installs the recorder
 * before b is built and shows the dialog. The tests then check the dialog's state fields, text and
 * visibility after each event.
 */
package com.iflytek.cloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ilaw.AppTestBase;

/** 听写监听器 b 把听写事件转给对话框和调用方 */
@RunWith(RobolectricTestRunner.class)
public class bTest extends AppTestBase {

	private a_2 dialog;
	private b listener;
	/**
	 * Holds results with their isLast flag, and errors, in arrival order; each onResult adds two
	 * entries and each onError one, which is what the index checks rely on.
	 */
	private final List<Object> heard = new ArrayList<Object>();

	@Before
	public void setUp() {
		dialog = new a_2(RuntimeEnvironment.getApplication());
		dialog.h = new RecognizerDialogListener() {
			@Override
			public void onResult(RecognizerResult result, boolean isLast) {
				heard.add(result);
				heard.add(isLast);
			}

			@Override
			public void onError(SpeechError error) {
				heard.add(error);
			}
		};
		listener = new b(dialog);
		dialog.show();
	}

	@Test
	public void relaysVolumeEndResultToDialogAndListener() {
		listener.onVolumeChanged(28);
		assertEquals(6, dialog.e.level);

		listener.onEndOfSpeech();
		assertEquals(a_2.STATE_WAITING, dialog.k);
		// 不在录音状态时音量不再更新
		listener.onVolumeChanged(3);
		assertEquals(6, dialog.e.level);

		RecognizerResult part = new RecognizerResult();
		listener.onResult(part, false);
		assertTrue(dialog.isShowing());
		RecognizerResult last = new RecognizerResult();
		listener.onResult(last, true);
		// Only the result flagged last closes the dialog; the partial one leaves it showing, and
		// heard ends up as part, false, last, true.
		assertFalse(dialog.isShowing());
		assertSame(part, heard.get(0));
		assertEquals(false, heard.get(1));
		assertSame(last, heard.get(2));
		assertEquals(true, heard.get(3));
	}

	@Test
	public void errorShownInDialogOrClosesIt() {
		SpeechError error = new SpeechError(10118, "您好像没有说话哦");
		listener.onError(error);
		assertEquals(a_2.STATE_ERROR, dialog.k);
		assertEquals("您好像没有说话哦(错误码:10118)", dialog.g.getText().toString());
		assertTrue(dialog.isShowing());
		assertSame(error, heard.get(0));

		// 不显示错误时，出错或没有错误对象都关闭对话框，调用方照样收到
		dialog.b = false;
		listener.onError(error);
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.b = true;
		listener.onError(null);
		assertFalse(dialog.isShowing());
		// Three entries: all three onError calls reached the recorder, including the one with a
		// null error.
		assertEquals(3, heard.size());
	}
}
