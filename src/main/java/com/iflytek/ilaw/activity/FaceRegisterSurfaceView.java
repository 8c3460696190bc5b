/*
 * An activity that shows a live camera preview on a SurfaceView, lets the user toggle the torch
 * and swap between front and back cameras, and takes one photo that is handed to
 * FaceRegisterActivity. The camera is opened and configured in surfaceCreated, preferring the
 * front camera, and released in surfaceDestroyed; onResume restarts the preview only if a camera
 * is still held. mCanTakePic gates the shutter: it is cleared when a capture starts and set again
 * by the picture callback and by onResume. The JPEG bytes and the camera id are stored through
 * Config.setCacheByte before the next screen is started.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.utils.CameraUtil;
import com.iflytek.ilaw.utils.Config;
import com.iflytek.ilaw.utils.FontsUtl;

/**
 * 使用surfaceView拍照
 */
public class FaceRegisterSurfaceView extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = FaceRegisterSurfaceView.class.getSimpleName();

    private SurfaceView mSurfaceView;//显示预览

    private TextView mHintTextView;
    private ImageButton mFlashSwitchButton;
    private ImageButton mChangeCameraButton;
    private ImageButton mShutterButton;

    private Camera mCamera;
    /**
     * -1 means no camera has been chosen, and surfaceCreated opens a camera only when this is 0 or
     * more. The same value is compared with the CameraInfo facing constants and also passed to
     * Camera.open as the camera id.
     */
    private int mCameraID = -1;
    /**
     * Read from the applied parameters in surfaceCreated and used only by setSurfaceViewSize to
     * fit the view.
     */
    private Camera.Size mPreviewSize; //预览宽高

    /**
     * Stops a second takePicture call while a capture is still in progress.
     */
    private boolean mCanTakePic = true;

    /**
     * One toast is reused so that a new tip replaces the old text instead of queuing another
     * toast; onPause cancels it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_surface_view);
        initUI();
    }

    private void initUI() {
        mSurfaceView = (SurfaceView) findViewById(R.id.face_surfaceview);
        // Push-buffer surfaces are needed for camera preview on older platform versions; newer
        // versions ignore this setting.
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.getHolder().setKeepScreenOn(true);// 屏幕常亮
        // Registering the callback is what makes surfaceCreated open the camera once the surface
        // exists.
        mSurfaceView.getHolder().addCallback(this);       //回调接口

        mHintTextView = (TextView) findViewById(R.id.txt_hint);
        mFlashSwitchButton = (ImageButton) findViewById(R.id.btn_flash_switch);
        mChangeCameraButton = (ImageButton) findViewById(R.id.btn_change_camera);
        mShutterButton = (ImageButton) findViewById(R.id.btn_shutter);

        mHintTextView.setText(R.string.face_register_operation_hint);
        mChangeCameraButton.setOnClickListener(this);
        mFlashSwitchButton.setOnClickListener(this);
        mShutterButton.setOnClickListener(this);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setTypeface(FontsUtl.font_yuehei);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the shutter when the user comes back from the registration screen.
        mCanTakePic = true;
        // The camera is null if surfaceDestroyed already released it; in that case surfaceCreated
        // reopens it and starts the preview.
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    /**
     * 设置点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_flash_switch:
                //判断是否存在闪光灯
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mCameraID != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Camera.Parameters param = mCamera.getParameters();                 //获取参数
                    String flasemode = param.getFlashMode();
                    // An empty or null flash mode means the camera reports no flash modes, so
                    // nothing changes and no tip is shown.
                    if (!TextUtils.isEmpty(flasemode)) {
                        // Only torch counts as on; any other mode, such as auto, is treated as off
                        // and switched to torch.
                        if (flasemode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {           //判断状态
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);             //关闭指示灯
                            mFlashSwitchButton.setImageResource(R.drawable.flash_close);
                            showTip(getString(R.string.hint_flash_closed));
                        } else {
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);         //打开指示灯
                            mFlashSwitchButton.setImageResource(R.drawable.flash_open);
                            showTip(getString(R.string.hint_flash_opened));
                        }
                        // setParameters can throw if the mode is rejected, but the icon and the
                        // tip have already been updated.
                        try {
                            mCamera.setParameters(param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    showTip(getString(R.string.hint_flash_not_support));
                }

                break;

            case R.id.btn_change_camera:
                int cameracount = Camera.getNumberOfCameras();
                // Switching needs at least two cameras.
                if (cameracount > 1) {
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();

                        // Back goes to front and front goes to back, each only if
                        // CameraUtil.findCameraShot finds the target facing; otherwise mCameraID
                        // is unchanged and the same camera is reopened.
                        if (mCameraID == Camera.CameraInfo.CAMERA_FACING_BACK){
                            if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT))//如果支持前置摄像头
                                mCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;            //前置摄像头
                        }
                        else if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_BACK))       //如果支持后置摄像头
                                mCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;             //后置摄像头
                        }else{
                            showTip(getString(R.string.hint_change_not_support));
                        break;
                        }

                        try {
                            // The reopened camera gets the same setup steps as in surfaceCreated,
                            // except that the preview size is not recorded again and the view is
                            // not resized.
                            mCamera = Camera.open(mCameraID);
                            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                            mCamera.setDisplayOrientation(CameraUtil.getPreviewDegree(this));
                            mCamera.setParameters(CameraUtil.getInstance().getCameraParam(this, mCamera, mCameraID));
                            mCamera.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }



                    }
                } else {
                    showTip(getString(R.string.hint_change_not_support));
                }
                break;

            case R.id.btn_shutter:
                takePicture();
                break;

            default:
                break;
        }
    }


    /**
     * 快门回调
     */
    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            //shutter callback
        }
    };

    /**
     * 拍照回调
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // data is the JPEG produced by the third takePicture callback; it is stored together
            // with the camera id so FaceRegisterActivity can read it.
            Config.getConfig(FaceRegisterSurfaceView.this).setCacheByte(data,mCameraID,FaceRegisterSurfaceView.this);
            Intent intent = new Intent(FaceRegisterSurfaceView.this, FaceRegisterActivity.class);
            startActivity(intent);
            // Re-arms the shutter; the preview stays stopped after a capture until onResume starts
            // it again.
            mCanTakePic = true;

        }
    };

    private void takePicture() {
        try {
            if (mCamera != null && mCanTakePic) {
                // No raw callback is passed, so only the shutter and JPEG callbacks fire.
                mCamera.takePicture(mShutterCallback, null, mPictureCallback);
                // The flag is cleared only after takePicture returns, so if the call throws the
                // user can press the shutter again.
                mCanTakePic = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling keeps a pending tip from showing over the next screen.
        if (mToast != null) {
            mToast.cancel();
        }
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //初始化摄像头
        try {
            // The front camera is preferred; the back camera is tried only when mCameraID is still
            // negative after this check.
            if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT))//如果支持前置摄像头
                mCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT; //设置参数为前置摄像头

            if (mCameraID < 0)
                if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_BACK)) {    //查询是否支持后置摄像头
                    mCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;    //设置参数为后置摄像头
                }

            if (mCameraID >= 0) {
                mCamera = Camera.open(mCameraID);                                //开启制定摄像头
                mCamera.setPreviewDisplay(holder);                    //预览显示surface
                mCamera.setDisplayOrientation(CameraUtil.getPreviewDegree(this,mCameraID));//调整预览方向
                Camera.Parameters params = CameraUtil.getInstance().getCameraParam(this, mCamera, mCameraID);    //获取参数
                mCamera.setParameters(params);
                // Saved before setSurfaceViewSize, which reads it.
                this.mPreviewSize = params.getPreviewSize();
                setSurfaceViewSize();                            //设置surface宽高
                mCamera.startPreview();
                Log.d(TAG, "camera create");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据手机适配surface大小
     */
    private void setSurfaceViewSize() {
        Config config = Config.getConfig(this);
        Point size = config.getFitSurfaceSize(mPreviewSize);
        // The point's y is used as the width and its x as the height, consistent with camera
        // preview sizes being reported in landscape while the view is laid out in portrait.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(size.y, size.x);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSurfaceView.setLayoutParams(layout);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //surface发生变化
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Setting the field to null makes onResume and takePicture skip the camera until
        // surfaceCreated opens a new one.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            Log.v(TAG, "camera is destoryed");
        }
    }

    /**
     * Updates the shared toast so repeated tips reuse one toast.
     */
    private void showTip(String tip) {
        mToast.setText(tip);
        mToast.show();
    }
}
