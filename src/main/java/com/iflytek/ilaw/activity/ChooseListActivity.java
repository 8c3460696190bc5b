/*
 * Walks the user through a chain of picks (three levels of area, then a school, then a class) by
 * starting a fresh instance of this same activity for each level. The "step", "id", "subtitle",
 * "gradation" and "school" extras carry state from screen to screen. onCreate reads them and
 * fetches the matching list from the server, each request callback appends rows to listdata and
 * refreshes the adapter, and onItemClick builds the intent for the next level. Picking a class
 * ends the chain by opening RegActivity with the chosen school and class.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.activity.constants.Constant;
import com.iflytek.ilaw.adapter.ChooseListAdapter;
import com.iflytek.ilaw.model.Area;
import com.iflytek.ilaw.model.BaseResponse;
import com.iflytek.ilaw.model.ClassModel;
import com.iflytek.ilaw.model.ListData;
import com.iflytek.ilaw.model.SchoolModel;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class ChooseListActivity extends Activity implements AdapterView.OnItemClickListener{

	private ListView listview;
	private ChooseListAdapter adapter;
	/**
	 * Backing list shared with the adapter; the request callbacks only ever append to it.
	 */
	private List<ListData> listdata;
	// steps 1-3: areas, 4: school, 5: class
	private int step;
	/**
	 * Set only on step 5, from the parcelable extra passed by step 4, and forwarded to
	 * RegActivity.
	 */
	private ListData school;
	/**
	 * Passed unchanged from screen to screen and used only as the ownphase filter of the school
	 * query.
	 */
	private String gradation;
	private TextView tv_title;
	private TextView tv_subtitle;
	/**
	 * Breadcrumb of earlier picks; null on the first screen, which leaves the subtitle row in its
	 * layout default.
	 */
	private String subtitle;
	private String id;
	private View layout_subtitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);

		listview=(ListView)findViewById(R.id.listView);
		tv_title=(TextView)findViewById(R.id.title);
		tv_subtitle=(TextView)findViewById(R.id.subtitle);
		layout_subtitle=findViewById(R.id.layout_subtitle);
		listdata=new ArrayList<ListData>();
		adapter=new ChooseListAdapter(listdata);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		// The waiting view stays up while listdata is empty, which covers both a pending request
		// and a reply that added no rows.
		listview.setEmptyView(findViewById(R.id.waiting));
		String title = getIntent().getStringExtra("title");
		tv_title.setText(title);
		subtitle=getIntent().getStringExtra("subtitle");
		if(subtitle!=null){
			layout_subtitle.setVisibility(View.VISIBLE);
			tv_subtitle.setText("已选择："+subtitle);
		}
		gradation=getIntent().getStringExtra("gradation");
		
		// A missing step defaults to 1, so the first screen lists areas with no parent id.
		step=getIntent().getIntExtra("step", 1);
		id=getIntent().getStringExtra("id");
		// Steps 1 to 3 query areas under the given parent id, step 4 queries schools in the chosen
		// area, and any higher step queries classes of the passed school.
		if(step<4){
			getData(id);
		}else if(step==4){
			getSchool(id);
		}else{
			school=getIntent().getParcelableExtra("school");
			getSchoolClass(school);
		}
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position,long id) {
		final ListData item=(ListData) listview.getItemAtPosition(position);
		if(step<4){
			Intent intent=new Intent(this, ChooseListActivity.class);
			intent.putExtra("step", step+1);
			// Steps 1 and 2 lead to another area level; step 3 leads to the school list.
			if(step<3){
				intent.putExtra("title", "选择省市区");
			}else{
				intent.putExtra("title", "选择学校");
			}
			// The first pick has no breadcrumb yet, so its text starts the subtitle instead of
			// being joined with " > ".
			if(TextUtils.isEmpty(subtitle)){
				intent.putExtra("subtitle", item.text);
			}else{
				intent.putExtra("subtitle", subtitle+" > "+item.text);
			}
			
			intent.putExtra("gradation",gradation);
			intent.putExtra("id", item.id);
			startActivity(intent);
		}else if(step==4){
			Intent intent=new Intent(this, ChooseListActivity.class);
			intent.putExtra("step", step+1);
			intent.putExtra("title", "选择班级");
			intent.putExtra("subtitle", subtitle+" > "+item.text);
			intent.putExtra("id", item.id);
			// The whole row goes along as a parcel so step 5 can use its id for the class query
			// and pass it on to registration.
			intent.putExtra("school", item);
			
			// The appended placeholder row (empty id) first shows a contact-the-admin dialog; the
			// intent still goes ahead once OK is pressed.
			if("没有我的学校".equals(item.text)){
				showDialog(intent);
			}else
				startActivity(intent);
		}else{
			
			Intent intent=new Intent(this,RegActivity.class);
			intent.putExtra("school", school);
			intent.putExtra("class", item);
			
			if("没有我的班级".equals(item.text)){
				showDialog(intent);
			}else
				startActivity(intent);
		}
	}

	/**
	 * The intent is started only from the OK button's handler, which then dismisses the dialog.
	 */
	private void showDialog(final Intent intent) {
		final CustomDialog dialog=new CustomDialog(this, R.layout.dialog_simple);
		TextView tvmsg=(TextView) dialog.findViewById(R.id.title);
		tvmsg.setText("请联系学校管理员");
		dialog.show();
		dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}

	/**
	 * With an empty id the pareaId parameter is omitted, which is how step 1 asks for top-level
	 * areas.
	 */
	private void getData(String id) {
		SimpleRequest request=new SimpleRequest("server/common/queryArea",BaseClient.Method.GET);
		if(!TextUtils.isEmpty(id))
		request.putParam("pareaId", id);
		request.request(new BaseClient.RequestHandler() {
			
			@Override
			public void onSuccess(String response) {
				QueryAreaResponse result=QueryAreaResponse.fromJson(response, QueryAreaResponse.class);
				// A reply without data adds nothing, so the waiting view remains and no error is
				// shown.
				if(result.data!=null){
					for (Area data:result.data) {
						ListData item=new ListData();
						item.id=data.id;
						item.text=data.areaName;
						listdata.add(item);
					}
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailed(int statusCode,String err) {
				Toast.makeText(ChooseListActivity.this, "获取列表失败\n" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Reply shapes for the three queries; each is parsed by BaseResponse.fromJson into its own
	 * typed data list.
	 */
	class QueryAreaResponse extends BaseResponse{
		public List<Area> data;
	}
	
	class SchoolResponse extends BaseResponse{
		public List<SchoolModel> data;
	}
	
	private void getSchool(String id) {
		SimpleRequest request=new SimpleRequest("server/common/querySchool",BaseClient.Method.GET);
		request.putParam("ownphase", gradation);
		request.putParam("areaId", id);
		
		// When Constant.DEBUG is set, the areaId parameter is put a second time with a fixed
		// value.
		if(Constant.DEBUG){
			request.putParam("areaId", "1");
		}
		
		request.request(new BaseClient.RequestHandler() {
			
			@Override
			public void onSuccess(String response) {
				SchoolResponse result=SchoolResponse.fromJson(response, SchoolResponse.class);
				if(result.data!=null){
					for (SchoolModel data:result.data) {
						ListData item=new ListData();
						item.id=data.id;
						item.text=data.schoolName;
						listdata.add(item);
					}
					
					// The placeholder row is appended after the real schools, and only when the
					// reply has data.
					ListData item=new ListData();
					item.id="";
					item.text="没有我的学校";
					listdata.add(item);
					
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailed(int statusCode,String err) {
				Toast.makeText(ChooseListActivity.this, "获取列表失败\n" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}

	class ClassResponse extends BaseResponse{
		public List<ClassModel> data;
	}
	
	private void getSchoolClass(ListData school) {
		SimpleRequest request=new SimpleRequest("server/common/queryClass",BaseClient.Method.GET);
		// Debug builds query a fixed schoolId instead of the passed school's id.
		if(Constant.DEBUG){
			request.putParam("schoolId", "1000000000000000001");
		}else{
			request.putParam("schoolId", school.id);
		}
		request.request(new BaseClient.RequestHandler() {
			
			@Override
			public void onSuccess(String response) {
				ClassResponse result=ClassResponse.fromJson(response, ClassResponse.class);
				if(result!=null && result.data!=null){
					for (ClassModel data:result.data) {
						ListData item=new ListData();
						item.id=data.id;
						// Example: grade 2018 and className 3 give the label "2018级3班".
						item.text=data.grade+"级"+data.className+"班";
						listdata.add(item);
					}
				}
				// Unlike the school list, the placeholder class row is added even when the reply
				// has no data.
				listdata.add(new ListData("", "没有我的班级"));
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailed(int statusCode,String err)  {
				Toast.makeText(ChooseListActivity.this, "获取列表失败\n" + err, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
