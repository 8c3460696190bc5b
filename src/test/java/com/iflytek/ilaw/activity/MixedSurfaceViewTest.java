/*
 * Tests login by face plus voice. The login screen hands the username to MixedSurfaceView, holding
 * the record button streams audio into speaker verification, and releasing it leads to a photo and
 * a face check before MainActivity opens. Speech SDK doubles keep enrolled models: enrol trains a
 * voice model and registers a face for a user, then saves both ids on the test server through
 * editUserExt, so only an enrolled user gets through. open registers shadow cameras and calls
 * surfaceCreated itself so the screen's camera path can run.
 */
package com.iflytek.ilaw.activity;

import static com.iflytek.ilaw.activity.LoginActivityTest.text;
import static com.iflytek.ilaw.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;
import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.utils.Config;
import com.iflytek.util.IflyRecorder;

/** 作业3：人脸+声纹登录 */
@RunWith(RobolectricTestRunner.class)
public class MixedSurfaceViewTest extends AppTestBase {

	/** 登录页填用户名后点人脸声纹登录，打开验证页并让相机就绪 */
	private static MixedSurfaceView open(String username) {
		// The username must be typed first, since an empty field stops the voicelogin button from
		// opening anything.
		LoginActivity login = LoginActivityTest.start();
		type(login.getWindow().getDecorView(), R.id.login_user_edit, username);
		login.findViewById(R.id.voicelogin).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		// The operation_type extra must mark this as a login.
		assertEquals(Config.OPERATION.LOGIN, intent.getSerializableExtra("operation_type"));

		// The shadow camera lists no cameras until addCameraInfo; ids 0 and 1 get facings 0 and 1,
		// the back and front constants of Camera.CameraInfo.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		ActivityController<MixedSurfaceView> c = Robolectric.buildActivity(MixedSurfaceView.class, intent).setup();
		c.windowFocusChanged(true);
		MixedSurfaceView a = c.get();
		// The surface callback is invoked by hand with the view's own holder so the activity's
		// surface setup runs.
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.face_surfaceview)).getHolder());
		return a;
	}

	/** 按住录音键说话（音频经录音机流入声纹验证） */
	private static void press(MixedSurfaceView a) throws InterruptedException {
		// A down event at (5,5) starts recording. The 200 ms real sleep lets background audio pile
		// up, then idle() runs the tasks posted to the main looper.
		a.findViewById(R.id.btn_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 松开：声纹出结果，稍后拍照并验证人脸 */
	private static void release(MixedSurfaceView a) {
		// idleFor moves the main looper clock ahead 400 ms, running delayed work such as the later
		// photo and face check.
		a.findViewById(R.id.btn_record).dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void enrolledUserLogsInWithFaceAndVoice() throws Exception {
		// Enrolment must come before open so the verifier finds a model for this user.
		enrol("student01");
		final MixedSurfaceView a = open("student01");
		press(a);
		release(a);
		// peek leaves the intent queued so the assertion two lines down can still pop it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(a.getString(R.string.login_success_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(App.getInstance().SessionId);
		assertEquals("student01", App.UserInfo.username);
	}

	@Test
	public void unknownUserGetsModelMissingTipAndEmptyNameNeverLeaves() throws Exception {
		final MixedSurfaceView a = open("nobody");
		press(a);
		// With no model for this user, the missing-model toast already shows after the press.
		assertEquals("声纹模型不存在，请先注册", ShadowToast.getTextOfLatestToast());
		release(a);
		// Release still runs the face step, which ends in the failure hint, and no screen opens.
		waitFor(() -> a.getString(R.string.login_failure_hint).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A fresh login screen with an empty username only toasts on the face/voice button.
		LoginActivity login = LoginActivityTest.start();
		login.findViewById(R.id.voicelogin).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void brokenRecorderBeforeLoginFallsBackToPasswordLogin() throws Exception {
		// 登录前还没有用户信息
		App.UserInfo = null;
		MixedSurfaceView a = open("student01");
		// 录音参数不可用：录音机启动时抛出异常
		IflyRecorder.getInstance().initRecoder(16000, 2, 0, MediaRecorder.AudioSource.MIC);
		// The press now hits the failing recorder: the screen toasts, finishes and, with no user
		// yet, sends the user back to the login screen.
		press(a);
		assertEquals("录音机无法使用", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Building login from the returned intent shows the username carried over, the password
		// row open and the face/voice button hidden.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
		assertEquals("student01", text(login.getWindow().getDecorView(), R.id.login_user_edit));
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_pwd).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.voicelogin).getVisibility());
	}

	// ---- 注册人脸与声纹：SDK 替身存模型，服务器 editUserExt 记下编号 ----

	private static void enrol(String username) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// ids[0] takes the voice model id from the verifier result and ids[1] the face gid, and
		// the array lets the anonymous listeners write them.
		final String[] ids = new String[2];
		SpeakerVerifier verifier = SpeakerVerifier.createVerifier(context, null);
		// These parameters put the verifier into train mode for this auth_id.
		verifier.setParameter("sst", "train");
		verifier.setParameter("auth_id", username);
		verifier.setParameter("rgn", "1");
		verifier.startListening(new VerifierListener() {
			public void onResult(VerifierResult result) { ids[0] = result.vid; }
			public void onError(SpeechError error) { }
			public void onVolumeChanged(int volume) { }
			public void onBeginOfSpeech() { }
			public void onEndOfSpeech() { }
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
		});
		// A single 640-byte buffer is written and listening stopped, and onResult is the only
		// place ids[0] gets set.
		verifier.writeAudio(new byte[640], 0, 640);
		verifier.stopListening();
		FaceRequest face = new FaceRequest(context);
		face.setParameter("sst", "reg");
		face.setParameter("auth_id", username);
		face.sendRequest(new byte[] { 1, 2, 3 }, new RequestListener() {
			public void onBufferReceived(byte[] buffer) {
				// The regex keeps only the gid value. If the pattern does not match, replaceAll
				// returns the whole body unchanged.
				ids[1] = new String(buffer, StandardCharsets.UTF_8).replaceAll(".*\"gid\":\"(\\w+)\".*", "$1");
			}
			public void onCompleted(SpeechError error) { }
			public void onEvent(int eventType, Bundle params) { }
		});
		// Both callbacks may come asynchronously, so wait until both ids are filled.
		waitFor(() -> ids[0] != null && ids[1] != null);
		// A direct password login gets a session, and editUserExt then links both ids to the user
		// and must answer SUCCESS.
		String session = get("server/user/login?username=" + username + "&password=123456")
				.getJSONObject("data").getString("sessionId");
		JSONObject saved = get("server/user/editUserExt?sessionId=" + session + "&voiceno=" + ids[0] + "&faceno=" + ids[1]);
		assertEquals("SUCCESS", saved.getString("status"));
	}

	private static JSONObject get(String path) throws Exception {
		// The base URL comes from the ilaw.api.url system property, and the whole body is parsed
		// as one JSON object.
		try (InputStream in = new URL(System.getProperty("ilaw.api.url") + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
