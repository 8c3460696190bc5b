/*
 * Runs face and voiceprint enrolment end to end against the StubServer and the FaceRequest and
 * SpeakerVerifier classes. The @Before logs student01 in over HTTP and stores the session in App
 * as the login screen does, then registers a back camera (id 0) and a front camera (id 1) with
 * ShadowCamera. Face tests open FaceRegisterSurfaceView, shoot, follow the Intent into
 * FaceRegisterActivity, and check that faceNo is saved locally and on the server. Voice tests
 * press and release the record button five times and check voiceNo and the switch to MainActivity.
 */
package com.iflytek.ilaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;
import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.model.ResponseUserInfo;
import com.iflytek.ilaw.utils.Config;

/** 作业11、12：人脸注册（拍照 -> 注册 -> editUserExt）与声纹注册（五轮训练 -> editUserExt -> 主界面） */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest extends AppTestBase {

	private String sessionId;

	@Before
	public void loginAndCameras() throws Exception {
		// 与 LoginActivity 一样保存会话和用户
		Login login = new Gson().fromJson(get("server/user/login?username=student01&password=123456"), Login.class);
		sessionId = App.getInstance().SessionId = login.data.sessionId;
		App.UserInfo = login.data.user;

		// Camera info is cleared first so each test starts with exactly these two cameras.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	private static String get(String path) throws Exception {
		// The base URL comes from the ilaw.api.url system property, and the body is decoded as
		// UTF-8.
		try (InputStream in = new URL(System.getProperty("ilaw.api.url") + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** 服务器上保存的用户（findUser） */
	private ResponseUserInfo serverUser() {
		try {
			// Checked exceptions are wrapped so the helper can be called inside waitFor lambdas.
			return new Gson().fromJson(get("server/user/findUser?sessionId=" + sessionId), ResponseUserInfo.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 打开拍照界面，并像系统一样在 surface 建好后通知它 */
	private static FaceRegisterSurfaceView openCamera() {
		FaceRegisterSurfaceView a = Robolectric.buildActivity(FaceRegisterSurfaceView.class).setup().get();
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.face_surfaceview)).getHolder());
		return a;
	}

	/** 拍照，打开拍照后启动的 FaceRegisterActivity */
	private static FaceRegisterActivity shoot(FaceRegisterSurfaceView a) {
		a.findViewById(R.id.btn_shutter).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FaceRegisterActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FaceRegisterActivity.class, next).setup().get();
	}

	private static Intent waitForNext(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void faceEnrolmentSavesGidAndOpensVocalRegister() {
		FaceRegisterSurfaceView camera = openCamera();
		// The last opened id is 1, the front camera registered in @Before, and CAMERA_FACING_FRONT
		// is also 1.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

		FaceRegisterActivity face = shoot(camera);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) face.findViewById(R.id.pic_show)).getDrawable();
		assertNotNull(Config.getConfig(face).getCacheMap());
		// The preview shows the very Bitmap object cached in Config, not a copy.
		assertSame(Config.getConfig(face).getCacheMap(), shown.getBitmap());

		face.findViewById(R.id.btn_next).performClick();
		Intent next = waitForNext(face);
		assertEquals(VocalRegisterActivity.class.getName(), next.getComponent().getClassName());
		// The rid handed to voice enrolment begins with the login name.
		assertTrue(next.getStringExtra("rid").startsWith("student01"));
		assertEquals("人脸注册成功", ShadowToast.getTextOfLatestToast());
		String gid = App.UserInfo.user.faceNo;
		// gid is eight characters long and matches what findUser returns, so it was saved both in
		// App.UserInfo and on the server.
		assertEquals(8, gid.length());
		assertEquals(gid, serverUser().data.user.faceNo);
		// 人脸模型登记在登录名下：以 student01 验证得到同一个 gid
		assertTrue(faceVerify(face).contains("\"gid\":\"" + gid + "\""));
	}

	/** 用替身 SDK 的公开接口以 student01 做一次人脸验证，返回结果原文 */
	private static String faceVerify(Activity a) {
		FaceRequest request = new FaceRequest(a);
		request.setParameter("sst", "verify");
		request.setParameter("auth_id", "student01");
		// A one-element array lets the anonymous listener hand the result back; it stays empty if
		// no buffer arrives.
		final String[] result = {""};
		request.sendRequest(new byte[1], new RequestListener() {
			public void onEvent(int eventType, Bundle params) {}
			public void onBufferReceived(byte[] buffer) { result[0] = new String(buffer, StandardCharsets.UTF_8); }
			public void onCompleted(SpeechError error) {}
		});
		// Draining the main looper lets any posted callback run before the result is read.
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	@Test
	public void flashOnlyOnBackCameraAndSwitching() {
		// The device reports a flash, so the first toast is tied to the front camera being active.
		shadowOf(App.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		FaceRegisterSurfaceView a = openCamera();
		ImageButton flash = (ImageButton) a.findViewById(R.id.btn_flash_switch);
		flash.performClick();
		assertEquals("当前摄像头不支持闪光灯", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_change_camera).performClick();
		// Switching opens id 0, the back camera registered in @Before; CAMERA_FACING_BACK is 0.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		flash.performClick();
		assertEquals("闪光灯已打开", ShadowToast.getTextOfLatestToast());
		// The icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.flash_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals("闪光灯已关闭", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.flash_close, shadowOf(flash.getDrawable()).getCreatedFromResId());

		a.findViewById(R.id.btn_change_camera).performClick();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

		// 只有一个摄像头时不能切换
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		a.findViewById(R.id.btn_change_camera).performClick();
		assertEquals("不支持切换摄像头", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadablePictureFailsRegistrationWithTip() {
		// With invalid image data disallowed, decoding the shot's bytes returns null, so
		// registration reports the error.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FaceRegisterActivity face = shoot(openCamera());
		face.findViewById(R.id.btn_next).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有图片数据(错误码:10118)", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(face).getNextStartedActivity());
		// No faceNo reached the server; it stays the empty string.
		assertEquals("", serverUser().data.user.faceNo);
	}

	// ---- 声纹注册 ----

	private static VocalRegisterActivity openVocal() {
		Intent intent = new Intent(App.getInstance(), VocalRegisterActivity.class).putExtra("rid", "student01123");
		VocalRegisterActivity a = Robolectric.buildActivity(VocalRegisterActivity.class, intent).setup().get();
		// Idling lets work posted during creation run before the screen's texts are read.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(Activity a, int action) {
		// Builds a single-pointer event at (5,5) stamped with the current uptime.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
		a.findViewById(R.id.btn_record).dispatchTouchEvent(e);
		e.recycle();
	}

	/** 按住录音按钮读一会儿再松开，等结果回来 */
	private static void readRound(Activity a) throws InterruptedException {
		touch(a, MotionEvent.ACTION_DOWN);
		// Holding for 100 ms lets the recorder deliver some audio before release.
		Thread.sleep(100);
		touch(a, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fiveRoundsSaveVidAndOpenMain() throws Exception {
		VocalRegisterActivity a = openVocal();
		String pwd = text(a, R.id.txt_num_pwd);
		// The prompt must be two groups of four digits split by a space; pwd is the failure
		// message.
		assertTrue(pwd, pwd.matches("\\d{4} \\d{4}"));
		assertEquals("5", text(a, R.id.txt_left_times));

		// Rounds one to four each lower the shown count by one and change the prompt; the fifth
		// round completes enrolment.
		for (int left = 4; left > 0; left--) {
			readRound(a);
			assertEquals(String.valueOf(left), text(a, R.id.txt_left_times));
			// pwd is reassigned inside the assertion, so each round is compared with the previous
			// round's prompt.
			assertNotEquals(pwd, pwd = text(a, R.id.txt_num_pwd));
		}
		readRound(a);
		assertEquals("声纹注册成功", ShadowToast.getTextOfLatestToast());
		String vid = App.UserInfo.user.voiceNo;
		assertEquals(8, vid.length());
		assertTrue(App.UserInfo.registered);
		// The server save completes asynchronously, so findUser is polled until it returns the new
		// vid.
		waitFor(() -> vid.equals(serverUser().data.user.voiceNo));

		// Advancing 500 ms of looper time releases the delayed start of MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void errorCancelsSoNextPressStartsAgain() throws Exception {
		VocalRegisterActivity a = openVocal();
		String first = text(a, R.id.txt_num_pwd);
		readRound(a);
		assertEquals("4", text(a, R.id.txt_left_times));

		// 没有读到声音：会话报错并取消
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean block) {
				return 0;
			}
		});
		// With a source that reads zero bytes, this round gets no audio and ends in the error
		// toast.
		readRound(a);
		assertEquals("声纹注册出错，错误码：10118", ShadowToast.getTextOfLatestToast());

		ShadowAudioRecord.clearSource();
		touch(a, MotionEvent.ACTION_DOWN);
		// After the error a new press starts over, with five rounds left and the first round's
		// prompt shown again.
		assertEquals("5", text(a, R.id.txt_left_times));
		assertEquals(first, text(a, R.id.txt_num_pwd));
		touch(a, MotionEvent.ACTION_UP);
	}

	@Test
	public void engineErrorWhileHeldStillStopsRecorderOnRelease() throws Exception {
		VocalRegisterActivity a = openVocal();
		final int[] reads = {0};
		// Counts reads and always fills the whole buffer, so reads continue for as long as the
		// recorder runs.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean block) {
				reads[0]++;
				return size;
			}
		});
		touch(a, MotionEvent.ACTION_DOWN);
		// mRegisterListener is private, so reflection fires an engine error while the button is
		// still held.
		java.lang.reflect.Field f = VocalRegisterActivity.class.getDeclaredField("mRegisterListener");
		f.setAccessible(true);
		((VerifierListener) f.get(a)).onError(new SpeechError(11600, "引擎异常"));
		touch(a, MotionEvent.ACTION_UP);
		int stopped = reads[0];
		// Waiting 100 ms after release with no new reads shows that recording stopped.
		Thread.sleep(100);
		ShadowAudioRecord.clearSource();
		assertEquals(stopped, reads[0]);
	}

	/** 用替身 SDK 的公开接口：rgn=1 训练一轮得到模型；verify 会话在没有模型时报 10116 */
	private static int voiceSession(String sst) {
		// Returns 0 when onError is never called, otherwise the code it received.
		SpeakerVerifier v = SpeakerVerifier.createVerifier(App.getInstance(), null);
		v.setParameter("sst", sst);
		v.setParameter("auth_id", "student01");
		v.setParameter("rgn", "1");
		final int[] code = {0};
		v.startListening(new VerifierListener() {
			public void onVolumeChanged(int volume) {}
			public void onResult(VerifierResult result) {}
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
			public void onError(SpeechError error) { code[0] = error.getErrorCode(); }
			public void onEndOfSpeech() {}
			public void onBeginOfSpeech() {}
		});
		// 320 zero bytes are the only audio written before stopping.
		v.writeAudio(new byte[320], 0, 320);
		v.stopListening();
		ShadowLooper.idleMainLooper();
		return code[0];
	}

	@Test
	public void changeVocalDeletesOldModelFirst() {
		// Training first makes verify succeed, so the later 10116 can only come from opening the
		// screen.
		assertEquals(0, voiceSession("train"));
		assertEquals(0, voiceSession("verify"));
		// With changeVocal set before the screen opens, the stored model is gone afterwards, and
		// the count still starts at five.
		App.getInstance().changeVocal = true;
		VocalRegisterActivity a = openVocal();
		assertEquals(10116, voiceSession("verify"));
		assertEquals("5", text(a, R.id.txt_left_times));
	}
}
