/*
 * Screen that checks three password fields and posts the change to server/user/editUserPwd along
 * with the app's session id. The checks run in a fixed order: old not empty, new not empty,
 * confirm not empty, new differs from old, and confirm equals new. The first one that fails is
 * shown as a toast. Only when all pass does getData send the request. Success closes the screen,
 * and failure keeps it open.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;

public class ChangePwd extends Activity{
	private EditText oldPwd,newPwd,confirmPwd;
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_change_password);
		oldPwd = (EditText) this.findViewById(R.id.origin_pwd);
		newPwd = (EditText) this.findViewById(R.id.Now_Pwd);
		confirmPwd = (EditText) this.findViewById(R.id.Now_confirmPwd);
		back = (ImageView) this.findViewById(R.id.changepwd_back);
		
		this.findViewById(R.id.changepwd_success).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty only treats null or zero length as empty, so a field holding
				// only spaces passes this check.
				if (!TextUtils.isEmpty(oldPwd.getText().toString())){
					if (!TextUtils.isEmpty(newPwd.getText().toString())) {
						if (!TextUtils.isEmpty(confirmPwd.getText().toString())) {
							// This is exact, case-sensitive String equality, so "abc" and "ABC"
							// count as different passwords.
							if (!oldPwd.getText().toString().equals(newPwd.getText().toString())) {
								if (newPwd.getText().toString().equals(confirmPwd.getText().toString())) {
									// confirmPwd is sent as the new password; it has just been
									// shown equal to newPwd, so the value is the same.
									getData(oldPwd.getText().toString(),confirmPwd.getText().toString());
								}else {
									Toast.makeText(getApplicationContext(), "新密码不相同", Toast.LENGTH_SHORT).show();
								}
							}else {
								Toast.makeText(getApplicationContext(), "新旧密码不能相同", Toast.LENGTH_SHORT).show();
							}
						}else {
							// An empty confirm field shows the same message as an empty new field.
							Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getApplicationContext(), "旧密码不能为空", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangePwd.this.finish();
				
			}
		});
	}
	/**
	 * The old password goes in "password" and the new one in "newpassword". onFailed shows the
	 * server's error text after the prefix and leaves the fields as typed, so the user can retry.
	 */
	private void getData(String password , String newPassword){
		SimpleRequest req = new SimpleRequest("server/user/editUserPwd", BaseClient.Method.POST);
		req.putParam("sessionId", App.getInstance().SessionId);
		req.putParam("password", password);
		req.putParam("newpassword", newPassword);
		req.request(new BaseClient.RequestHandler() {
			
			@Override
			public void onSuccess(String data) {
				Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
				ChangePwd.this.finish();
				
			}
			
			@Override
			public void onStart() {
				
				
			}
			
			@Override
			public void onFailed(int statusCode, String err) {
				Toast.makeText(getApplicationContext(), "错误！"+err, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
}
