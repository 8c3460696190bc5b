/*
 * Logs in, opens CheckExamResult and reads each list row through the adapter's getView. The
 * number, time and score texts are joined with bars so that one string comparison checks a whole
 * row.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;

/** 作业8：成绩列表，时间格式化，不足三条补齐 */
@RunWith(RobolectricTestRunner.class)
public class CheckExamResultTest extends AppTestBase {

	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.exam_number_tv)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.exam_time_tv)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.exam_result_tv)).getText();
	}

	@Test
	public void listsResultsPaddedToThreeRows() {
		TimeZone zone = TimeZone.getDefault();
		// Pins the default zone to Asia/Shanghai so the formatted exam time is stable; finally
		// restores the previous zone so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertTrue(MainActivityTest.login("student01", "123456"));
			CheckExamResult a = Robolectric.buildActivity(CheckExamResult.class).setup().get();
			ListView list = (ListView) a.findViewById(R.id.exam_result_listview);
			waitFor(() -> list.getAdapter().getCount() > 0);
			// Three rows appear. Only the first carries a time and score; the other two show the
			// not-started text with 0 points.
			assertEquals(3, list.getAdapter().getCount());
			assertEquals("第1次|2015-09-01 10:00|80分", row(list, 0));
			assertEquals("第2次|未开始答题|0分", row(list, 1));
			assertEquals("第3次|未开始答题|0分", row(list, 2));

			a.findViewById(R.id.check_exam_back_img).performClick();
			assertTrue(a.isFinishing());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
