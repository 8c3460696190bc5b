/*
 * Tests the Config singleton on a simulated 360x640dp portrait mdpi screen, where one dp is one
 * pixel, so sizes can be checked in pixels. setUp clears the cached singleton and surface size and
 * deletes the registration file, so each test starts from scratch. The tests cover the content and
 * fit sizes, the choice of preview size, camera rotation and parameters, decoding and scaling a
 * JPEG shot, the per-user registration JSON file, and preferences. The size helper builds the
 * Camera.Size values, and camera info is registered with ShadowCamera before any camera call needs
 * it.
 */
package com.iflytek.ilaw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import com.iflytek.ilaw.AppTestBase;

/** 作业16：Config 的适配尺寸、预览尺寸选择、图片缩放裁剪、注册信息文件、偏好设置 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class ConfigTest extends AppTestBase {

	private Activity activity;
	private Config config;
	private File regFile;

	@Before
	public void setUp() {
		// 单例和静态尺寸跨测试保留，每个测试从头建立
		ReflectionHelpers.setStaticField(Config.class, "config", null);
		// Without clearing fitSurfaceSize, getFitSurfaceSize would hand back a size kept from an
		// earlier test instead of computing one.
		ReflectionHelpers.setStaticField(Config.class, "fitSurfaceSize", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		config = Config.getConfig(activity);
		regFile = new File(Config.SD_PATH + File.separator
				+ Config.LOG_PATH, Config.REG_FILE);
		// With the file gone, the first getReginfo in a test finds no entries.
		regFile.delete();
	}

	/**
	 * Camera.Size is an inner class of Camera and needs an enclosing instance;
	 * Shadow.newInstanceOf builds a Camera without running its constructor, so no camera is
	 * opened.
	 */
	private static Camera.Size size(int w, int h) {
		Camera camera = Shadow.newInstanceOf(Camera.class);
		return camera.new Size(w, h);
	}

	@Test
	public void fitSizesAndPreviewChoiceFollowTheScreen() {
		// 640x360dp 减去状态栏(24dp)，横向存放
		assertEquals(new Point(616, 360), config.getContentSize());
		// 按较大的缩放比等比例缩放，与父视图方向无关
		Point landscape = Config.getFitSize(new Point(1920, 1080), size(640, 480));
		// Fitting 640x480 into 1920x1080, the height is the limit: 1080/480 = 2.25 against
		// 1920/640 = 3, so both sides are scaled by 2.25 to give 1440x1080.
		assertEquals(new Point(1440, 1080), landscape);
		assertEquals(landscape, Config.getFitSize(new Point(1080, 1920), size(480, 640)));

		// 大于等于 300*1024 像素的尺寸按与内容区的差排序，小尺寸排最后
		List<Camera.Size> sizes = new ArrayList<Camera.Size>(Arrays.asList(
				size(320, 240), size(640, 480), size(1280, 720), size(800, 600)));
		// 300*1024 is 307200 pixels, so 320x240 (76800 pixels) is the only size below the limit
		// and ends last; the check on index 3 shows that the list passed in is sorted in place.
		Camera.Size best = config.getFitPreviewSize(sizes);
		assertEquals(1280, best.width);
		assertEquals(240, sizes.get(3).height);

		// 1280x720 缩放为 616x346，差不足5%时贴合内容区；之后的调用沿用第一次的结果
		assertEquals(new Point(616, 360), config.getFitSurfaceSize(best));
		assertEquals(new Point(616, 360), config.getFitSurfaceSize(size(640, 480)));
		// assertSame shows that the kept Point object itself is returned, not a new one.
		assertSame(config.getFitSurfaceSize(), config.getFitSurfaceSize(size(640, 480)));
	}

	@Test
	public void previewChoiceSortsManySizes() {
		// 32 个尺寸，有几个小尺寸、几个差相同的16:9尺寸：排序不违反比较约定，取最先的最佳尺寸
		int[] wh = { 1200, 1200, 1056, 864, 1280, 720, 1440, 1080, 2048, 1536, 480, 360, 1920, 1080, 576, 432,
				736, 736, 640, 480, 480, 320, 176, 144, 1184, 666, 384, 288, 800, 600, 1088, 1088, 720, 480,
				1600, 1200, 800, 480, 640, 360, 768, 432, 2560, 1440, 240, 160, 960, 540, 352, 288, 864, 480,
				960, 720, 1024, 768, 1280, 768, 320, 240, 1280, 960, 160, 120 };
		List<Camera.Size> sizes = new ArrayList<Camera.Size>();
		// Consecutive array elements are taken as one width and one height.
		for (int i = 0; i < wh.length; i += 2) {
			sizes.add(size(wh[i], wh[i + 1]));
		}
		// Thirty-two entries is the list length at which Java's standard list sort stops using
		// plain insertion sorting and starts merging runs, which is where a comparator that breaks
		// its contract can throw.
		Camera.Size best = config.getFitPreviewSize(sizes);
		// 1280x720 is the first 16:9 entry in input order, and it is the one expected.
		assertEquals(1280, best.width);
		assertEquals(720, best.height);
	}

	/**
	 * 640x480 scaled to the 360 content height is 480x360, and 480 is 136 short of the 616 content
	 * width (about 22%), far beyond the 5% limit, so the aspect ratio is kept.
	 */
	@Test
	public void fitSurfaceSizeKeepsAspectWhenFarFromContent() {
		// 640x480 缩放为 480x360，与内容区相差过大，不贴合
		assertEquals(new Point(480, 360), config.getFitSurfaceSize(size(640, 480)));
	}

	@Test
	public void cameraParamsAndRotationFollowTheCamera() throws Exception {
		// No camera info is registered yet, so no front camera is found; once a front camera is
		// registered at index 1, the same call succeeds.
		assertFalse(CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT));
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		assertTrue(CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT));
		// 竖屏：后摄按安装角度旋转，前摄再补偿镜像
		assertEquals(90, CameraUtil.getPreviewDegree(activity));
		// In portrait the display rotation is 0, so the back camera gives 90 - 0 = 90, and the
		// front camera's 270 mirrored gives 360 - 270 = 90; both ids therefore yield 90.
		assertEquals(90, CameraUtil.getPreviewDegree(activity, 0));
		assertEquals(90, CameraUtil.getPreviewDegree(activity, 1));

		Camera camera = Camera.open(1);
		// 640x480 is exactly 307200 pixels, equal to 300*1024, so it passes the at-least limit
		// while 320x240 does not.
		Camera.Parameters params = CameraUtil.getInstance().getCameraParam(activity, camera, 1);
		// 支持 320x240 和 640x480，小于 300*1024 像素的不选
		assertEquals(640, params.getPreviewSize().width);
		assertEquals(480, params.getPreviewSize().height);
		assertEquals(ImageFormat.JPEG, params.getPictureFormat());
	}

	@Test
	public void shotIsRotatedScaledAndCropped() throws Exception {
		// Encoding a 400x300 image as JPEG gives the byte array that setCacheByte decodes.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);

		// Before any shot is cached there is nothing to scale, so null comes back.
		assertNull(config.getImageBitmap(10, 10));
		// 解码时尺寸减半(200x150)，后摄竖屏旋转90度
		config.setCacheByte(jpeg.toByteArray(), 0, activity);
		Bitmap cached = config.getCacheMap();
		// Rotating 200x150 by 90 degrees swaps the sides to 150 wide and 200 high.
		assertEquals(150, cached.getWidth());
		assertEquals(200, cached.getHeight());
		// 等比例缩放，完整放进目标区域
		Bitmap shown = config.getImageBitmap(75, 50);
		// Fitting 150x200 into 75x50, the height is the limit: 50/200 = 0.25, so the width is 150
		// * 0.25 = 37.5, and the delta of 1 accepts the rounded result.
		assertEquals(50, shown.getHeight());
		assertEquals(37, shown.getWidth(), 1);
		assertNotNull(config.getImageData());

		// 取中间的正方形；小于边长的图原样返回
		Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// A 200x100 source gives a centre square that is scaled to the 50-pixel edge.
		Bitmap square = Config.centerSquareScaleBitmap(wide, 50);
		assertEquals(50, square.getWidth());
		assertEquals(50, square.getHeight());
		Bitmap small = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// 40x30 is smaller than the 50 edge, so the same Bitmap object comes back, not a copy.
		assertSame(small, Config.centerSquareScaleBitmap(small, 50));
		// An edge length of 0 gives null rather than an empty bitmap.
		assertNull(Config.centerSquareScaleBitmap(wide, 0));
	}

	@Test
	public void unrotatedRearShotStaysCached() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// 横屏时后摄旋转0度
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// With the display at ROTATION_90, the back camera's 90 degrees minus 90 leaves 0, so no
		// rotation is applied.
		config.setCacheByte(jpeg.toByteArray(), 0, activity);
		// When no rotation was applied, the cached bitmap must still be usable.
		assertFalse(config.getCacheMap().isRecycled());
		// The unrotated 200x150 image fits a 200x150 target at scale 1, so its width stays 200.
		assertEquals(200, config.getImageBitmap(200, 150).getWidth());
	}

	@Test
	public void registerInfoFileKeepsOneEntryPerUser() throws Exception {
		assertNull(config.getReginfo("alice"));
		// writeData returns true when the file was updated; its boolean argument is stored under
		// "istag".
		assertTrue(config.writeData("alice", "g1", true));
		assertTrue(config.writeData("bob", "g2", false));
		// Writing alice again replaces her entry instead of adding a second one, which the count
		// of two under "array" confirms.
		assertTrue(config.writeData("alice", "g3", false));

		JSONObject alice = config.getReginfo("alice");
		assertEquals("g3", alice.getString("gid"));
		assertFalse(alice.getBoolean("istag"));
		assertEquals("g2", config.getReginfo("bob").getString("gid"));
		assertNull(config.getReginfo("carol"));
		// The file holds one JSON object whose "array" has one object per user.
		assertEquals(2, new JSONObject(FileUtil.readDataStr(regFile.getPath())).getJSONArray("array").length());

		// 文件内容损坏时读不到，也写不进
		FileOutputStream out = new FileOutputStream(regFile);
		out.write("not json".getBytes());
		out.close();
		assertNull(config.getReginfo("alice"));
		assertFalse(config.writeData("alice", "g4", true));
	}

	@Test
	public void preferencesAreStoredUnderTheConfigName() {
		// Nothing has been stored yet, so these are the default values.
		assertEquals("示例", config.getStringValue(Config.USER_NAME));
		assertEquals(1, config.getIntValue(Config.CAMERA_SHOT_ID));
		config.putStringValue(Config.USER_NAME, "student01");
		config.putIntValue(Config.CAMERA_SHOT_ID, 0);
		assertEquals("student01", config.getStringValue(Config.USER_NAME));
		assertEquals(0, config.getIntValue(Config.CAMERA_SHOT_ID));
		// Reading the application's SharedPreferences named MPRE_NAME in private mode shows that
		// the values were written to that store.
		assertEquals("student01", RuntimeEnvironment.getApplication()
				.getSharedPreferences(Config.MPRE_NAME, Context.MODE_PRIVATE)
				.getString(Config.USER_NAME, null));
	}
}
