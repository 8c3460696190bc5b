/*
 * Runs voiceprint enrollment through the iFlytek SpeakerVerifier. onCreate sets up the shared
 * recorder, sends a delete request for the existing model when App.changeVocal is set, builds the
 * UI and requests a numeric password list. Each press on the record button either retries the
 * password fetch or starts (or reuses) a "train" session, and OnReceiveBytes streams recorder
 * bytes into it while mWriteAudio is true. Releasing the button, or dragging off it, stops the
 * utterance. Verifier results advance the displayed password segment and remaining count until suc
 * equals rgn, then the vid is stored, posted to the server and MainActivity is opened after a
 * delay. Boolean flags shared by the touch handler, the recorder callback and the verifier
 * listener keep these steps in order.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechListener;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.model.UserInfoModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.ui.HintPopupWindow;
import com.iflytek.ilaw.ui.RecordView;
import com.iflytek.ilaw.utils.DensityUtl;
import com.iflytek.ilaw.utils.FontsUtl;
import com.iflytek.util.IflyRecorder;
import com.iflytek.util.IflyRecorderListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声纹注册
 */
public class VocalRegisterActivity extends Activity implements View.OnClickListener, IflyRecorderListener{

	private static final String TAG = VocalRegisterActivity.class.getSimpleName();
	
	/**
	 * Message code posted 500 ms after a successful enrollment; mHandler turns it into the switch
	 * to MainActivity.
	 */
	private static final int MSG_REG_SUCCESS = 0;

	/**
	 * Sent to the verifier as "pwdt" for the delete request, the password fetch and the training
	 * session.
	 */
	private static final String PWD_TYPE_NUM = "3";
	/**
	 * Sent as "rgn", the number of training repetitions, and shown as the starting remaining
	 * count.
	 */
	private static final String PWD_RGN = "5";
	private static final String VAD_EOS = "2000";

	// UI
	private ImageButton mBackButton;
	private ImageButton mRecordButton;
	private TextView mPwdHintTextView;
	private TextView mErrorHintTextView;
	private TextView mLeftTimesTextView;
	
	private ProgressDialog proDialog;

	private SpeakerVerifier mSpeakerVerifier;
	/**
	 * Password segments joined with "-", sent as "ptxt"; the split copy in mNumPwdSegs is indexed
	 * by the verifier's suc count to pick the next segment to read.
	 */
	private String mNumPwd;
	private String[] mNumPwdSegs;

	private Toast mToast;
	private HintPopupWindow mPopupHint;
	RecordView mVolView;

	private UserInfoModel mHostUser;
	/**
	 * Until this is true, a press on the record button re-requests the password instead of
	 * recording.
	 */
	private boolean mGetPwdSuccess = false;
	private final int SAMPLE_RATE=16000;

	/**
	 * True from a press until stopRecording; OnReceiveBytes forwards audio only while it is set.
	 */
	private boolean mWriteAudio = false;
	/**
	 * Set when the finger leaves the button, so the later ACTION_UP does not stop a second time.
	 */
	private boolean mMoveOutofBound = false;
	/**
	 * True while a train session is listening; cleared on failure, error or dialog cancel so the
	 * next press opens a fresh session.
	 */
	private boolean mVocalRegisterStarted = false;
	/**
	 * Set when a result or error arrives while the button is still held, so stopRecording skips
	 * the "submitting" dialog.
	 */
	private boolean mGetResultBeforeUp = false;

	/**
	 * 声纹注册成功后跳转
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MSG_REG_SUCCESS:
	        	Intent intent = new Intent(VocalRegisterActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
	        	break;
	        }
		}

	};
	
	// 录音事件
	private View.OnTouchListener mRecordButtonOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false for every action, so the button's own touch handling still runs after
			// this listener.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if(!mGetPwdSuccess){
					startGetPassword();
					break;
				} else{
					// The session is opened once and reused for later presses; each press only
					// resets the per-utterance flags and restarts the recorder.
					if(!mVocalRegisterStarted)
						startVocalRegister();
					
					mMoveOutofBound = false;
					mWriteAudio = true;
					mGetResultBeforeUp = false;
					// The activity is the recorder listener, so captured bytes arrive in
					// OnReceiveBytes.
					IflyRecorder.getInstance().startRecoder(VocalRegisterActivity.this);
					mVolView.startRecording();
					mPopupHint.setHint(getString(R.string.vocal_register_listening_hint));
				}
				break;
			case MotionEvent.ACTION_UP:
				mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
				// Skips stopping when the move handler already stopped, or when no recording is
				// running.
				if(mWriteAudio && !mMoveOutofBound)
					stopRecording();
				break;
			case MotionEvent.ACTION_MOVE:
				if(mVocalRegisterStarted){
					// Event coordinates are relative to the button, and getLocalVisibleRect uses
					// the button's own frame, so both are compared in the same space.
					int x = (int)event.getX();
					int y = (int)event.getY();
					Rect rect = new Rect();
					mRecordButton.getLocalVisibleRect(rect);
					if(!rect.contains(x, y) && !mMoveOutofBound){
						mMoveOutofBound = true;
						stopRecording();
						mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * 密码获取回调
	 */
	private SpeechListener mPwdListener = new SpeechListener() {

		@Override
		public void onEvent(int eventType, Bundle params) {
			
		}
		
		@Override
		public void onBufferReceived(byte[] buffer) {
			try {
				// 隐藏进度框
				if(proDialog!=null)
					proDialog.dismiss();
				
				// Joins the "num_pwd" array with "-": three elements e0, e1, e2 become "e0-e1-e2".
				// An empty array makes get(0) throw JSONException, which is caught, and the flag
				// stays false.
				String result = new String(buffer);
				JSONObject object = new JSONObject(result);
				if(object.has("num_pwd")){
					JSONArray pwdArray = object.optJSONArray("num_pwd");
					StringBuffer numberString = new StringBuffer();
					numberString.append(pwdArray.get(0));
					for (int i = 1;i< pwdArray.length();i++) {
						numberString.append("-"+pwdArray.get(i));
					}
					
					mGetPwdSuccess = true;
					mNumPwd = numberString.toString();
					mNumPwdSegs = mNumPwd.split("-");
					mPwdHintTextView.setText(getStyledPwdHint(mNumPwdSegs[0]));
					mLeftTimesTextView.setText(""+Integer.valueOf(PWD_RGN));
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onCompleted(SpeechError error) {
			// 隐藏进度框
			if(proDialog!=null)
				proDialog.dismiss();
			
			// The delete request in onCreate also reports here, so a failed delete shows the same
			// tip and clears mGetPwdSuccess.
			if (null != error && error.getErrorCode() != 0) {
				mGetPwdSuccess = false;
				showTip(getString(R.string.vocal_register_download_fail_hint) + error.getPlainDescription(true));
			}
		}
	};
	
	/**
	 * 声纹注册回调
	 */
	private VerifierListener mRegisterListener = new VerifierListener() {

		@Override
		public void onVolumeChanged(int volume) {
			Log.e(TAG, "onVolumeChanged");
			mVolView.setVolume(volume);
		}

		@Override
		public void onResult(VerifierResult result) {
			Log.e(TAG, "onResult");
			// A result while the button is still held means no submitting dialog should appear at
			// release.
			if(mWriteAudio)
				mGetResultBeforeUp = true;
			
			// 隐藏进度框
			if(proDialog!=null)
				proDialog.dismiss();
			
				// Only 11600 and 11607 change the UI. The other listed codes keep the current
				// error text, and any unlisted code clears it.
				if (result.ret == 0) {// 操作成功,获取声纹模型结果
					// 判断声纹模型训练的进度 rgn声纹模型训练次数 suc有效训练次数
					switch (result.err) {
					case 11600:// 引擎异常
						showTip(getString(R.string.vocal_register_engine_error_hint));
						break;
					case 11601:
						break;
					case 11602:
						break;
					case 11603:
						break;
					case 11604:
						break;
					case 11606:
						break;
					case 11607:// 声纹密码不匹配
						mErrorHintTextView.setText(R.string.vocal_register_mismatch_hint);
						break;
					default:
						mErrorHintTextView.setText("");
					}
					
					// 一个有效的声纹模型训练，提示剩余可训练次数
					if(result.suc==result.rgn){
						// 声纹注册成功
						// 保存vid
						mHostUser.setVoiceNo(result.vid);
						// mHostUser points to this same App UserInfo object, set in onCreate; the
						// vid is also written into its nested user record.
						App.getInstance().UserInfo.user.voiceNo=result.vid;
						// 上传声纹注册信息
						editUserExt(result.vid, null);
						// 更新已注册标识
						mHostUser.setRegistered(true);
						// 提示注册成功
						showTip(getString(R.string.vocal_register_success_hint));
						
						// 延时跳转到主界面
						mHandler.sendEmptyMessageDelayed(MSG_REG_SUCCESS, 500);
					}else{
						// With rgn 5 and suc 2, leftTime is 3 and mNumPwdSegs[2], the third
						// segment, is shown next. This needs at least rgn segments.
						int leftTime = result.rgn-result.suc;
						String pwdHint = mNumPwdSegs[result.suc];
						mPwdHintTextView.setText(getStyledPwdHint(pwdHint));
						mLeftTimesTextView.setText(leftTime+"");
					}
					
					// 模型无效
				}else {
					// The session is cancelled and the flag cleared, so the next press calls
					// startVocalRegister again and the hint restarts at segment 0.
					mErrorHintTextView.setText(R.string.vocal_register_failure_hint);
					mSpeakerVerifier.cancel(false);
					mVocalRegisterStarted = false;
				}
		}

		@Override
		public void onEvent(int eventType, int isLast,
				int arg2, Bundle obj) {
			
		}

		@Override
		public void onError(SpeechError error) {
			Log.e(TAG, "onError");
			if(mWriteAudio)
				mGetResultBeforeUp = true;
			
			// 隐藏进度框
			if(proDialog!=null)
				proDialog.dismiss();
			
			mVolView.stopRecord();
			// 10121 gets its own tip; any other code is appended to the generic error text.
			if(error.getErrorCode() == 10121){
				showTip(getString(R.string.vocal_register_model_existed));
			}else{
				showTip(getString(R.string.vocal_register_error_hint)+error.getErrorCode());
			}
			mSpeakerVerifier.cancel(false);
			mVocalRegisterStarted = false;
		}

		@Override
		public void onEndOfSpeech() {			
			Log.e(TAG, "onEndOfSpeech");
		}

		@Override
		public void onBeginOfSpeech() {	
			Log.e(TAG, "onBeginOfSpeech");
		}

	};

    /**
     * Passed to the verifier as "rid" only when the intent extra is non-empty.
     */
    private String rid;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vocal_register);
		
		mHostUser = App.getInstance().UserInfo;
		// 初始化
		mSpeakerVerifier = SpeakerVerifier.createVerifier(this, null);
		
		rid=this.getIntent().getStringExtra("rid");
		
		//设置模拟采样率的录音
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			// Samsung devices record from VOICE_RECOGNITION, all others from MIC, both at 16000
			// Hz.
			IflyRecorder.getInstance().initRecoder(SAMPLE_RATE,2,2,MediaRecorder.AudioSource.VOICE_RECOGNITION);
		}else{
			IflyRecorder.getInstance().initRecoder(SAMPLE_RATE,2,2,MediaRecorder.AudioSource.MIC);
		}

        //修改声纹，删除历史模型
        if(App.getInstance().changeVocal){
            // Clearing "params" drops settings left from earlier calls before the delete request
            // for loginName is set up.
            mSpeakerVerifier.setParameter("params",null);
            mSpeakerVerifier.setParameter("pwdt", VocalRegisterActivity.PWD_TYPE_NUM);
            mSpeakerVerifier.sendRequest("del", mHostUser.user.loginName, mPwdListener);
        }
		
		initUI();
		// initUI must come first, because the password flow uses proDialog and the text views it
		// creates.
		startGetPassword();
	}

    private String mStatus;
    /**
     * Sends the new voice number with the session id by GET; faceno is passed as null here.
     * Failures are ignored, and the response status is only kept in mStatus.
     */
    private void editUserExt(String voiceno,String faceno) {
        SimpleRequest request = new SimpleRequest("server/user/editUserExt",
                BaseClient.Method.GET);
        request.putParam("sessionId", App.getInstance().SessionId);
        request.putParam("voiceno", voiceno);
        request.putParam("faceno", faceno);
        request.request(new BaseClient.RequestHandler() {
            @Override
            public void onStart() {

            }
            @Override
            public void onSuccess(String response) {
                Log.i("INFO", response);
                Gson gson = new Gson();
                Login result = gson.fromJson(response, new TypeToken<Login>() {}.getType());
                mStatus = result.status;
                mStatus.equals("SUCCESS");
            }
            @Override
            public void onFailed(int statusCode, String err) {
            }
        });
    }
	
	/**
	 * 开始声纹密码获取
	 */
	private void startGetPassword() {
		//	提示获取中
		if(proDialog!=null){
			proDialog.setMessage("获取声纹密码中...");
			proDialog.show();
		}
        // Parameters are reset and pwdt/rgn set again on every fetch, since the same verifier also
        // serves delete and training calls.
        mSpeakerVerifier.setParameter("params",null);
		mSpeakerVerifier.setParameter("pwdt", VocalRegisterActivity.PWD_TYPE_NUM);
		mSpeakerVerifier.setParameter("rgn",VocalRegisterActivity.PWD_RGN);
		mSpeakerVerifier.getPasswordList(mPwdListener);
	}

	/**
	 * 初始化UI控件
	 */
	private void initUI() {
		
		proDialog = new ProgressDialog(this);
		// Back can cancel the dialog, which aborts the verifier session through the cancel
		// listener below.
		proDialog.setCancelable(true);
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setTitle("请稍后");
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mSpeakerVerifier.cancel(false);
				mVocalRegisterStarted = false;
				mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
			}
		});
		
		mBackButton = (ImageButton) findViewById(R.id.btn_back);

		mPwdHintTextView = (TextView) findViewById(R.id.txt_num_pwd);
		mErrorHintTextView = (TextView) findViewById(R.id.txt_error_hint);
		mLeftTimesTextView = (TextView) findViewById(R.id.txt_left_times);
		
		mRecordButton = (ImageButton) findViewById(R.id.btn_record);
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		mBackButton.setOnClickListener(this);
		
		mRecordButton.setOnTouchListener(mRecordButtonOnTouchListener);
		
		mPopupHint = new HintPopupWindow(this);
		mPopupHint.setHint(getString(R.string.vocal_register_press_hint));
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.framelayout);
		mVolView = new RecordView(this);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout.addView(mVolView, 0, para);
		
		TextView title=(TextView)findViewById(R.id.txt_title);
		title.setTypeface(FontsUtl.font_yuehei);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		// The popup is placed only once the window has focus, when the button's window location is
		// known. It sits 60dp above the button's top edge, and isShowing stops repeat placements
		// on later focus gains.
		if(hasFocus && !mPopupHint.isShowing())
		{
			int [] location = new int[2];
			mRecordButton.getLocationInWindow(location);
			int y = location[1] - DensityUtl.dip2px(this,60f);
			mPopupHint.showAtLocation(mRecordButton, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, y);
		}
	}

	/**
	 * 音频流识别操作停止
	 */
	private void stopRecording() {
		
		// Cleared before the recorder stops, so OnReceiveBytes stops writing to the verifier
		// first.
		mWriteAudio = false;
		//录音停止
		IflyRecorder.getInstance().stopRecorder();
		mSpeakerVerifier.stopListening();
		setStopViewStatus();
		
		//	获取识别结果前，提示提交中
		if(!mGetResultBeforeUp&& proDialog!=null){
			proDialog.setMessage("提交中...");
			proDialog.show();
		}
	}

	/**
	 * 开始声纹注册
	 */
	private void startVocalRegister() {
        // Resets earlier parameters, then configures a "train" session for loginName. audio_source
        // "-1" makes the session take its audio from writeAudio calls in OnReceiveBytes.
        mSpeakerVerifier.setParameter("params",null);
        if(!TextUtils.isEmpty(rid))
        	mSpeakerVerifier.setParameter("rid",rid);
        Log.e(TAG,"rid_startVocalRegister:"+rid);
		mSpeakerVerifier.setParameter("pwdt", VocalRegisterActivity.PWD_TYPE_NUM);
		mSpeakerVerifier.setParameter("ptxt", mNumPwd);
		mSpeakerVerifier.setParameter("rgn", VocalRegisterActivity.PWD_RGN);
		mSpeakerVerifier.setParameter("auth_id", mHostUser.user.loginName);
		mSpeakerVerifier.setParameter("sst", "train");
		mSpeakerVerifier.setParameter("vad_eos", VocalRegisterActivity.VAD_EOS);
		mSpeakerVerifier.setParameter("audio_source", "-1");
		mSpeakerVerifier.startListening(mRegisterListener);
		mPwdHintTextView.setText(getStyledPwdHint(mNumPwdSegs[0]));
		mLeftTimesTextView.setText(""+Integer.valueOf(PWD_RGN));
		mVocalRegisterStarted = true;
	}
	
	/**
	 * 在第4位后加空格隔开显示数字密码
	 */
	private String getStyledPwdHint(String pwdHint){
		// Inserts a space after the fourth character: "abcdefgh" becomes "abcd efgh". A segment
		// shorter than four characters throws StringIndexOutOfBoundsException.
		StringBuilder builder = new StringBuilder(pwdHint.substring(0, 4));
		builder.append(" ");
		builder.append(pwdHint.substring(4, pwdHint.length()));
		return builder.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	/**
	 * 设置波形截止状态
	 */
	private void setStopViewStatus() {
		if (mVolView != null) {
			mVolView.stopRecord();
			mVolView.clearAnimation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {

		// Pausing stops the recorder and the waveform but leaves the verifier session open.
		if(mToast!=null)
			mToast.cancel();
		if(mPopupHint!=null)
			mPopupHint.dismiss();

		setStopViewStatus();
		
		IflyRecorder.getInstance().stopRecorder();
		
		super.onPause();
	}

	@Override
	public void finish() {
		// 取消请求、销毁会话
		if (null != mSpeakerVerifier) {
			// Cancel and destroy run before super.finish, so the verifier cannot be reused
			// afterwards.
			mSpeakerVerifier.cancel(false);
			mSpeakerVerifier.destroy();
		}

		super.finish();
	}
	
	/**
	 * 显示短时提示框
	 */
	private void showTip(String string) {
		// One Toast is reused, so a new tip replaces the one on screen instead of queuing.
		if(mToast!=null){
		mToast.setText(string);
		mToast.show();
		}
	}

	@Override
	public void OnReceiveBytes(byte[] bytes, int length) {
		// Only the first length bytes are forwarded, and only while a press is active.
		if(mWriteAudio)
			mSpeakerVerifier.writeAudio(bytes, 0, length);
	}
}
