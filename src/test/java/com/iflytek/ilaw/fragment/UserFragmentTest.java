/*
 * Tests the user page inside MainActivity. It shows the user's name and a school-and-class line,
 * and its entries open the results, change-password and face registration screens. After face
 * registration opens, App.changeVocal is false for student01 but true for student02, whose
 * existing voice model gets replaced.
 */
package com.iflytek.ilaw.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.ChangePwd;
import com.iflytek.ilaw.activity.CheckExamResult;
import com.iflytek.ilaw.activity.FaceRegisterSurfaceView;
import com.iflytek.ilaw.activity.MainActivity;
import com.iflytek.ilaw.activity.MainActivityTest;
import com.iflytek.ilaw.app.App;

/** 作业10：个人中心显示用户信息，并进入成绩、修改密码、人脸声纹注册 */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest extends AppTestBase {

	private static MainActivity openUser(String username, String password) {
		MainActivity a = MainActivityTest.openMain(username, password).get();
		a.findViewById(R.id.btn_user).performClick();
		// userName only exists once the user page is attached, so null is checked before isShown.
		waitFor(() -> a.findViewById(R.id.userName) != null && a.findViewById(R.id.userName).isShown());
		return a;
	}

	private static String opens(MainActivity a, int id) {
		a.findViewById(id).performClick();
		// Pops the started intent, so each call sees only its own click.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTheUserAndOpensEachScreen() {
		MainActivity a = openUser("student01", "123456");
		assertEquals("张小明", ((TextView) a.findViewById(R.id.userName)).getText().toString());
		// School and class name are joined by two spaces.
		assertEquals("海淀区第一中学  3", ((TextView) a.findViewById(R.id.viewinfo)).getText().toString());
		assertEquals(CheckExamResult.class.getName(), opens(a, R.id.result));
		assertEquals(ChangePwd.class.getName(), opens(a, R.id.changeAccdu));
		assertEquals(FaceRegisterSurfaceView.class.getName(), opens(a, R.id.face));
		assertFalse(App.getInstance().changeVocal);
	}

	@Test
	public void enrolmentReplacesAnExistingVoiceModel() {
		MainActivity a = openUser("student02", "654321");
		assertEquals(FaceRegisterSurfaceView.class.getName(), opens(a, R.id.face));
		assertTrue(App.getInstance().changeVocal);
	}
}
