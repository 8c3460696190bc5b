/*
 * Checks that ListData, used to pass school and class picks between screens, keeps its id and text
 * when an Intent is written to a Parcel and read back, including an empty id and a null text.
 */
package com.iflytek.ilaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 学校、班级的选择结果通过 Intent 在界面间传递 */
@RunWith(RobolectricTestRunner.class)
public class ListDataTest {

	private static Intent throughParcel(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start before reading, or createFromParcel would read from the end.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Extras are read with this class loader so the ListData Parcelable can be rebuilt.
		copy.setExtrasClassLoader(ListData.class.getClassLoader());
		return copy;
	}

	@Test
	public void listDataSurvivesAnIntent() {
		ListData school = new ListData("1000000000000000001", "第一中学");
		Intent intent = new Intent();
		intent.putExtra("school", school);
		intent.putExtra("class", new ListData("", null));

		Intent copy = throughParcel(intent);
		ListData back = copy.getParcelableExtra("school");
		// assertNotSame shows a real copy came back rather than the original object.
		assertNotSame(school, back);
		assertEquals("1000000000000000001", back.id);
		assertEquals("第一中学", back.text);
		ListData cls = copy.getParcelableExtra("class");
		assertEquals("", cls.id);
		assertNull(cls.text);
	}
}
