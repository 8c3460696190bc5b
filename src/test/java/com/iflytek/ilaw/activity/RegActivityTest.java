/*
 * Tests registration. The form gets a verification code from the server when the username field
 * loses focus, grade levels load into a popup list, and school and class arrive as ListData extras
 * through a new intent. A full submit registers, logs in and opens both the main and the success
 * screens. eachCheckStopsSubmitWithItsToast walks the client-side checks in order, filling one
 * more field per step, so each toast names the first field still wrong or missing. text and type
 * come from LoginActivityTest.
 */
package com.iflytek.ilaw.activity;

import static com.iflytek.ilaw.activity.LoginActivityTest.text;
import static com.iflytek.ilaw.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.ListData;

/** 作业4：注册 */
@RunWith(RobolectricTestRunner.class)
public class RegActivityTest extends AppTestBase {

	static ActivityController<RegActivity> start() {
		return Robolectric.buildActivity(RegActivity.class).setup();
	}

	/** 打开学段弹出列表（隐藏键盘要有焦点：Robolectric 的 getCurrentFocus 需另行设置） */
	static ListView openGradation(RegActivity a) {
		// Must come before the click, because the click hides the keyboard through the focused
		// view.
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.nickName));
		a.findViewById(R.id.chooseGradation).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("选择学段", text(popup.getContentView(), R.id.title));
		return (ListView) popup.getContentView().findViewById(R.id.listview);
	}

	/** 等学段从服务器载入后选第 position 项 */
	static void pickGradation(final RegActivity a, int position) {
		// The popup is reopened on each poll until the adapter holds the three levels from the
		// server, then opened once more for the click.
		waitFor(() -> openGradation(a).getAdapter().getCount() == 3);
		ListView list = openGradation(a);
		// A null view is accepted here and position doubles as id; position 1 is the level
		// asserted just after.
		list.performItemClick(null, position, position);
	}

	/** 用户名失去焦点后显示服务器给的验证码 */
	private static String codeFor(final RegActivity a, String username) {
		// Focusing nickName and then moving focus to name causes the focus loss that requests the
		// code.
		a.findViewById(R.id.nickName).requestFocus();
		type(a.getWindow().getDecorView(), R.id.nickName, username);
		a.findViewById(R.id.name).requestFocus();
		// The code arrives from the server, so wait until the label is filled.
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.text_code).length() > 0);
		return text(a.getWindow().getDecorView(), R.id.text_code);
	}

	@Test
	public void fullFormRegistersLogsInAndOpensMainAndRegOk() {
		ActivityController<RegActivity> c = start();
		final RegActivity a = c.get();
		View root = a.getWindow().getDecorView();
		String code = codeFor(a, "new_kid");
		// The code must be exactly four digits.
		assertTrue(code.matches("\\d{4}"));
		pickGradation(a, 1);
		assertEquals("初中", text(root, R.id.gradation));
		// 选择器带回学校和班级
		c.newIntent(new Intent(a, RegActivity.class)
				.putExtra("school", new ListData("1000000000000000001", "海淀区第一中学"))
				.putExtra("class", new ListData("2000000000000000002", "2015级5班")));
		// Both picks come in one intent through newIntent, and the school and class labels update
		// from the ListData text.
		assertEquals("海淀区第一中学", text(root, R.id.school));
		assertEquals("2015级5班", text(root, R.id.grades));
		type(root, R.id.password, "abc123");
		// 显示密码仍是文本输入
		a.findViewById(R.id.showpwd).performClick();
		// Masking with TYPE_MASK_CLASS keeps only the class bits, so the field must stay a text
		// input whatever variation the toggle sets.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) a.findViewById(R.id.password)).getInputType() & InputType.TYPE_MASK_CLASS);
		type(root, R.id.name, "王小华");
		type(root, R.id.phone, "13900000000");
		type(root, R.id.code, code);
		a.findViewById(R.id.submit).performClick();
		// Submission is asynchronous, and finishing marks success.
		waitFor(() -> a.isFinishing());

		// 后开的在前
		assertEquals(RegOkActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Each pop returns the most recent start, so the success screen comes out first and
		// MainActivity second.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("new_kid", App.UserInfo.username);
		assertEquals("5", App.UserInfo.user.className);
		// 密码放在 POST 表单里，不进地址
		assertFalse(server.requested.toString().contains("abc123"));
		// Built on its own, the success screen just finishes on ok.
		RegOkActivity ok = Robolectric.buildActivity(RegOkActivity.class).setup().get();
		ok.findViewById(R.id.ok).performClick();
		assertTrue(ok.isFinishing());
	}

	@Test
	public void eachCheckStopsSubmitWithItsToast() {
		RegActivity a = start().get();
		View root = a.getWindow().getDecorView();
		// Each row holds the view's id name, the text to type and the expected toast. Fields build
		// up across rows, so once nickName is a valid "kid_2" the next missing field, password, is
		// reported.
		String[][] steps = {
				// 填入的控件、内容、提交后的提示
				{ "nickName", "", "请输入用户名" },
				{ "nickName", "bad name", "用户名为数字，字母，下划线" },
				{ "nickName", "a234567890123456789012345678901234567890", "用户名不能超过40字符" },
				{ "nickName", "kid_2", "请输入密码" },
				{ "password", "p234567890123456789012345678901234567890", "密码不能超过40字符" },
				{ "password", "abc123", "请输入真实姓名" },
				{ "name", "王小华", "请输入手机号" },
				{ "phone", "13900000000", "请输入验证码" },
				{ "code", "1234", "请选择学校" } };
		for (String[] step : steps) {
			// getIdentifier resolves the view id from its name at runtime, so the table can name
			// fields as strings.
			type(root, a.getResources().getIdentifier(step[0], "id", a.getPackageName()), step[1]);
			a.findViewById(R.id.submit).performClick();
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		// Only a school is supplied, so the next failing check is the class.
		a.onNewIntent(new Intent().putExtra("school", new ListData("1000000000000000001", "海淀区第一中学")));
		a.findViewById(R.id.submit).performClick();
		assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// 学段未选时，学校一栏只提示
		a.findViewById(R.id.school).performClick();
		// With no level chosen, tapping school must not start a picker.
		assertNull(shadowOf(a).getNextStartedActivity());
		// 协议页打开，返回即关闭
		a.findViewById(R.id.agreement).performClick();
		// The agreement link opens AgreementActivity.
		assertEquals(AgreementActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		agreement.findViewById(R.id.back).performClick();
		// Its back button only finishes it.
		assertTrue(agreement.isFinishing());
	}
}
