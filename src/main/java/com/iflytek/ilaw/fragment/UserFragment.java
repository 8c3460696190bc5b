/*
 * Shows the user centre page, identified to MainActivity as SCREEN_USER. onCreateView inflates the
 * layout, and onViewCreated finds the name and info views and wires three buttons to onClick.
 * onShow refills the texts from App.UserInfo each time it is called, so changed user data appears
 * when the page is shown again. onClick opens exam results, password change or face registration;
 * before face registration it sets App's changeVocal flag from whether the user already has a
 * voice number.
 */
package com.iflytek.ilaw.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.ChangePwd;
import com.iflytek.ilaw.activity.CheckExamResult;
import com.iflytek.ilaw.activity.FaceRegisterSurfaceView;
import com.iflytek.ilaw.activity.MainActivity;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.UserInfoModel;

/**
 * 个人中心：显示登录用户的姓名、学校、班级，并进入考试成绩、修改密码、人脸声纹注册
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
	private TextView userName;
	private TextView viewinfo;

	public static UserFragment newInstance() {
		UserFragment fragment = new UserFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_usercenter, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		userName = (TextView) view.findViewById(R.id.userName);
		viewinfo = (TextView) view.findViewById(R.id.viewinfo);
		view.findViewById(R.id.result).setOnClickListener(this);
		view.findViewById(R.id.changeAccdu).setOnClickListener(this);
		view.findViewById(R.id.face).setOnClickListener(this);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Requires a logged-in user: App.UserInfo and its user must be set before the page is
		// shown.
		UserInfoModel.User user = App.getInstance().UserInfo.user;
		userName.setText(user.userName);
		viewinfo.setText(user.schoolName + "  " + user.className);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result:
			startActivity(new Intent(getActivity(), CheckExamResult.class));
			break;
		case R.id.changeAccdu:
			startActivity(new Intent(getActivity(), ChangePwd.class));
			break;
		case R.id.face:
			// 已有声纹模型时，声纹注册先删除旧模型
			App.getInstance().changeVocal = !TextUtils.isEmpty(App.getInstance().UserInfo.user.voiceNo);
			startActivity(new Intent(getActivity(), FaceRegisterSurfaceView.class));
			break;
		default:
			break;
		}
	}

	@Override
	public int getPageNumber() {
		return MainActivity.SCREEN_USER;
	}

	@Override
	public String getTitle() {
		return "个人中心";
	}

	@Override
	public boolean canBack() {
		return true;
	}
}
