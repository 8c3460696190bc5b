/*
 * Tests that InputWrapper calls its listener only when its bounds actually change, passing the new
 * bounds and the last reported ones. layout is called directly on a parentless view.
 */
package com.iflytek.ilaw.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 作业17：输入区布局变化（如软键盘弹出）时报告新旧位置 */
@RunWith(RobolectricTestRunner.class)
public class InputWrapperTest {

	/**
	 * Each report holds eight ints, new left, top, right, bottom followed by the old four.
	 */
	private final List<int[]> reports = new ArrayList<int[]>();

	private InputWrapper.OnLayoutChangedListener recorder() {
		return new InputWrapper.OnLayoutChangedListener() {
			@Override
			public void onLayoutChanged(int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
				reports.add(new int[] { l, t, r, b, oldl, oldt, oldr, oldb });
			}
		};
	}

	@Test
	public void reportsEachChangeAgainstTheLastReportedBounds() {
		InputWrapper wrapper = new InputWrapper(RuntimeEnvironment.getApplication());
		wrapper.setOnLayoutChangedListener(recorder());
		wrapper.layout(0, 0, 480, 800);
		wrapper.layout(0, 0, 480, 500);
		// Repeating identical bounds produces no report, so four layouts give three reports.
		wrapper.layout(0, 0, 480, 500);
		wrapper.layout(0, 0, 480, 800);

		assertEquals(3, reports.size());
		// The first report carries the same bounds as both new and old.
		assertArrayEquals(new int[] { 0, 0, 480, 800, 0, 0, 480, 800 }, reports.get(0));
		assertArrayEquals(new int[] { 0, 0, 480, 500, 0, 0, 480, 800 }, reports.get(1));
		assertArrayEquals(new int[] { 0, 0, 480, 800, 0, 0, 480, 500 }, reports.get(2));
	}

	@Test
	public void changesBeforeTheListenerKeepTheFirstBoundsAsOld() {
		InputWrapper wrapper = new InputWrapper(RuntimeEnvironment.getApplication());
		wrapper.layout(0, 0, 480, 800);
		wrapper.layout(0, 0, 480, 600);
		wrapper.setOnLayoutChangedListener(recorder());
		wrapper.layout(0, 0, 480, 500);

		assertEquals(1, reports.size());
		// The old bounds are the first 800-high layout, not the unreported 600 one made before the
		// listener existed.
		assertArrayEquals(new int[] { 0, 0, 480, 500, 0, 0, 480, 800 }, reports.get(0));
	}
}
