/*
 * Shows the photo cached in Config and, when the user taps next, sends its bytes to the face
 * service as a registration request for the logged-in user. The reply arrives in mRequestListener:
 * onBufferReceived parses it into a FaceResult and, on success, stores the returned gid as the
 * user's faceNo and saves it to the server through editUserExt. editUserExt opens
 * VocalRegisterActivity with the same rid once the server reports SUCCESS. onCompleted handles
 * service errors and re-sends the request a limited number of times.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.entity.FaceResult;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.model.UserInfoModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.utils.Config;
import com.iflytek.ilaw.utils.FontsUtl;

import java.io.UnsupportedEncodingException;

public class FaceRegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = FaceRegisterActivity.class
			.getSimpleName();

	private Toast mToast;
	private ImageButton mRePhotoButton;
	private ImageButton mNextButton;

	private ImageView mPicShower;
	/**
	 * Taken from App.getInstance().UserInfo in onCreate; supplies the rid and the login name used
	 * as auth_id.
	 */
	private UserInfoModel mHostUser;
	private ProgressDialog proDialog;

	/**
	 * Encoded photo bytes from Config, sent unchanged with every registration attempt, retries
	 * included.
	 */
	private byte[] mImagData;

	// 人脸相关
	// 识别对象
	private FaceRequest mFaceRequest;

	private String mStatus;
	private String rid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_face_register);
		mHostUser = App.getInstance().UserInfo;
		// 初始化识别无UI识别对象
		mFaceRequest = new FaceRequest(this);

		initUI();
		setFitPicShowerSize();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		mPicShower = (ImageView) findViewById(R.id.pic_show);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		//将缓存的图片交给ImageView来显示
		Bitmap img = Config.getConfig(this).getCacheMap();
		mPicShower.setImageBitmap(img);
		//ImageView对应的图片数据
		mImagData = Config.getConfig(this).getImageData();

		mRePhotoButton = ((ImageButton) findViewById(R.id.btn_re_photo));
		mNextButton = ((ImageButton) findViewById(R.id.btn_next));
		
		proDialog = new ProgressDialog(this);
		// Cancelling the dialog with back also cancels the in-flight face request through the
		// listener below.
		proDialog.setCancelable(true);
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setTitle("请稍后");
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != mFaceRequest) {
					mFaceRequest.cancel();
				}
			}
		});

		mRePhotoButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		TextView title=(TextView)findViewById(R.id.txt_title);
		title.setTypeface(FontsUtl.font_yuehei);
	}

	/**
	 * 根据屏幕大小进行尺寸调整
	 */
	private void setFitPicShowerSize() {
		Point fitPicShowerSize = Config.getConfig(this).getFitSurfaceSize();
		// The fit size's y becomes the width and x the height; a fit size of (640, 480) gives a
		// view 480 wide and 640 high.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fitPicShowerSize.y,
				fitPicShowerSize.x);
		//居中显示
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPicShower.setLayoutParams(params);
	}

	/**
	 * The listener callbacks call this with true once a reply or a completion arrives.
	 */
	private void setInputStatus(boolean enable) {
		mRePhotoButton.setClickable(enable);
		mNextButton.setClickable(enable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_re_photo:
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_next:// 拍照后点击下一步
			// 开始人脸注册
			retry=2;
			startFaceRegister();
			break;
		default:
			break;
		}
	}

	//人脸注册
	private void startFaceRegister() {
		// Parameters are set on the shared mFaceRequest before every send, so a retry reuses the
		// same object with the same values.
		if (null != mFaceRequest) {
			
			proDialog.setMessage("注册中...");
			proDialog.show();
			// rid is kept in a field because the success path of editUserExt forwards it to the next
			// screen.
			rid = mHostUser.getRid();
			mFaceRequest.setParameter("params", null);
			Log.e(TAG, "rid_startFaceRegister:" + rid);
			mFaceRequest.setParameter("property", "del");
			mFaceRequest.setParameter("rid", rid);
			mFaceRequest.setParameter("sst", "reg");
			mFaceRequest.setParameter("auth_id", mHostUser.user.loginName);
			mFaceRequest.sendRequest(mImagData, mRequestListener);
		}
	}

	/**
	 * Remaining automatic re-sends for error 10400; set to 2 by the next button and decremented in
	 * onCompleted.
	 */
	private int retry;
	/**
	 * 照片识别回调。
	 */
	private RequestListener mRequestListener = new RequestListener() {
		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			setInputStatus(true);
			if (proDialog != null) {
				proDialog.dismiss();
			}
			try {
				String result = new String(buffer, "utf-8");
				Log.d(TAG, result);

				FaceResult faceResult = new FaceResult(result);
				// A reg reply with a non-zero ret is reported as a failure and returns here,
				// before rst is examined.
				if ("reg".equals(faceResult.sst)) {
					if (faceResult.ret != 0) {
						showTip(getString(R.string.face_register_hint_failure));
						return;
					}
				}
				if ("success".equals(faceResult.rst)) {
					// The gid is written to both the held user and the current App user, so both
					// references carry the new face number.
					mHostUser.user.faceNo = faceResult.gid;
					App.getInstance().UserInfo.user.faceNo = faceResult.gid;
					// voiceno is sent empty; only the face number is filled in at this stage.
					editUserExt("", faceResult.gid);
					showTip(getString(R.string.face_register_hint_success));
				} else {
					showTip(getString(R.string.face_register_hint_failure));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onCompleted(SpeechError error) {
			setInputStatus(true);
			if (proDialog != null) {
				proDialog.dismiss();
			}
			if (error != null) {
				// 10121: model already exists; 10400: retried while attempts remain
				if (error.getErrorCode() == 10121) {
					showTip(getString(R.string.face_register_hint_model_existed));
				} else if(error.getErrorCode() == 10400) {
					// Example: with retry at 2, two 10400 errors trigger re-sends with retry at 1
					// and then 0, and a third 10400 shows the error text.
					if(retry>0){
						retry--;
						startFaceRegister();
					}else
						showTip(error.getPlainDescription(true));
				}else {
					showTip(error.getPlainDescription(true));
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Hides any tip still showing when the screen leaves the foreground.
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * Reuses the single toast, so a new tip replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showTip(final String str) {
		mToast.setText(str);
		mToast.show();
	}

	private void editUserExt(String voiceno, String faceno) {
		SimpleRequest request = new SimpleRequest("server/user/editUserExt",
				BaseClient.Method.GET);
		request.putParam("sessionId", App.getInstance().SessionId);
		request.putParam("voiceno", voiceno);
		request.putParam("faceno", faceno);
		request.request(new BaseClient.RequestHandler() {

			@Override
			public void onSuccess(String response) {
				Gson gson = new Gson();

				Login result = gson.fromJson(response,
						new TypeToken<Login>() {
						}.getType());

				mStatus = result.status;
				// Only a SUCCESS status moves on; any other status leaves the user here with no
				// message.
				if (mStatus.equals("SUCCESS")) {
					Intent intent = new Intent(FaceRegisterActivity.this,
							VocalRegisterActivity.class);
					// Forwards the rid saved in startFaceRegister.
					intent.putExtra("rid", rid);
					startActivity(intent);
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
				Toast.makeText(FaceRegisterActivity.this.getApplicationContext(),
						"注册人脸信息失败。" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
