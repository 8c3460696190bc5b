/*
 * Shows the user's exam results in a list. onCreate attaches an adapter over an empty list, with a
 * waiting view shown while the list is empty, then requests results for testType 1 using the
 * session id. On success each returned entry is numbered from 1 and its date formatted.
 * Placeholder rows are then added until there are at least three, and the adapter is told to
 * refresh.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.adapter.ExamResultAdapter;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.BaseResponse;
import com.iflytek.ilaw.model.ExamResult;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckExamResult extends Activity implements View.OnClickListener{
	public static final String TAG = "CheckExamResult";
	private Context ctx = null;
	private ImageView check_exam_back_img = null;
	private ListView exam_result_listview = null;
	private ExamResultAdapter adapter;
    /**
     * The adapter holds this same list instance. Results are appended to it, never swapped in as a
     * new list, so notifyDataSetChanged is enough to show them.
     */
    private List<ExamResult> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_exam_result);
		ctx = this;
		initView();
		// initView must run first, because initLogic uses exam_result_listview, which is only set
		// there.
		initLogic();
		getResultFromNet(App.getInstance().SessionId);
	}

	private void initView() {
		check_exam_back_img = (ImageView) findViewById(R.id.check_exam_back_img);
		exam_result_listview = (ListView) findViewById(R.id.exam_result_listview);
		
		check_exam_back_img.setOnClickListener(this);
	}

	private void initLogic() {
		list = new ArrayList<ExamResult>();
		adapter = new ExamResultAdapter(list);
		exam_result_listview.setAdapter(adapter);
		// If the request fails nothing is added, so the waiting view stays visible.
		exam_result_listview.setEmptyView(findViewById(R.id.exam_result_waiting));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_exam_back_img:
			((Activity) ctx).finish();
			break;

		default:
			break;
		}

	}
	
	private void getResultFromNet(String sid) {
		SimpleRequest req = new SimpleRequest("server/quality/queryQualityResult", BaseClient.Method.GET);
		req.putParam("sessionId", sid);
		req.putParam("testType", 1);
		req.request(new BaseClient.RequestHandler() {
			@Override
			public void onSuccess(String data) {
				ExamResultResponese ret = ExamResultResponese.fromJson(data,
						ExamResultResponese.class);
				int listnum = 0;
				// Null or empty data leaves listnum at 0, so all three rows become placeholders.
				if (ret.data != null) {
					if (ret.data.size() > 0) {
						for (int i = 0; i < ret.data.size(); i++) {
							listnum++;
							ExamResult item = new ExamResult();
							item.testNum = listnum;
							// A null createTime shows a no-result text. Otherwise the value is
							// parsed with Long.parseLong, which throws NumberFormatException on
							// non-numeric text.
							if (ret.data.get(i).createTime == null) {
								item.createTime = "还没有考试成绩";
							} else {
								item.createTime = OtherUtils.formatDate(Long
										.parseLong(ret.data.get(i).createTime));
							}
							item.testScore = ret.data.get(i).testScore;
							list.add(item);
						}
					}
				}
				// Pad the list to three entries with not-yet-taken exams
				int remain = 3 - listnum; 
				// For example, two results give remain 1, adding one row numbered 3. Four results
				// give remain -1, so no padding is added.
				if (remain > 0) {
					for (int i = 0; i < remain; i++) {
						listnum++;
						ExamResult item = new ExamResult();
						item.testNum = listnum;
						item.createTime = "未开始答题";
						item.testScore = 0;
						list.add(item);
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int code, String err) {
				Toast.makeText(ctx, "获取成绩失败\n" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shape the JSON reply is parsed into. Each entry's createTime and testScore are copied into a
	 * fresh ExamResult instead of being added directly.
	 */
	class ExamResultResponese extends BaseResponse {
		public List<ExamResult> data;
	}
}
