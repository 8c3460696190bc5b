package com.iflytek.ilaw.activity;

import static com.iflytek.ilaw.utils.Config.OPERATION.LOGIN;
import static com.iflytek.ilaw.utils.Config.OPERATION.PK_FRIEND;
import static com.iflytek.ilaw.utils.Config.OPERATION.PK_STAR;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.entity.ChallengeRecord;
import com.iflytek.ilaw.entity.FaceResult;
import com.iflytek.ilaw.entity.Opponent;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.model.ResponseUserInfo;
import com.iflytek.ilaw.model.UserInfoModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.BaseClient.RequestHandler;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.ui.HintPopupWindow;
import com.iflytek.ilaw.ui.RecordView;
import com.iflytek.ilaw.utils.CameraUtil;
import com.iflytek.ilaw.utils.Config;
import com.iflytek.ilaw.utils.Config.OPERATION;
import com.iflytek.ilaw.utils.DensityUtl;
import com.iflytek.ilaw.utils.FontsUtl;
import com.iflytek.util.IflyRecorder;
import com.iflytek.util.IflyRecorderListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a combined voice-and-face check: holding the record button streams microphone audio to the
 * speaker verifier; releasing it, or dragging off it, stops recording and takes a photo for face
 * verification. The two results meet in mVerifyResult and are fused into one score by mHandler. In
 * LOGIN mode, a passing score logs the user in through the server; in challenge mode it only marks
 * the record.
 */
public class MixedSurfaceView extends Activity implements SurfaceHolder.Callback, OnClickListener, IflyRecorderListener {

	private static final String TAG = MixedSurfaceView.class.getSimpleName();
	/**
	 * Folder that receives a .pcm copy of each verification attempt when Config.saveAudio is set;
	 * createAudioDirectory makes it during onCreate.
	 */
	private static final String ISV_AUDIO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/msc/MixedVerification/audio/";
	private ImageButton mFlashSwitchButton;
	private ImageButton mChangeCameraButton;

	private SurfaceView mSurfaceView;
	/**
	 * -1 means no camera has been chosen; surfaceCreated sets it to the front or back facing id,
	 * and onClick swaps between the two.
	 */
	private int mCameraID = -1;// 摄像头索引
	private Camera mCamera;
	private Size mPreviewSize;
	private boolean mIsPreviewing = false;
	/**
	 * Guards against a second takePicture call before onPictureTaken has fired. takePicture clears
	 * it; the picture callback and onResume set it again.
	 */
	private boolean mCanTakePic = true;
	private boolean isFull;
	private boolean isPause = false;
	private final int DELAY_TIME = 300;
	/**
	 * Time of the last press accepted by isFrequestlyClick; rejected presses leave it unchanged.
	 */
	private long mLastValidShutterClickTime = 0;

	private SpeakerVerifier mSpeakerVerifier;
	private FaceRequest mFaceRequest;

	private TextView mHintTextView;
	private TextView mPwdTextView;
	private LinearLayout mNumPwdHintLayout;
	private TextView mTitleText;
	private LinearLayout mTitleLayout;
	private TextView mHostName;
	private TextView mOppoName;

	private RecordView mVolView;
	private ImageButton mRecordButton; // 开始录音按钮
	/**
	 * True from startVocalVerify until the fused result is handled, the progress dialog is
	 * cancelled, or onPause runs. While it is set, new presses only show a "verifying" hint.
	 */
	private boolean mVerifyStarted = false; // 证实是否正在进行
	/**
	 * Set by onPause when a verification was cut off, so the next onResume can tell the user why.
	 */
	private boolean mOperationInterruptedByOtherApp = false;
	private HintPopupWindow mPopupHint; // 提示信息显示

	private Toast mToast;
	private ProgressDialog proDialog;

	/**
	 * Collects partial results from both verifiers under the keys VocalPassed, VocalScore,
	 * FacePassed, FaceScore and faceno. It is cleared at the start of each voice attempt.
	 */
	private Map<String, String> mVerifyResult = new HashMap<String, String>();

	// 声纹密码
	private String mVerifyNumPwd;

	private OPERATION mOperation;

	private final int SAMPLE_RATE = 16000;

	// 人脸被挑战人
	private String mOppoNameText;

	private static final String PWD_TYPE_FREE = "2";
	private static final String PWD_TYPE_NUM = "3";

	// 默认2000ms的后端点，
	private static final String VAD_EOS = "2000";

	private static final int MSG_FACE_START = 1;
	private static final int MSG_FACE_RESULT = 2;
	private static final int MSG_VOCAL_RESULT = 3;
	private static final int MSG_TAKE_PICTURE = 4;
	private static final int MSG_LOGIN_SUCCESS = 5;
	private static final int MSG_SUPERUSER_DO = 6;
	/**
	 * Gates OnReceiveBytes, so recorder buffers reach the verifier only between a press and
	 * stopRecording.
	 */
	private boolean mWriteAudio = false;

	/**
	 * Set when the finger leaves the button during a verification, so the later ACTION_UP does not
	 * stop recording or schedule a photo a second time.
	 */
	private boolean mMoveOutofBound = false;
	private boolean mErrorOccurBeforeUp = false;
	private boolean mLoginSuccess = false;
	private UserInfoModel mHostUser;
	/**
	 * Window y coordinate 60dp above the record button, computed in onWindowFocusChanged. The hint
	 * popup is shown there, also when a failed login re-shows it.
	 */
	private int mHintOffsetY;
	private String username;
	private String rid;

	/**
	 * Inserts a space after the fourth character, e.g. "12345678" becomes "1234 5678". The input
	 * must have at least four characters or substring throws.
	 */
	private String getStyledPwdHint(String pwdHint) {
		return pwdHint.substring(0, 4) + " " + pwdHint.substring(4, pwdHint.length());
	}

	private void initRecorder() {
		// Samsung devices record from the VOICE_RECOGNITION source and all others from MIC, both
		// at 16 kHz.
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
			IflyRecorder.getInstance().initRecoder(SAMPLE_RATE, 2, 2, MediaRecorder.AudioSource.VOICE_RECOGNITION);
		else
			IflyRecorder.getInstance().initRecoder(SAMPLE_RATE, 2, 2, MediaRecorder.AudioSource.MIC);
	}

	private void createAudioDirectory() {
		File file = new File(ISV_AUDIO_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must not be null and must hold "operation_type", since mOperation drives
		// titles, verifier parameters and the final decision.
		mOperation = (OPERATION) getIntent().getExtras().get("operation_type");
		mOppoNameText = getIntent().getStringExtra("OppoName");
		username=getIntent().getStringExtra("username");
		// 设置布局
		setContentView(R.layout.activity_login_surface_view);
		// 使用 SpeakerVerifier 进行声纹验证前,需要先创建 SpeakerVerfier 实例
		mSpeakerVerifier = SpeakerVerifier.createVerifier(this, null);
		mFaceRequest = new FaceRequest(this);
		initRecorder();
		initUI();
		createAudioDirectory();
		// Runs after initUI, because it writes to the title views that initUI looks up.
		setTitleAccordingOperation();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The volume view is attached only once, the first time focus changes. It is centred on
		// the record button's hit rectangle and inserted at index 0 of the frame, below the
		// frame's other children.
		if (mVolView.getParent() == null) {
			Rect rect = new Rect();
			mRecordButton.getHitRect(rect);
			mVolView.setCenterXY(rect.centerX(), rect.centerY());
			LayoutParams para;
			para = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			FrameLayout layout = (FrameLayout) findViewById(R.id.fllyt_vol);
			layout.addView(mVolView, 0, para);
		}

		// Re-shows the press hint each time focus returns until a login succeeds. The toast is
		// pinned 30dp below the popup so the two stay close to the button.
		if (hasFocus && !mLoginSuccess) {
			int[] loc = new int[2];
			mRecordButton.getLocationInWindow(loc);
			mHintOffsetY = loc[1] - DensityUtl.dip2px(this, 60);
			mPopupHint.showAtLocation(mRecordButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mHintOffsetY);
			mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mHintOffsetY + DensityUtl.dip2px(this, 30));
		}

	}

	private void setTitleAccordingOperation() {
		if (LOGIN == mOperation) {
			mTitleLayout.setVisibility(View.INVISIBLE);
			mTitleText.setVisibility(View.VISIBLE);
		} else if (PK_FRIEND == mOperation || PK_STAR == mOperation) {
			mTitleText.setVisibility(View.INVISIBLE);
			mTitleLayout.setVisibility(View.VISIBLE);
			// mHostUser is filled only by getuserinfo; until then the host name shows as
			// "Anonymous".
			if(mHostUser != null && mHostUser.isLogined())
				mHostName.setText(mHostUser.getUsername());
			else 
				mHostName.setText("Anonymous");
			mOppoName.setText(mOppoNameText);
		}
	}

	private boolean isFrequestlyClick() {
		long clickTime = System.currentTimeMillis();
		// The accepted gap is DELAY_TIME - 100 = 200 ms. Example: a press at t=1000 is accepted,
		// one at t=1150 is rejected, and one at t=1250 is accepted, because it is measured from
		// 1000, the last accepted time.
		if (clickTime - mLastValidShutterClickTime < (DELAY_TIME - 100)) {
			return true;
		} else {
			mLastValidShutterClickTime = clickTime;
			return false;
		}
	}

	private void stopRecording() {
		// Cleared first so that no late recorder buffer is written after the verifier has been
		// told to stop listening.
		mWriteAudio = false;
		IflyRecorder.getInstance().stopRecorder();
		mSpeakerVerifier.stopListening();
		setStopViewStatus();
	}

	private void setStopViewStatus() {
		if (mVolView != null) {
			mVolView.stopRecord();
			mVolView.clearAnimation();
		}
	}

	private void initUI() {
		mSurfaceView = (SurfaceView) findViewById(R.id.face_surfaceview);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置类型
		mSurfaceView.getHolder().setKeepScreenOn(true);
		mSurfaceView.getHolder().addCallback(this);// 回调接口

		mNumPwdHintLayout = (LinearLayout) findViewById(R.id.llyt_num_pwd_hint);

		mHintTextView = (TextView) findViewById(R.id.txt_hint);

		mPwdTextView = (TextView) findViewById(R.id.txt_num);

		mFlashSwitchButton = (ImageButton) findViewById(R.id.btn_flash_switch);
		mChangeCameraButton = (ImageButton) findViewById(R.id.btn_change_camera);

		mTitleText = (TextView) findViewById(R.id.txt_title);
		mTitleLayout = (LinearLayout) findViewById(R.id.llyt_title);
		mHostName = (TextView) findViewById(R.id.txt_name_host);
		mOppoName = (TextView) findViewById(R.id.txt_name_oppo);

		// 语音按钮
		mRecordButton = (ImageButton) findViewById(R.id.btn_record);
		proDialog = new ProgressDialog(this);
		proDialog.setCancelable(true);
		proDialog.setCanceledOnTouchOutside(false);

		proDialog.setTitle("请稍后");
		// Cancelling the dialog abandons both pending requests and clears mVerifyStarted, so the
		// user can press again without waiting for a result.
		proDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mSpeakerVerifier.cancel(false);
				mFaceRequest.cancel();
				mVerifyStarted = false;
				mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
			}
		});

		mChangeCameraButton.setOnClickListener(this);
		mFlashSwitchButton.setOnClickListener(this);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// Star challenges hide the digit-password hint because no digit password is sent for
		// non-login operations (see startVocalVerify).
		if (PK_STAR == mOperation) {
			mNumPwdHintLayout.setVisibility(View.INVISIBLE);
		}

		mRecordButton.setOnTouchListener(mRecordButtonOnTouchListener);

		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setTypeface(FontsUtl.font_yuehei);
		mHostName.setTypeface(FontsUtl.font_yuehei);
		mOppoName.setTypeface(FontsUtl.font_yuehei);
		mPopupHint = new HintPopupWindow(this);
		mPopupHint.setHint(getString(R.string.vocal_register_press_hint));

		mVolView = new RecordView(this);
	}

	/**
	 * 0. 准备开始验证；防止多次验证状态 1. 不在进行验证，且没有画面，检查硬件 2. 没有在进行验证，开始录音 3.
	 * 提示语改为录音中；防止验证过程中移动手指导致验证终止
	 */
	private OnTouchListener mRecordButtonOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mVerifyStarted) {
					if (!isFrequestlyClick()) {
						// 判断相机是否可用
						if (mCamera != null && !mIsPreviewing) {
							boolean isCameraOpen = checkCameraDevice(getApplicationContext());
							if (isCameraOpen) {
								try {
									mCamera.startPreview();
									mIsPreviewing = true;
								} catch (Exception e) {
									// 相机不可用的时候，跳转到正常登陆页面，并给出提示
									e.printStackTrace();
									// If preview cannot restart, falls back to the password login
									// screen with the user name filled in, and replaces the app's
									// user info with a fresh model flagged isFaceLogin.
									Intent intent = new Intent(MixedSurfaceView.this, LoginActivity.class);
									Toast.makeText(getApplicationContext(), "相机无法使用", Toast.LENGTH_SHORT).show();
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("showPwd", "true");
									intent.putExtra("mUserName", username);
									startActivity(intent);
									App.getInstance().UserInfo = new UserInfoModel();
									App.getInstance().UserInfo.isFaceLogin = true;
									finish();

								}
							} else {
								proDialog.setMessage("您的相机不可用");
								proDialog.show();
							}
						}
						// 判断录音机是否可用
						if (!mVerifyStarted){
							mWriteAudio = true;
							try {
								IflyRecorder.getInstance().startRecoder(MixedSurfaceView
										.this);
								startVocalVerify();
							} catch (Exception e) {
								// 录音机不可用的时候，跳转到LoginActivity并给出提示
								e.printStackTrace();
								// Same fallback as the camera failure, used when the recorder or
								// verifier cannot start.
								Intent intent = new Intent(MixedSurfaceView.this, LoginActivity.class);
								Toast.makeText(getApplicationContext(), "录音机无法使用", Toast.LENGTH_SHORT).show();
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("showPwd", "true");
								intent.putExtra("mUserName", username);
								startActivity(intent);
								App.getInstance().UserInfo = new UserInfoModel();
								App.getInstance().UserInfo.isFaceLogin = true;
								finish();
							}
						}
						
						mPopupHint.setHint(getString(R.string.vocal_register_listening_hint));

						mMoveOutofBound = false;
						mErrorOccurBeforeUp = false;

						mVolView.startRecording();
					}
				}else{
					showTip(getString(R.string.login_hint_verifying));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mVerifyStarted) {
					int x = (int) event.getX();
					int y = (int) event.getY();

					Rect rect = new Rect();
					v.getLocalVisibleRect(rect);
					// Acts only on the first move outside the button's visible area: it stops
					// recording and, after DELAY_TIME (300 ms), takes the photo that starts face
					// verification.
					if (!rect.contains(x, y) && !mMoveOutofBound) {
						mMoveOutofBound = true;

						stopRecording();
						if (!mErrorOccurBeforeUp) {
							if (mPopupHint.isShowing()) {
								mPopupHint.dismiss();
							}
							mHandler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, DELAY_TIME);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release with no verification running only restores the press hint. A release
				// after the finger already slid off does nothing, because the move handler already
				// stopped recording and scheduled the photo.
				if (!mVerifyStarted)
					mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
				else {
					if (!mMoveOutofBound) {
						stopRecording();
						if (!mErrorOccurBeforeUp) {
							if (mPopupHint.isShowing()) {
								mPopupHint.dismiss();
							}
							mHandler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, DELAY_TIME);
						}
					}
				}
				break;
			default:
				break;
			}
			// Returning false leaves the button's own touch handling in place.
			return false;
		}
	};

	/**
	 * 声纹验证：设置参数并开始验证
	 */
	private void startVocalVerify() {
		Log.e(TAG, "startVocalVerify");
		// Set before the verifier starts, so a second ACTION_DOWN cannot start another attempt.
		// Clearing the map drops both halves of any earlier result.
		mVerifyStarted = true;
		mVerifyResult.clear();
		// 设置参数
		mSpeakerVerifier.setParameter("params", null);
		// 根据不同的操作类型来设置不同的验证参数并进行验证
		if (LOGIN == mOperation) {
			mSpeakerVerifier.setParameter("auth_id", username);
			mSpeakerVerifier.setParameter("pwdt", PWD_TYPE_NUM);
			mSpeakerVerifier.setParameter("ptxt", mVerifyNumPwd);
		} else {
			mSpeakerVerifier.setParameter("auth_id", mOppoNameText);
			mSpeakerVerifier.setParameter("rusr", username);
		}

		String filePath;
		if (Config.saveAudio) {
			// File name is the operation name, an underscore and the current millisecond time,
			// e.g. LOGIN_1700000000000.pcm.
			filePath = ISV_AUDIO_PATH + mOperation.toString() + "_" + System.currentTimeMillis() + ".pcm";
			mSpeakerVerifier.setParameter("isv_audio_path", filePath);
		}

		// End-of-speech silence of 2000 ms.
		mSpeakerVerifier.setParameter("vad_eos", VAD_EOS);

		mSpeakerVerifier.setParameter("sst", "verify");
		mSpeakerVerifier.setParameter("audio_source", "-1");
		mSpeakerVerifier.setParameter("filter_audio_time", Config.filterAudioTime);
		// 开始验证
		mSpeakerVerifier.startListening(mVerifierListener);
	}

	/**
	 * 声纹验证监听
	 */
	private VerifierListener mVerifierListener = new VerifierListener() {
		@Override
		public void onVolumeChanged(int volume) {
			mVolView.setVolume(volume);
		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onResult(VerifierResult result) {
			Log.e(TAG, "result vocal:" + result.source);
			String vocalPassed = null;
			// The two listed errors count as a failed voice check with score -10. Any other code
			// is treated as passed, and the raw score is kept for fusion.
			switch (result.err) {
			// 引擎错误
			case 11600:
				vocalPassed = "False";
				showTip(getString(R.string.login_hint_engine_error));
				mVerifyResult.put("VocalScore", "-10");
				break;
			// 朗读内容与密码不一致
			case 11607:
				vocalPassed = "False";
				mVerifyResult.put("VocalScore", "-10");
				showTip(getString(R.string.login_hint_read_different));
				break;
			default:
				vocalPassed = "True";
				mVerifyResult.put("VocalScore", "" + result.score_raw);
				break;
			}

			mVerifyResult.put("VocalPassed", vocalPassed);
			// Handled on the main thread. Fusion waits until FacePassed has also arrived.
			mHandler.sendEmptyMessage(MSG_VOCAL_RESULT);
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onError(SpeechError error) {
			mVolView.stopRecord();
			// On an error the voice half is marked failed without a score, so fusion uses the
			// default vocal score of -10 once the face result is in.
			if (null != error) {
				String errorString = null;
				switch (error.getErrorCode()) {
				// 模型不存在
				case 10116:
					if (LOGIN == mOperation) {
						errorString = "声纹模型不存在，请先注册";
					} else {
						errorString = "声纹模型不存在，请输入正确的用户名";
					}
					break;
				default:
					errorString = "声纹验证出错：" + error.getPlainDescription(true);
					break;
				}
				showTip(errorString);
				mVerifyResult.put("VocalPassed", "False");
				mHandler.sendEmptyMessage(MSG_VOCAL_RESULT);
			}
		}
	};

	/**
	 * 向服务器发送人脸验证请求的监听器
	 */
	private RequestListener mRequestListener = new RequestListener() {
		@Override
		public void onEvent(int eventType, Bundle params) {

		}

		@Override
		public void onCompleted(SpeechError error) {
			if (null != error) {
				String errorString = null;

				// 模型不存在
				if (error.getErrorCode() == 10116) {
					if (LOGIN == mOperation) {
						errorString = "人脸模型不存在，请先注册";
					} else {
						errorString = "人脸模型不存在，请输入正确的用户名";
					}
				} else
					errorString = "人脸验证出错：" + error.getErrorCode();
				showTip(errorString);
				// A face request error records a failed face half with no score, which leaves
				// faceScore at its default of -150 during fusion.
				mVerifyResult.put("FacePassed", "false");
				mHandler.sendEmptyMessage(MSG_FACE_RESULT);
			}
		}

		/**
		 * 获取到服务器返回的人脸验证结果数据后在此做解析和展示
		 */
		@Override
		public void onBufferReceived(byte[] buffer) {
			try {
				String faceResultString = new String(buffer, "utf-8");

				String facePassed = "False";
				Log.e(TAG, "result face:" + faceResultString);

				FaceResult faceResult = new FaceResult(faceResultString);

				// FacePassed becomes "True" only when the response's sst is "verify"; the toasts
				// below only report the outcome. Pass or fail of the whole check is decided later
				// from the fused scores.
				if ("verify".equals(faceResult.sst)) {
					facePassed = "True";
					if (faceResult.ret != 0) {
						showTip("人脸验证失败");
					} else {
						if ("success".equals(faceResult.rst)) {
							if (faceResult.verf) {
								showTip("人脸通过验证");
								// The group id of a verified face is kept under "faceno" and sent
								// to the server as extno on a successful login.
								mVerifyResult.put("faceno", faceResult.gid);
							} else
								showTip("人脸验证不通过");
						} else
							showTip("人脸验证失败");
					}
				}
				mVerifyResult.put("FacePassed", facePassed);

				// A score of exactly 0 is not stored, so fusion treats it like a missing score,
				// i.e. -150.
				if (faceResult.score != 0) {
					mVerifyResult.put("FaceScore", "" + faceResult.score);
				}
				mHandler.sendEmptyMessage(MSG_FACE_RESULT);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");

		// 生成验证使用的随机数字密码
		mVerifyNumPwd = mSpeakerVerifier.generatePassword(8);
		mPwdTextView.setText(getStyledPwdHint(mVerifyNumPwd));
		isPause = false;
		// 相机初始化准备
		mSurfaceView = (SurfaceView) findViewById(R.id.face_surfaceview);
		mSurfaceView.getHolder().setKeepScreenOn(true);// 屏幕常亮
		// Adds this activity as a surface callback again on every resume; surfaceCreated reopens
		// the camera if the surface was destroyed while paused.
		mSurfaceView.getHolder().addCallback(this);
		mHintTextView.setText(R.string.login_operation_hint);
		mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
		mCanTakePic = true;
		if (mCamera != null) {
			mCamera.startPreview();
			mIsPreviewing = true;
		}
		// Shows the interruption hint once, then clears the flag.
		if (mOperationInterruptedByOtherApp) {
			showTip(getString(R.string.login_hint_interrupted));
			mOperationInterruptedByOtherApp = false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_flash_switch:
			// Torch toggling applies only to a camera that is not front-facing on a device that
			// reports a flash. The mode flips between TORCH and OFF, and the icon and toast follow
			// the new mode.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mCameraID != Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// 获取摄像头参数
				Camera.Parameters param = mCamera.getParameters();
				// 获取摄像头当前闪光灯状态
				String flasemode = param.getFlashMode();
				if (!TextUtils.isEmpty(flasemode)) {
					if (flasemode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {// 闪光灯处于开启状态
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mFlashSwitchButton.setImageResource(R.drawable.flash_close);
						showTip(getString(R.string.hint_flash_closed));
					} else {// 闪光灯处于关闭状态
						param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						mFlashSwitchButton.setImageResource(R.drawable.flash_open);
						showTip(getString(R.string.hint_flash_opened));
					}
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
			// 获取摄像头数量
			int cameracount = Camera.getNumberOfCameras();
			// Switching needs at least two cameras. The current camera is released first, because
			// it must be freed before Camera.open can open another one.
			if (cameracount > 1) {
				if (mCamera != null) {
					mCamera.stopPreview();// 停止预览
					mCamera.release();// 释放
					if (mCameraID == Camera.CameraInfo.CAMERA_FACING_BACK) {// 0是后置，1是前置
						// If the other-facing camera is not found, mCameraID stays the same and
						// the same camera is reopened.
						if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT))
							mCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_BACK))
							mCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
					} else {
						showTip(getString(R.string.hint_change_not_support));
						break;
					}
					try {
						mCamera = Camera.open(mCameraID);
						mCamera.setPreviewDisplay(mSurfaceView.getHolder());
						mCamera.setDisplayOrientation(CameraUtil.getPreviewDegree(this));
						mCamera.setParameters(CameraUtil.getInstance().getCameraParam(this, mCamera, mCameraID));
						mCamera.startPreview();// 开始预览
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				showTip(getString(R.string.hint_change_not_support));
			}
			break;
		default:
			break;
		}
	}

	// 拍照，拍照结果在mPictureCallback中处理
	private void takePicture() {
		try {
			if (mCamera != null) {
				// The flag blocks another capture until mPictureCallback runs. Without it, a
				// delayed MSG_TAKE_PICTURE arriving mid-capture would call takePicture again.
				if (mCanTakePic) {
					Log.e(TAG, "takePicture");
					mCamera.takePicture(mShutterCallback, null, mPictureCallback);
					mCanTakePic = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 创建
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Prefers the front camera and falls back to the back camera. If neither is found,
			// mCameraID stays -1 and no camera is opened.
			if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_FRONT))
				mCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
			if (mCameraID < 0) {
				if (CameraUtil.findCameraShot(Camera.CameraInfo.CAMERA_FACING_BACK))
					mCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			if (mCameraID >= 0) {
				mCamera = Camera.open(mCameraID);
				mCamera.setPreviewDisplay(holder);
				mCamera.setDisplayOrientation(CameraUtil.getPreviewDegree(this));
				mCamera.setParameters(CameraUtil.getInstance().getCameraParam(this, mCamera, mCameraID));
				// The preview size actually applied by the camera decides the on-screen surface
				// size in setSurfaceViewSize.
				mPreviewSize = mCamera.getParameters().getPreviewSize();
				setSurfaceViewSize();
				mCamera.startPreview();
				mIsPreviewing = true;
				Log.d(TAG, "camera create");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSurfaceViewSize() {
		Point fitSurfaceSize = Config.getConfig(this).getFitSurfaceSize(mPreviewSize);
		// Passes the fitted point's y as the width and its x as the height, swapping the axes of
		// the size returned by getFitSurfaceSize.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fitSurfaceSize.y, fitSurfaceSize.x);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mSurfaceView.setLayoutParams(params);
	}

	// 改变
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Parameters are applied again on each surface change. Any exception is only logged,
			// including the case where no camera was opened.
			mCamera.setParameters(CameraUtil.getInstance().getCameraParam(this, mCamera, mCameraID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "camera preview");
	}

	// 销毁
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Released here rather than in onPause, and set to null so the touch handler and
			// takePicture skip the camera until surfaceCreated opens it again.
			mCamera.release();
			mCamera = null;
			Log.v(TAG, "camera is destoryed");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		isPause = true;

		// Dropping queued messages keeps a delayed photo or a late result from acting after the
		// screen is hidden.
		mHandler.removeMessages(MSG_FACE_RESULT);
		mHandler.removeMessages(MSG_FACE_START);
		mHandler.removeMessages(MSG_TAKE_PICTURE);
		mHandler.removeMessages(MSG_VOCAL_RESULT);
		if (mVerifyStarted)
			mOperationInterruptedByOtherApp = true;

		// Cleared after noting the interruption, so a press after resuming starts a new attempt.
		mVerifyStarted = false;

		if (null != mSpeakerVerifier) {
			mSpeakerVerifier.cancel(false);
		}

		if (null != mFaceRequest) {
			mFaceRequest.cancel();
		}

		if (null != mToast) {
			mToast.cancel();
		}

		if (null != mPopupHint) {
			mPopupHint.dismiss();
		}

		if (null != proDialog) {
			proDialog.cancel();
		}

		setStopViewStatus();
		try {
			// A recorder failure here sends the user to password login, the same way a failure
			// during a press does.
			IflyRecorder.getInstance().stopRecorder();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "录音机无法使用", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("showPwd", "true");
			intent.putExtra("mUserName", username);
			startActivity(intent);
			UserInfoModel uim=new UserInfoModel();
			uim.isFaceLogin=true;
			App.getInstance().UserInfo = uim;
			finish();
		}
		super.onPause();
	}

	/**
	 * 显示提示
	 */
	private void showTip(String str) {
		mToast.setText(str);
		mToast.show();
	}

	/**
	 * 按下快门的回调函数
	 */
	private ShutterCallback mShutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/**
	 * 拍照结束后的回调函数
	 */
	private PictureCallback mPictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.e(TAG, "onPictureTaken");
			// A photo that arrives after onPause is thrown away. Otherwise it is cached in Config,
			// where startFaceVerify reads it back through getImageData.
			if (!isPause) {
				Config.getConfig(MixedSurfaceView.this).setCacheByte(data, mCameraID, MixedSurfaceView.this);
				mHandler.sendEmptyMessage(MSG_FACE_START);
			}
			// Preview stops once a picture is taken, so the next press restarts it in the touch
			// handler.
			mIsPreviewing = false;
			mCanTakePic = true;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TAKE_PICTURE:
				takePicture();
				break;
			case MSG_VOCAL_RESULT:
			case MSG_FACE_RESULT:
			case MSG_SUPERUSER_DO:
				// Runs only when both halves have arrived, so whichever result comes second
				// triggers the decision. Boolean.parseBoolean ignores case, so "True" and "false"
				// both parse correctly.
				if (mVerifyResult.containsKey("VocalPassed") && mVerifyResult.containsKey("FacePassed")) {
					boolean vocalPassed = Boolean.parseBoolean(mVerifyResult.get("VocalPassed"));
					boolean facePassed = Boolean.parseBoolean(mVerifyResult.get("FacePassed"));
					double vocalScore = -10;
					if (mVerifyResult.containsKey("VocalScore")) {
						vocalScore = Double.parseDouble(mVerifyResult.get("VocalScore"));
					}

					double faceScore = -150;
					if (mVerifyResult.containsKey("FaceScore")) {
						faceScore = Double.parseDouble(mVerifyResult.get("FaceScore"));
					}

					Log.e(TAG, "vocalScore:" + vocalScore + " faceScore:" + faceScore);

					// Each score is shifted and scaled, the two are averaged, and logistic curves
					// turn them into similarities. Example: faceScore 10 and vocalScore 1.8 give
					// faceTemp about 2.075 and vocalTemp about 2.149. finalScore is about 2.112,
					// faceSimi about 0.893 and vocalSimi about 0.633, which passes.
					double faceTemp = (faceScore + 95.10302882) / 50.66420061;
					double vocalTemp = (vocalScore + 0.137156582) / 0.90126433;
					double finalScore = (faceTemp + vocalTemp) / 2;
					double Similarity = 1. / (1 + Math.exp(4.074 - 2.986 * finalScore));

					double faceSimi = 1. / (1 + Math.exp(4.074 - 2.986 * faceTemp));
					double vocalSimi = 1. / (1 + Math.exp(1.4806 - 0.943 * vocalTemp));
					Log.e(TAG, "faceTemp:" + faceTemp + " vocalTemp:" + vocalTemp);
					Log.e(TAG, "faceSimi:" + faceSimi + " vocalSimi:" + vocalSimi);
					Log.e(TAG, "FinalScore:" + finalScore + " Similarity:" + Similarity);

					Log.e(TAG, "vocalPassed:" + vocalPassed + " facePassed:" + facePassed);

					mVerifyStarted = false;
					// A null opponent name becomes an empty string, as in login mode where no
					// "OppoName" extra may be passed.
					Opponent oppo = new Opponent(mOppoNameText == null ? "" : mOppoNameText, null);

					ChallengeRecord record = new ChallengeRecord(oppo, false, vocalSimi, faceSimi, Similarity);
					if (LOGIN == mOperation) {
						// Login needs all three: finalScore at least 2.1 and both single
						// similarities above 0.37. With the defaults, -150 and -10, faceTemp is
						// about -1.08 and vocalTemp about -10.94, so a missing half always fails.
						if (!(finalScore >= 2.1 && faceSimi > 0.37 && vocalSimi > 0.37)) {
							showTip(getString(R.string.login_failure_hint));
							mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
							mPopupHint.showAtLocation(mRecordButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
									mHintOffsetY);

						} else {
							mLoginSuccess = true;
							record.setSuccess(true);
							showTip(getString(R.string.login_success_hint));
							mPopupHint.dismiss();
							// The server login uses the face group id stored under faceno. When
							// the fused check passes, that value should be present.
							getDataFromNet(username,mVerifyResult.get("faceno"));

						}
					} else {
						if (finalScore >= 2.1 && faceSimi > 0.37 && vocalSimi > 0.37) {
							record.setSuccess(true);
						}
					}

					if (null != proDialog) {
						proDialog.dismiss();
					}
				}

				break;
			case MSG_FACE_START:
				startFaceVerify();
				break;

			case MSG_LOGIN_SUCCESS:
				// 登录成功进入个人界面 
				Intent intent = new Intent(MixedSurfaceView.this, MainActivity.class);
				// NEW_TASK with CLEAR_TASK makes the main screen the only activity in its task, so
				// Back cannot return to this verification screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				MixedSurfaceView.this.startActivity(intent);
			default:
				break;
			}
		}
	};

	/**
	 * 进行人脸验证 通过FaceRequest发送验证请求，服务器在做出响应后回调mRequestListener
	 */
	private void startFaceVerify() {
		Log.e(TAG, "startFaceVerify");
		// Reads the photo cached by mPictureCallback. The face request below is sent
		// asynchronously and reports through mRequestListener.
		byte[] imgData = Config.getConfig(this).getImageData();

		mFaceRequest.setParameter("params", null);
		// Default subject. Login sets the same value again; challenges overwrite it with the
		// opponent's name and also pass the current user as rusr.
		mFaceRequest.setParameter("auth_id", username);
		if (LOGIN == mOperation) {
			proDialog.setMessage("登录中...");
			mFaceRequest.setParameter("auth_id", username);
		} else if (PK_FRIEND == mOperation || PK_STAR == mOperation) {
			proDialog.setMessage("挑战中...");
			mFaceRequest.setParameter("auth_id", mOppoNameText);
			mFaceRequest.setParameter("rusr", username);
		}

		proDialog.show();
		mFaceRequest.setParameter("sst", "verify");

		mFaceRequest.sendRequest(imgData, mRequestListener);

	}

	/**
	 * 录音数据回调
	 */
	@Override
	public void OnReceiveBytes(byte[] buff, int length) {
		// Recorder buffers are dropped unless a press is in progress, so audio captured after
		// stopRecording never reaches the verifier.
		if (mWriteAudio) {
			mSpeakerVerifier.writeAudio(buff, 0, length);
		}
	}

	/**
	 * Exchanges the user name and face group id for a session. On success, the session id and user
	 * are stored in App before enterNext opens the main screen.
	 */
	protected void getDataFromNet(String username, String faceno) {
		SimpleRequest request = new SimpleRequest("server/user/extLogin", BaseClient.Method.GET);
		request.putParam("username", username);
		request.putParam("extno", faceno);
		request.request(new RequestHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(String response) {
				Gson gson = new Gson();
				Login result = gson.fromJson(response, new TypeToken<Login>() {
				}.getType());
				
				// The school name, class name and test count come back beside the user object;
				// they are copied onto the nested user model so App's user info carries them.
				result.data.user.user.schoolName=result.data.schoolName;
				result.data.user.user.className=result.data.className;
				result.data.user.user.testCount=result.data.testCount;
				
				
				App.getInstance().SessionId = result.data.sessionId;
				App.getInstance().UserInfo=result.data.user;		
			
				enterNext();
			
			}

			@Override
			public void onFailed(int errorId, String errorMessage) {
				// A failed server login only shows a toast. mLoginSuccess stays true, so the press
				// hint is not re-shown when focus returns.
				Toast.makeText(getApplicationContext(), "登录失败。"+errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the current user by the stored session id and keeps the result both in App and in
	 * mHostUser, which setTitleAccordingOperation reads for the host name.
	 */
	private void getuserinfo(){
		SimpleRequest request = new SimpleRequest(
				"server/user/findUser",
				BaseClient.Method.GET);
		request.putParam("sessionId", App.getInstance().SessionId);
		request.request(new RequestHandler() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(String response) {
				
				Gson gson = new Gson();
				ResponseUserInfo result = gson.fromJson(
						response, new TypeToken<ResponseUserInfo>() {
						}.getType());

				App.getInstance().UserInfo=result.data;
				mHostUser = App.getInstance().UserInfo;
			
			}
			
			@Override
			public void onFailed(int errorId, String errorMessage) {
				
			}
		});	
	}
	
	public void enterNext() {
		Intent intent = new Intent(MixedSurfaceView.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
	}

	
	// 判断是否有相机
	public boolean checkCameraDevice(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

}
