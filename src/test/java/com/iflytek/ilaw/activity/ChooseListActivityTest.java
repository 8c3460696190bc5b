/*
 * Walks the registration picker from RegActivity through ChooseListActivity's steps: region
 * levels, then school, then class. Each step is opened from the Intent that the previous pick
 * started. Helpers open a step, wait for its list to load, check the title and row texts, and
 * click a row by its text. The reg controller field keeps the registration page alive so the final
 * Intent can be delivered with newIntent. A second test starts at step 4 with a hand-built Intent
 * and checks that the no-school and no-class rows move on only after the dialog's OK.
 */
package com.iflytek.ilaw.activity;

import static com.iflytek.ilaw.activity.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.model.ListData;

/** 作业5：地区、学校、班级选择，选好后回到注册页 */
@RunWith(RobolectricTestRunner.class)
public class ChooseListActivityTest extends AppTestBase {

	/**
	 * Set by firstStep and used at the end of the first test, so firstStep must run before the
	 * result is delivered back.
	 */
	private ActivityController<RegActivity> reg;

	/** 从注册页选学段（初中）再点学校，得到第1步的 Intent */
	private Intent firstStep() {
		reg = RegActivityTest.start();
		RegActivityTest.pickGradation(reg.get(), 1);
		reg.get().findViewById(R.id.school).performClick();
		Intent step1 = shadowOf(reg.get()).getNextStartedActivity();
		// Gradation index 1 in the picker is sent on as the string "2".
		assertEquals(1, step1.getIntExtra("step", 0));
		assertEquals("2", step1.getStringExtra("gradation"));
		return step1;
	}

	/** 打开一步，等列表载入，核对标题和各行 */
	private static ChooseListActivity open(Intent intent, String title, String... rows) {
		final ChooseListActivity a = Robolectric.buildActivity(ChooseListActivity.class, intent).setup().get();
		assertEquals(title, text(a.getWindow().getDecorView(), R.id.title));
		final ListView list = (ListView) a.findViewById(R.id.listView);
		// Rows arrive asynchronously, so the adapter count is polled before any row is read.
		waitFor(() -> list.getAdapter().getCount() > 0);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((ListData) list.getAdapter().getItem(i)).text);
		}
		assertEquals(Arrays.asList(rows), texts);
		return a;
	}

	/** 点中文字为 row 的一行，返回随后启动的 Intent（没有则 null） */
	private static Intent pick(ChooseListActivity a, String row) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (row.equals(((ListData) adapter.getItem(i)).text)) {
				// If no row matches, nothing is clicked and the returned Intent is whatever was
				// already queued, possibly null.
				list.performItemClick(null, i, i);
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void stepsNarrowDownAndThePickReachesRegistration() {
		ChooseListActivity a = open(firstStep(), "选择省市区", "北京市", "江苏省");
		// Step one has no earlier choice, so the subtitle bar is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layout_subtitle).getVisibility());
		a = open(pick(a, "北京市"), "选择省市区", "北京市市辖区");
		assertEquals("已选择：北京市", text(a.getWindow().getDecorView(), R.id.subtitle));
		a = open(pick(a, "北京市市辖区"), "选择省市区", "朝阳区", "海淀区");
		// 第4步：该区该学段的学校，另加“没有我的学校”
		a = open(pick(a, "海淀区"), "选择学校", "海淀区第一中学", "没有我的学校");
		assertEquals("已选择：北京市 > 北京市市辖区 > 海淀区", text(a.getWindow().getDecorView(), R.id.subtitle));
		a = open(pick(a, "海淀区第一中学"), "选择班级", "2015级3班", "2015级5班", "2014级1班", "没有我的班级");

		Intent back = pick(a, "2015级5班");
		assertEquals(RegActivity.class.getName(), back.getComponent().getClassName());
		// Delivering the Intent through the controller runs RegActivity's new-intent path, which
		// must fill the school and class fields.
		reg.newIntent(back);
		assertEquals("海淀区第一中学", text(reg.get().getWindow().getDecorView(), R.id.school));
		assertEquals("2015级5班", text(reg.get().getWindow().getDecorView(), R.id.grades));

		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void placeholdersGoOnOnlyAfterTheDialogsOk() {
		Intent step4 = new Intent().putExtra("step", 4).putExtra("title", "选择学校").putExtra("subtitle", "江苏省 > 苏州市 > 姑苏区")
				.putExtra("gradation", "2").putExtra("id", "320508");
		ChooseListActivity a = open(step4, "选择学校", "姑苏区实验初级中学", "没有我的学校");
		// Picking the placeholder starts nothing at once; it opens a dialog instead.
		assertNull(pick(a, "没有我的学校"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("请联系学校管理员", text(dialog.getWindow().getDecorView(), R.id.title));
		dialog.findViewById(R.id.ok).performClick();
		Intent step5 = shadowOf(a).getNextStartedActivity();
		assertEquals(5, step5.getIntExtra("step", 0));
		// The placeholder school travels on to step 5 with an empty id.
		assertEquals("", ((ListData) step5.getParcelableExtra("school")).id);

		// 没有学校时只有“没有我的班级”
		a = open(step5, "选择班级", "没有我的班级");
		assertNull(pick(a, "没有我的班级"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(RegActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("没有我的班级", ((ListData) back.getParcelableExtra("class")).text);
	}
}
