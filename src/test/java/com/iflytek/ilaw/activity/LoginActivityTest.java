/*
 * Exercises password login, the forgot-password dialog and the register link under Robolectric by
 * filling fields, clicking buttons and checking toasts, the next started activity and the session
 * and user held on App. The helpers start, text and type are package-visible so the registration
 * and face/voice tests reuse them. login wraps the two-click flow, because the first click on the
 * login button only reveals the password row. Requests go to the test server from AppTestBase,
 * whose request log lets a test confirm the password never shows up in it.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.UserInfoModel;

/** 作业1、2：密码登录与忘记密码 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	static LoginActivity start() {
		// setup() runs create, start and resume, so the returned activity already has its views
		// inflated and click listeners attached.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** 第一次点“使用密码登录”只显示密码框，第二次才登录 */
	private static void login(LoginActivity a, String user, String pwd) {
		View root = a.getWindow().getDecorView();
		type(root, R.id.login_user_edit, user);
		// Click to reveal only while the password row is hidden. On a second call on the same
		// activity the row is already visible, and an extra click here would submit early.
		if (a.findViewById(R.id.layout_pwd).getVisibility() != View.VISIBLE) {
			a.findViewById(R.id.login).performClick();
			assertEquals("密码登录", text(root, R.id.login));
		}
		type(root, R.id.login_passwd_edit, pwd);
		a.findViewById(R.id.login).performClick();
	}

	@Test
	public void passwordLoginOpensMainWithSessionAndUser() {
		final LoginActivity a = start();
		assertEquals(View.GONE, a.findViewById(R.id.layout_pwd).getVisibility());
		login(a, "student01", "123456");
		// The reply arrives asynchronously, so the test waits until the login screen is finishing,
		// which marks a handled success.
		waitFor(() -> a.isFinishing());

		// getNextStartedActivity pops the recorded intent, so a second call would not see
		// MainActivity again.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(App.getInstance().SessionId);
		UserInfoModel info = App.UserInfo;
		assertEquals("student01", info.username);
		assertEquals("海淀区第一中学", info.user.schoolName);
		assertEquals("3", info.user.className);
		assertEquals("2015", info.user.grade);
		assertEquals(1, info.user.testCount);
		// 密码放在 POST 表单里，不进地址
		assertFalse(server.requested.toString().contains("123456"));
		// 用户名记住，下次打开已填好
		assertEquals("student01", text(start().getWindow().getDecorView(), R.id.login_user_edit));
	}

	@Test
	public void emptyFieldsAndWrongPasswordStayOnLogin() {
		final LoginActivity a = start();
		// A whitespace-only password counts as empty, and that toast is checked with no wait.
		login(a, "student01", "  ");
		assertEquals("用户名或者密码不能为空", ShadowToast.getTextOfLatestToast());

		login(a, "student01", "wrong");
		// The wrong-password toast only appears after the server replies, so the wait matches its
		// prefix and the exact text is asserted next.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
		assertEquals("登录失败\n用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A failed login must leave no session id on App.
		assertNull(App.getInstance().SessionId);
	}

	@Test
	public void forgotPasswordDialogClosesOnOkAndRegOpensRegistration() {
		LoginActivity a = start();
		a.findViewById(R.id.forgetpwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("请使用电脑访问青少年普法网赛事专题找回登录密码",
				((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// The ok button alone must dismiss the dialog.
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());

		a.findViewById(R.id.reg).performClick();
		assertEquals(RegActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
