/*
 * Camera helpers for a portrait UI: a lazily created singleton, a check for a camera with a given
 * facing, two rotation calculations and preview parameter setup. The one-argument getPreviewDegree
 * maps the display rotation to a preview angle. The two-argument version turns that angle back
 * into the display rotation and combines it with the camera's mounting orientation. getCameraParam
 * picks the preview size through Config and asks for JPEG pictures; it only returns the
 * parameters, so the caller must apply them to the camera.
 */
package com.iflytek.ilaw.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

public class CameraUtil {

	private static CameraUtil instance;

	public static CameraUtil getInstance() {
		if (instance == null)
			instance = new CameraUtil();
		return instance;
	}

	// 是否有指定朝向的摄像头（0后置，1前置）
	public static boolean findCameraShot(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}

	// 竖屏界面下预览需要旋转的角度
	public static int getPreviewDegree(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 0;
		case Surface.ROTATION_180:
			return 270;
		case Surface.ROTATION_270:
			return 180;
		default:
			return 90;
		}
	}

	// 按摄像头安装角度计算预览旋转角度，前置摄像头需补偿镜像
	public static int getPreviewDegree(Activity activity, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// 界面旋转角度（0、90、180、270）
		int degrees = (450 - getPreviewDegree(activity)) % 360;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera mounted at 270 with display rotation 0 gives (360 - 270) % 360 = 90;
			// a back camera at 90 gives (90 - 0 + 360) % 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	// 预览尺寸取最适合界面的一个，拍照为jpeg
	public Camera.Parameters getCameraParam(Context context, Camera camera, int cameraId) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = Config.getConfig(context).getFitPreviewSize(params.getSupportedPreviewSizes());
		params.setPreviewSize(size.width, size.height);
		params.setPictureFormat(ImageFormat.JPEG);
		return params;
	}
}
