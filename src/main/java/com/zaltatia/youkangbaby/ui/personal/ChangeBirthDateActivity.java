/*
 * Standalone activity for changing the logged-in user's baby birth date, with its own title bar
 * and back button. onCreate makes the status bar translucent, loads the layout, builds the
 * handler, fills the views and wires listeners. The date picker works as in the fragment. Save
 * sends the date as a POST parameter with the user id in the URL. The reply is parsed in
 * dealBirthDateData and passed on as message 0. There the handler updates and persists the cached
 * user, hides the keyboard and goes back when the flag is 1, and always shows the message.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeBirthDateActivity extends BaseActivity implements View.OnClickListener{
	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvSure;
	private TextView tvBirthDate;
	
	// 定义年月日，供提取当前日期、设置日期选择框使用
	private int year, month, day;
	
	private Handler handler;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_birthdate);
		initHandler();
		initView();
		setListener();
	}
	
	private void initHandler(){
		// Created in onCreate, so messages are handled on the main thread. Message 0 carries
		// returnFlag in arg1 and returnMsg in obj, as built in dealBirthDateData.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Out.println("what:" + msg.what);
				switch (msg.what) {
				case 0://成功

					if (msg.arg1==1) {
						MyApp.user.setBabyBirthdate(tvBirthDate.getText().toString());
						ObjectTool.putObject(MyApp.user);
						//隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tvBirthDate.getWindowToken(),0);
						
						onBackPressed();
					}
					// Shown for every flag, so the server's failure text reaches the user too; a
					// null obj would display as "null".
					ToastUtils.showMsg(String.valueOf(msg.obj));
										
					break;		
				default:
					break;
				}
			}
		};
		
	}
	
	private void initView(){
		ivBack = (ImageView) this.findViewById(R.id.iv_back);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		tvTitle.setText("修改宝宝生日");	
		tvSure = (TextView) this.findViewById(R.id.tv_sure);
		tvSure.setText("保存");
		tvBirthDate = (TextView) this.findViewById(R.id.txbirthdate);
		tvBirthDate.setOnClickListener(this);
		
		//显示已保存生日的日期部分
		String[] ss = MyApp.getUserInfo().getBabyBirthdate().replace(" ", ",").split(",");
		// The time part after a space or comma is dropped, so "2015-03-08 00:00:00" shows
		// "2015-03-08".
		tvBirthDate.setText(ss[0]);		
	}
	
	private void setListener(){
		ivBack.setOnClickListener(this);
		tvSure.setOnClickListener(this);		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back :
			finish();
			// Called right after finish so this close uses the slide animations instead of the
			// default transition.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.txbirthdate:
			//带入当前日期，并且根据系统中的格式进行。
			//然后实例化一个日期设置框。
			Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
			Date mydate = new Date(); // 获取当前日期Date对象
			mycalendar.setTime(mydate);// //为Calendar对象设置时间为当前日期
			year = mycalendar.get(Calendar.YEAR); // 获取Calendar对象中的年
			month = mycalendar.get(Calendar.MONTH);// 获取Calendar对象中的月
			day = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取这个月的第几天
			// Opens at today's date; the listener below overwrites year, month and day with the
			// chosen values.
			DatePickerDialog dpd = new DatePickerDialog(this,
					Datelistener, year, month, day);
			dpd.show();// 显示DatePickerDialog组件
			
			break;
		case R.id.tv_sure:
			postBirthDate();
			break;
		}
	}
	
	// DatePickerDialog的日期设置监听器
	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {
		// 在DatePickerDialog中选择好日期之后，
		// 这个监听器起作用
		@Override
		public void onDateSet(DatePicker view, int myyear,
				int monthOfYear, int dayOfMonth) {
			// 获取DatePickerDialog中的日期，并且显示这些日期
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDate();
		}

		// 当DatePicker组件中的日期改变之后，就会调用到方法updateDate()
		private void updateDate() {
			// The month is zero-based, so monthOfYear 11 with day 25 in 2014 gives "2014-12-25".
			tvBirthDate.setText(year + "-" + (month + 1) + "-"
					+ day);
		}
	};
	
	private void postBirthDate() {
		// Each tap creates a new dialog and stores it in pd, replacing the earlier reference.
		pd = ProgressDialog.show(this, "", "加载中...");
		String url = "http://203.0.113.10/saveUser.do?";
		String userId = MyApp.user.getId();
		// The user id goes in the query string, while the date goes in the parameter map that
		// HttpTool builds into a POST body.
		url += "ui.id=" + userId;
		
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("ui.babyBirthdate", tvBirthDate.getText().toString());
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
		HttpTool.request(this, req, new ResultInterface() {
			@Override
			public void success(final String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Parsing runs on the handler's thread because the UI reply is raised from
						// there.
						dealBirthDateData(data);
					}
				});
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Runs on the main thread, yet it sends message 0 rather than updating views directly. So the
	 * dialog is dismissed below before the handler saves, toasts and closes. Unparseable JSON
	 * sends no message, so nothing but the dismissal happens.
	 */
	private void dealBirthDateData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");

			// obtainMessage(what, arg1, arg2, obj) packs what 0, returnFlag as arg1, an unused 0
			// and returnMsg as obj.
			handler.sendMessage(handler.obtainMessage(0, returnFlag, 0, returnMsg));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached whether or not parsing worked, and before message 0 is handled.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}	
}
