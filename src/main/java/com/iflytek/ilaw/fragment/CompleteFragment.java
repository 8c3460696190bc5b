/*
 * Exam-finished page: onViewCreated finds the count, completion and score TextViews, and onShow,
 * which BaseFragment.onResume calls after setFromHideToShow(true), fills them from App's current
 * user. Nothing is filled when App or its UserInfo is null. getPageNumber returns SCREEN_COMPLETE
 * whatever setPageNumber stored.
 */
package com.iflytek.ilaw.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.MainActivity;
import com.iflytek.ilaw.app.App;

public class CompleteFragment extends BaseFragment {
	private TextView count,complete,score_textView;

	/**
	 * 创建示例Fragment
	 * 
	 */
	public static CompleteFragment newInstance() {
		CompleteFragment fragment = new CompleteFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_complete, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		count=(TextView)view.findViewById(R.id.count);
		complete = (TextView) view.findViewById(R.id.complete);
		score_textView = (TextView) view.findViewById(R.id.score_textView);
	}

	@Override
	public void onShow() {
		super.onShow();
		int testcount = 0;
		if(App.getInstance()!=null&&App.getInstance().UserInfo!=null){
			testcount = App.getInstance().UserInfo.user.testCount;
			// Remaining attempts out of three: testCount 1 shows 2.
			count.setText((3-testcount) + "");

			String numerals = "一二三四五六七八九十";
			// Takes the testCount-th character of the numeral string, so testCount must be 1 to
			// 10; testCount 2 gives substring(1, 2), which is 二, placed into the exam_complete
			// format string.
			complete.setText(String.format(getResources().getString(R.string.exam_complete),
					numerals.substring(testcount-1, testcount)));

			int score = App.getInstance().UserInfo.user.score;
			String content = "本次考试成绩为："+score+"分";
			score_textView.setText(content);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int getPageNumber() {
		return MainActivity.SCREEN_COMPLETE;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public boolean canBack() {
		return false;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

}
