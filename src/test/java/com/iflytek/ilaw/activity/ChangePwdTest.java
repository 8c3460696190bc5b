/*
 * Fills the three password fields of ChangePwd and clicks submit. It first checks the local
 * validation toasts, then a server round trip through the StubServer. Login state comes from
 * MainActivityTest.login, and the last assertions prove the change reached the server by logging
 * in with the old and the new password.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;

/** 作业9：修改密码的各项检查，修改成功后新密码可登录 */
@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest extends AppTestBase {

	private static void submit(ChangePwd a, String old, String now, String confirm) {
		((EditText) a.findViewById(R.id.origin_pwd)).setText(old);
		((EditText) a.findViewById(R.id.Now_Pwd)).setText(now);
		((EditText) a.findViewById(R.id.Now_confirmPwd)).setText(confirm);
		a.findViewById(R.id.changepwd_success).performClick();
	}

	@Test
	public void checksStopWithTheirToast() {
		ChangePwd a = Robolectric.buildActivity(ChangePwd.class).setup().get();
		// Each row is old, new, confirm and the expected toast; the same activity is reused, so
		// every case overwrites all three fields and reads only the newest toast.
		String[][] cases = {
				{ "", "654321", "654321", "旧密码不能为空" },
				{ "123456", "", "654321", "新密码不能为空" },
				{ "123456", "654321", "", "新密码不能为空" },
				{ "123456", "123456", "123456", "新旧密码不能相同" },
				{ "123456", "654321", "654320", "新密码不相同" } };
		for (String[] c : cases) {
			submit(a, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the rejected inputs may finish the activity.
		assertFalse(a.isFinishing());
	}

	@Test
	public void goodChangeLetsTheNewPasswordLogIn() {
		assertTrue(MainActivityTest.login("student01", "123456"));
		ChangePwd a = Robolectric.buildActivity(ChangePwd.class).setup().get();
		// 旧密码不对：服务器拒绝
		submit(a, "111111", "654321", "654321");
		// The server reply arrives asynchronously; waiting for the error prefix avoids reading an
		// older validation toast.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("错误！"));
		assertEquals("错误！原密码错误", ShadowToast.getTextOfLatestToast());

		submit(a, "123456", "654321", "654321");
		waitFor(() -> a.isFinishing());
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// The recorded requests must not carry the new password as plain text.
		assertFalse(server.requested.toString().contains("654321"));
		assertFalse(MainActivityTest.login("student01", "123456"));
		assertTrue(MainActivityTest.login("student01", "654321"));
	}
}
