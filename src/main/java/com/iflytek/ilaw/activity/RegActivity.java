/*
 * Registers a student account: the form collects username, password, real name, sex, phone, a
 * validation code and a stage, school and class choice, posts it to the registration endpoint and
 * on success logs in with the same credentials. The stage list is fetched when the screen opens,
 * and the school and class come back from ChooseListActivity through onNewIntent as the "school"
 * and "class" extras. Leaving the username field with text in it requests a code, which is shown
 * in textcode. A successful login stores the session in App, restarts the task with MainActivity
 * and shows RegOkActivity on top of it.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.BaseResponse;
import com.iflytek.ilaw.model.ListData;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.utils.NetworkUtils;
import com.iflytek.ilaw.widget.CustomDialog;
import com.iflytek.ilaw.widget.SimpleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private EditText nickName;
	private EditText name;
	private EditText password;
	private ToggleButton showpwd;
	private TextView gradation;
	private TextView school;
	private TextView grades;
	private EditText phone;
	private EditText code;
	private ImageView img_code;
	private RadioButton male;
	private RadioButton female;
	private TextView textcode;
	/**
	 * Filled by getGradation; stays empty if that request fails or never runs, so the stage picker
	 * then lists nothing.
	 */
	private List<ListData> GradationList = new ArrayList<ListData>();

	/**
	 * Set by the stage picker; school_data and class_data come from onNewIntent and are reset
	 * whenever the stage changes.
	 */
	private ListData gradation_data;
	private ListData school_data;
	private ListData class_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		nickName = (EditText) findViewById(R.id.nickName);
		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		showpwd = (ToggleButton) findViewById(R.id.showpwd);
		gradation = (TextView) findViewById(R.id.gradation);
		school = (TextView) findViewById(R.id.school);
		grades = (TextView) findViewById(R.id.grades);
		phone = (EditText) findViewById(R.id.phone);
		code = (EditText) findViewById(R.id.code);
		img_code = (ImageView) findViewById(R.id.img_code);
		textcode = (TextView) findViewById(R.id.text_code);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);

		showpwd.setOnCheckedChangeListener(this);
		school.setOnClickListener(this);
		grades.setOnClickListener(this);
		findViewById(R.id.agreement).setOnClickListener(this);
		findViewById(R.id.chooseGradation).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);

		// Losing focus with a non-empty username triggers a code request, so each time the field
		// is left another request is sent.
		nickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus
						&& nickName.getEditableText().length() > 0) {
					getCode();
				}
			}
		});

		// Without a connection the stage list is not requested and nothing here retries it.
		if (NetworkUtils.haveInternet()) {
			getGradation();
		} else {
			Toast.makeText(this, "请您链接网络", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
        // Both fields are overwritten on every new intent, so an intent without "class" sets
        // class_data back to null even if one was chosen before.
        school_data = intent.getParcelableExtra("school");
        class_data = intent.getParcelableExtra("class");
        if(school_data != null){
        	school.setText(school_data.text);
        }
        if(class_data != null){
        	grades.setText(class_data.text);
        }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agreement:
			Intent intent = new Intent(this, AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.chooseGradation:
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			SimpleList l = new SimpleList(this);
			l.setParent(getWindow().getDecorView()).setList(GradationList)
					.setTitle("选择学段")
					.setOnClickListener(new SimpleList.OnClickListener() {
						@Override
						public void onItemClick(ListData list) {
							// A new stage makes the earlier school and class invalid, so both are
							// cleared and submit will ask for them again.
							gradation.setText(list.text);
							school_data = null;
							class_data = null;
							school.setText("");
							grades.setText("");
							gradation_data = list;
						}
					}).show();
			break;
		case R.id.school:
			// The stage text is set only together with gradation_data, so a non-empty text means
			// gradation_data.id is available below.
			if (gradation.getText().length() <= 0) {
				final CustomDialog dialog = new CustomDialog(this,
						R.layout.dialog_simple);
				TextView title = (TextView) dialog.findViewById(R.id.title);
				title.setText("请先选择学段");
				dialog.show();
				dialog.findViewById(R.id.ok).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			} else {
				Intent intent2 = new Intent(this, ChooseListActivity.class);
				intent2.putExtra("title", "选择省市区");
				// Opens the chooser at step 1, scoped to the selected stage id.
				intent2.putExtra("step", 1);
				intent2.putExtra("gradation", gradation_data.id);
				startActivity(intent2);
			}
			break;
		case R.id.submit:
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// The variation flag has to be combined with TYPE_CLASS_TEXT; toggling between the
			// visible and hidden variation shows or masks the password.
			password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
		} else {
			password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
		}
	}

	/********************************************************************
	 * * 获取学段
	 */
	class GradationResponse extends BaseResponse {
		/**
		 * Each map is expected to hold one entry; for {"k":"v"} getGradation builds new
		 * ListData("k", "v").
		 */
		public List<Map<String, String>> data;
	}

	private void getGradation() {
		SimpleRequest request = new SimpleRequest(
				"server/common/queryOwnphase", BaseClient.Method.GET);
		request.request(new BaseClient.RequestHandler() {

			@Override
			public void onSuccess(String response) {
				GradationResponse result = GradationResponse.fromJson(response,
						GradationResponse.class);
				if (result != null) {
					// Clears the list before refilling it, so a repeated response does not add
					// duplicate items.
					GradationList.clear();
					for (Map<String, String> item : result.data) {
						GradationList.add(new ListData(item
								.keySet().iterator().next(), item.values().iterator().next()));
					}
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
			}
		});
	}

	/*********************************************************************
	 * * 获取验证码
	 */
	private void getCode() {
		SimpleRequest request = new SimpleRequest("server/user/genValidCode",
				BaseClient.Method.GET);
		// The code is generated for the username typed so far and shown in textcode for the user
		// to enter in the code field.
		request.putParam("username", nickName.getEditableText().toString());
		request.request(new BaseClient.RequestHandler() {
			@Override
			public void onSuccess(String response) {
				ValidCode result = ValidCode.fromJson(response, ValidCode.class);
				if (result != null) {
					textcode.setText(result.data);
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFailed(int statusCode, String err) {
			}
		});
	}

	class ValidCode extends BaseResponse {
		public String data;
	}

	/*********************************************************************
	 * *注册提交
	 */
	private void submit() {
		// Username and password are final because the register callback passes them on to login.
		final String str_username = nickName.getEditableText().toString();
		final String str_pwd =  password.getEditableText().toString();
		String str_realname = name.getEditableText().toString();
		String str_sex;
		// Sends "1" when male is checked and "0" otherwise.
		if (male.isChecked()) {
			str_sex = String.valueOf(1);
		} else {
			str_sex = String.valueOf(0);
		}

		String str_mobile = phone.getEditableText().toString();
		String str_code = code.getEditableText().toString();

		// Checks run in order; the first failure shows a toast, focuses that field where there is
		// one and returns without sending anything.
		if (TextUtils.isEmpty(str_username)) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			nickName.requestFocus();
			return;
		}

		// Only ASCII letters, digits and underscore pass: "stu_01" is accepted, "stu-01" is not.
		if (!str_username.matches("[A-Za-z0-9_]+")){
			Toast.makeText(this, "用户名为数字，字母，下划线", Toast.LENGTH_SHORT).show();
			nickName.requestFocus();
			return;
		}
		
		// Lengths of 40 or more are rejected, so at most 39 characters get through; the password
		// check below uses the same limit.
		if(str_username.length() >= 40){
			Toast.makeText(this, "用户名不能超过40字符", Toast.LENGTH_SHORT).show();
			nickName.requestFocus();
			return;
		}
		
		if(TextUtils.isEmpty(str_pwd)){
			Toast.makeText(this,"请输入密码", Toast.LENGTH_SHORT).show();
			password.requestFocus();
			return;
		}
	
		if(str_pwd.length() >= 40){
			Toast.makeText(this, "密码不能超过40字符",Toast.LENGTH_SHORT).show();
			password.requestFocus();
			return;
		}
		
		if(TextUtils.isEmpty(str_realname)){
			Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
			name.requestFocus();
			return;
		}
		
		if(TextUtils.isEmpty(str_sex)){
			Toast.makeText(this,"请选择性别", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(str_mobile)){
			Toast.makeText(this,"请输入手机号", Toast.LENGTH_SHORT).show();
			phone.requestFocus();
			return;
		}
		
		if(TextUtils.isEmpty(str_code)){
			Toast.makeText(this, "请输入验证码",Toast.LENGTH_SHORT).show();
			code.requestFocus();
			return;
		}
		
		if(school_data == null ){
			Toast.makeText(this, "请选择学校", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(class_data == null ){
			Toast.makeText(this, "请选择班级", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// School and class ids come from the ListData objects returned by the chooser.
		SimpleRequest request = new SimpleRequest("server/user/regStudent",
				BaseClient.Method.POST);

		request.putParam("username", str_username);
		request.putParam("password", str_pwd);
		request.putParam("realname", str_realname);
		request.putParam("sex", str_sex);
		request.putParam("mobile", str_mobile);
		request.putParam("validcode", str_code);
		request.putParam("schoolId", school_data.id);
		request.putParam("classId", class_data.id);

		request.request(new BaseClient.RequestHandler() {
			@Override
			public void onSuccess(String response) {
				// Registration success goes straight on to login with the credentials just
				// entered.
				login(str_username, str_pwd);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
				Toast.makeText(RegActivity.this, "注册失败\n" + err, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

	private void login(String username, String password) {
		SimpleRequest request = new SimpleRequest("server/user/login",
				BaseClient.Method.POST);
		request.putParam("username", username);
		request.putParam("password", password);
		request.request(new BaseClient.RequestHandler() {

			@Override
			public void onSuccess(String response) {
				Login result = new Gson().fromJson(response,
						new TypeToken<Login>() {
						}.getType());
				// Copies school name, class name, test count and grade from the outer response
				// into the nested user object, so App.UserInfo holds them too.
				result.data.user.user.schoolName = result.data.schoolName;
				result.data.user.user.className = result.data.className;
				result.data.user.user.testCount = result.data.testCount;
				result.data.user.user.grade = result.data.grade;
				App.getInstance().SessionId = result.data.sessionId;
				App.UserInfo = result.data.user;

				Intent intent = new Intent(RegActivity.this, MainActivity.class);
				// NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task;
				// RegOkActivity is started afterwards so it opens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				Intent intent2 = new Intent(RegActivity.this, RegOkActivity.class);
				startActivity(intent2);
				finish();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
				// Login failure leaves the user on this screen with the server error appended to
				// the toast.
				Toast.makeText(RegActivity.this, "登陆失败\n" + err,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
