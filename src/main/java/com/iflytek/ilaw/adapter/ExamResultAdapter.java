/*
 * Lists exam results one row per ExamResult, reusing recycled rows. A row shows the attempt number
 * as 第N次, the creation time string as given, and the score followed by 分; for testNum 3 and
 * testScore 85 it reads 第3次 and 85分. Item ids are positions.
 */
package com.iflytek.ilaw.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.model.ExamResult;

import java.util.List;

/**
 * 考试成绩列表：第几次、考试时间、得分
 */
public class ExamResultAdapter extends BaseAdapter {

	private List<ExamResult> list;

	public ExamResultAdapter(List<ExamResult> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ExamResult getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the three TextViews, so only their texts are reset.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listitem_exam_result, parent, false);
		}
		ExamResult item = getItem(position);
		((TextView) convertView.findViewById(R.id.exam_number_tv)).setText("第" + item.testNum + "次");
		((TextView) convertView.findViewById(R.id.exam_time_tv)).setText(item.createTime);
		((TextView) convertView.findViewById(R.id.exam_result_tv)).setText(item.testScore + "分");
		return convertView;
	}
}
