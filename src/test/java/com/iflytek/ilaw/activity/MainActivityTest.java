/*
 * Covers the main screen after a real password login: tab switching between home and user pages,
 * back key handling, the popup menu, and logout when the activity is destroyed. login and openMain
 * are public static so the fragment tests can reach a logged-in MainActivity the same way. Whether
 * a session is still alive is asked directly of the test server's findUser endpoint, apart from
 * what App holds. openMain checks the login succeeded before it builds MainActivity, then waits
 * for the first page title.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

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

/** 作业6：主界面的页签、菜单、返回键，离开时注销 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	/** 在登录页用密码登录；成功（登录页关闭）返回true，失败（出现提示）返回false */
	public static boolean login(String username, String password) {
		// Unlike LoginActivityTest.login, this always clicks twice, relying on the password row
		// starting hidden on a freshly built activity.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_edit)).setText(username);
		login.findViewById(R.id.login).performClick();
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
		// Snapshot the toast count so only a toast raised by this click ends the wait, not one
		// left over from an earlier step.
		final int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login).performClick();
		// Stops on whichever comes first: the screen finishing on success, or a new toast on
		// failure such as a wrong password.
		waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login.isFinishing();
	}

	/** 登录后打开主界面，等它显示第一页 */
	public static ActivityController<MainActivity> openMain(String username, String password) {
		assertTrue(login(username, password));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// A non-empty title means the first page has been shown.
		waitFor(() -> title(c.get()).length() > 0);
		// 清掉登录页打开主界面的记录
		while (shadowOf(c.get()).getNextStartedActivity() != null
				| shadowOf(c.get()).getNextStartedActivityForResult() != null) {
		}
		// The returned controller lets callers drive later lifecycle steps such as recreate or
		// destroy.
		return c;
	}

	public static String title(MainActivity a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	private static void pressBack(MainActivity a) {
		// Both down and up events are sent, the pair that makes up one back press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The condition is already true, so the call only lets the back handling settle before the
		// caller asserts.
		waitFor(() -> true);
	}

	private static void pickMenu(MainActivity a, int position, String text) {
		a.findViewById(R.id.menu).performClick();
		// The menu is a PopupWindow, found through the application shadow's latest popup.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lstv_menu);
		// The row view is built from the adapter so its label can be checked before clicking, and
		// a reordered menu fails on the label instead of triggering the wrong action.
		View item = list.getAdapter().getView(position, null, list);
		assertEquals(text, ((TextView) item.findViewById(R.id.txt_item)).getText().toString());
		// position is passed as the item id too.
		list.performItemClick(item, position, position);
	}

	/** 会话是否仍有效：直接问替身服务器 findUser */
	private boolean sessionAlive(String sid) {
		try (InputStream in = new URL(server.url() + "server/user/findUser?sessionId=" + sid).openStream()) {
			// The "\\A" delimiter makes Scanner return the whole body as one token, and any body
			// containing SUCCESS counts as a live session.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("SUCCESS");
		} catch (Exception e) {
			// Any I/O failure becomes an unchecked error, so the test fails instead of reading it
			// as a dead session.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void tabsSwitchPagesAndLeavingLogsOut() {
		ActivityController<MainActivity> c = openMain("student01", "123456");
		MainActivity a = c.get();
		assertEquals("教育质量监测实施互动系统", title(a));
		// On the first page the home tab is selected, the menu is shown and back is hidden.
		assertTrue(a.findViewById(R.id.btn_mainpage).isSelected());
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.back).getVisibility());

		a.findViewById(R.id.btn_user).performClick();
		waitFor(() -> true);
		assertEquals("个人中心", title(a));
		assertTrue(a.findViewById(R.id.btn_user).isSelected());
		// Back becomes visible once the user page is showing.
		assertEquals(View.VISIBLE, a.findViewById(R.id.back).getVisibility());
		assertEquals("张小明", ((TextView) a.findViewById(R.id.userName)).getText().toString());

		a.findViewById(R.id.btn_mainpage).performClick();
		waitFor(() -> true);
		assertEquals("教育质量监测实施互动系统", title(a));
		assertTrue(a.findViewById(R.id.layout_exam).isShown());

		String sid = App.getInstance().SessionId;
		assertTrue(sessionAlive(sid));
		// Driving the controller to destroy triggers logout: App.UserInfo is cleared and the
		// session id becomes an empty string, not null, right away.
		c.pause().stop().destroy();
		assertNull(App.UserInfo);
		assertEquals("", App.getInstance().SessionId);
		// The server side takes time to drop the session, so findUser is polled until it stops
		// reporting success.
		waitFor(() -> !sessionAlive(sid));
	}

	@Test
	public void rotationKeepsSessionAndShowsOnePage() {
		ActivityController<MainActivity> c = openMain("student01", "123456");
		String sid = App.getInstance().SessionId;
		// recreate stands in for a configuration change such as rotation.
		c.recreate();
		waitFor(() -> title(c.get()).length() > 0);
		// Exactly one child is in the container, so the recreated activity must not stack a second
		// page over the restored one.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragment_container)).getChildCount());
		assertEquals(sid, App.getInstance().SessionId);
		assertTrue(sessionAlive(sid));
	}

	@Test
	public void backKeyFollowsCanBack() {
		MainActivity a = openMain("student01", "123456").get();
		a.findViewById(R.id.btn_user).performClick();
		// From the user page, back returns to home without finishing the activity.
		pressBack(a);
		assertEquals("教育质量监测实施互动系统", title(a));
		assertTrue(!a.isFinishing());
		// 首页不能返回：返回键离开主界面
		pressBack(a);
		// On home there is nothing to go back to, so the press finishes the main screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuOpensAboutAndExits() {
		MainActivity a = openMain("student01", "123456").get();
		// Menu row 0 is About and row 1 is exit; pickMenu checks each label first.
		pickMenu(a, 0, "关于我们");
		assertEquals(AboutActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!a.isFinishing());
		pickMenu(a, 1, "退出系统");
		assertTrue(a.isFinishing());
	}
}
