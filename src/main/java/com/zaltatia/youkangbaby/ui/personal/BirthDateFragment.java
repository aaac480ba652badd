/*
 * Lets the user pick a baby's birth date inside a host activity that owns the title bar and
 * confirm button, then saves it to the server. onCreateView works out which user id to save for,
 * points the activity's confirm view at this fragment and shows the stored date. Tapping the date
 * opens a DatePickerDialog whose listener rewrites the date text. Confirm sends that text and the
 * id as a GET request. Both callbacks post to the handler; on success dealData updates and
 * persists the cached user and leaves the screen. The progress dialog is shown before the request
 * and dismissed on every reply path.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.ToastUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthDateFragment extends Fragment implements View.OnClickListener{
	private TextView tvDate;	
	// 定义年月日，供提取当前日期、设置日期选择框使用
		private int year, month, day;
		
		private ProgressDialog pd;
		/**
		 * The request callbacks post their work through this handler, so dialog and view changes
		 * run on the thread that created the fragment.
		 */
		private Handler handler = new Handler();
		
		private View tvSure;
		private String uid;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			TextView tvTitle = (TextView) getActivity().findViewById(R.id.tv_title);
			
			Bundle args = getArguments();
			// Arguments hold the uid under this class's name and the title under String's class
			// name. The title is read only when the uid key exists; otherwise the logged-in user's
			// id and a fixed title are used.
			if(args != null && args.containsKey(getClass().getName())){
				uid = args.getString(getClass().getName());
				String title = args.getString(String.class.getName());
				tvTitle.setText(title);
			}
			else{
				uid = MyApp.getUserInfo().getId();
				tvTitle.setText("修改宝宝生日");
			}
			
			// The confirm view belongs to the activity, so its click listener is set to this
			// fragment each time the view is built; onPause and onResume toggle its visibility.
			tvSure = getActivity().findViewById(R.id.tv_sure);
			tvSure.setOnClickListener(this);
			View layout = inflater.inflate(R.layout.activity_birthdate, null);
			// 布局自带的标题栏不用，标题栏是 activity 的
			((View) layout.findViewById(R.id.iv_back).getParent()).setVisibility(View.GONE);
			
			tvDate = (TextView) layout.findViewById(R.id.txbirthdate);
			tvDate.setOnClickListener(this);
			
			//显示已保存生日的日期部分
			String[] ss = MyApp.getUserInfo().getBabyBirthdate().replace(" ", ",").split(",");
			// The stored value is split at a space or comma and only the first part is kept, e.g.
			// "2015-03-08 00:00:00" shows as "2015-03-08". The trailing spaces are display
			// padding; modifyBirthday trims them before sending.
			tvDate.setText(ss[0]+"    ");
			pd = new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("请耐心等待···");
			return layout;
		}

		@Override
		public void onPause() {
			super.onPause();
			tvSure.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onResume() {
			super.onResume();
			tvSure.setVisibility(View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.txbirthdate:
				//带入当前日期，并且根据系统中的格式进行。
				//然后实例化一个日期设置框。
				Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
				Date mydate = new Date(); // 获取当前日期Date对象
				mycalendar.setTime(mydate);// //为Calendar对象设置时间为当前日期
				year = mycalendar.get(Calendar.YEAR); // 获取Calendar对象中的年
				month = mycalendar.get(Calendar.MONTH);// 获取Calendar对象中的月
				day = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取这个月的第几天
				// The picker opens at today's date, not at the stored birthday, and year, month
				// and day are overwritten with today's values. Calendar.MONTH is zero-based, as
				// the picker expects.
				DatePickerDialog dpd = new DatePickerDialog(getActivity(),
						Datelistener, year, month, day);
				dpd.show();// 显示DatePickerDialog组件
				
				break;
			case R.id.tv_sure:
				modifyBirthday();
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
				// The picker's month is zero-based, hence the +1: year 2016, monthOfYear 0, day 5
				// gives "2016-1-5", with no zero padding.
				tvDate.setText(year + "-" + (month + 1) + "-"
						+ day);
			}
		};
		
		/**
		 * 修改宝宝生日
		 */
		private void modifyBirthday(){
			pd.show();
			
			// The trimmed date text and the uid resolved in onCreateView are sent as query
			// parameters.
			HttpUriRequest get = new HttpGet("http://203.0.113.10/saveUser.do?ui.babyBirthdate="+tvDate.getText().toString().trim()+"&ui.id="+uid);
			HttpTool.request(getActivity(), get, saveResult);
		}
		
		/**
		 * A failed request only closes the progress dialog; no message is shown and the screen
		 * stays open.
		 */
		private ResultInterface saveResult = new ResultInterface() {
			public void success(final String data) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						dealData(data);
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
		};
		
		/**
		 * Empty data, or JSON that fails to parse, skips straight to dismissing the dialog with no
		 * toast. A returnFlag of 1 updates and persists MyApp.user even if the fragment is
		 * detached, but the keyboard and navigation steps need a live activity. Any parsed reply
		 * shows its returnMsg, including failures.
		 */
		private void dealData(String data){
			int returnFlag = 0;
			String returnMsg = "";
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject json = new JSONObject(data);

					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");

					if (returnFlag == 1) {
						MyApp.user.setBabyBirthdate(tvDate.getText().toString());
						ObjectTool.putObject(MyApp.user);
					}
					if (returnFlag == 1 && getActivity() != null) {
						//隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tvDate.getWindowToken(),0);
						// Going back removes this fragment and returns to the previous screen.
						getActivity().onBackPressed();
					}
					ToastUtils.showMsg(returnMsg);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			// Reached on every path, so the dialog is closed whether parsing worked or not.
			if(pd!=null&&pd.isShowing()){
				pd.dismiss();
			}
		}
}
