/*
 * Second registration step: it collects the invitation code, the parent name and the baby birth
 * date, then posts a registration request using the verification code, the re-entered password and
 * the UserInfo handed over from the previous step. A daemon Timer, the HTTP result callbacks and
 * an SMS receiver all report to the UI through mHandler. Each message is a Command ordinal that
 * drives the 60-second countdown on txtVerify, an error toast or the success exit. onCreateView
 * must have run before any message arrives, since the handler touches dialog and txtVerify. The
 * SMS receiver is registered in onResume and unregistered in onPause, so those two calls stay
 * paired.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistSecondFragment extends Fragment implements View.OnClickListener {
	@SuppressWarnings("unused")
	private TextView txtVerify, tvSure;
	private EditText edtPhone, edtVerify, edtConfirm;
	private UserInfo userInfo;
	private String code, rePassword;
	private TextView edtPassword;
	private int year;
	private int month;
	private int day;
	/**
	 * Countdown seconds remaining: addTime shows the value and then decrements it, and stopTime
	 * resets it to 60.
	 */
	private int delay = 60;

	private Timer timer;
	private ProgressDialog dialog;
	/**
	 * Created on the fragment's thread, so the Timer and network callbacks send messages here
	 * instead of touching views. msg.what must be a Command ordinal because values()[what] indexes
	 * the enum. The progress dialog is dismissed first on every message, countdown ticks included.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			dialog.dismiss();
			super.handleMessage(msg);
			switch (Command.values()[msg.what]) {
			case STOP_TIME:
				stopTime();
				break;
			case START_TIME:
				startTime();
				break;
			case ADD_TIME:
				addTime();
				break;
			case FAILED:
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case SUCCESS:
				try {
					// Leaves this step by a back press, then toasts. Any exception, for example
					// getActivity() returning null after the fragment has been detached, is
					// swallowed.
					getActivity().onBackPressed();
					ToastUtils.showMsg(String.valueOf(msg.obj));
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Cancels any running timer first so only one ticks at a time. The new daemon Timer posts
	 * ADD_TIME immediately and then every 1000 ms, and the tick goes through mHandler because the
	 * Timer thread must not touch views.
	 */
	private void startTime() {
		stopTime();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(Command.ADD_TIME.ordinal());
			}
		}, 0, 1000);

	}

	/**
	 * With delay at 60, the first tick shows 60 and leaves 59. The tick that finds 0 calls
	 * stopTime, so the label counts from 60 down to 1 and then returns to the idle text, about 61
	 * seconds after the start.
	 */
	private void addTime() {
		if (delay > 0) {
			txtVerify.setText(String.valueOf(delay--));
		} else {
			stopTime();
		}
	}

	private void stopTime() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		delay = 60;
		// Restoring this exact text matters because requestVerifyCode only sends a new request
		// when the label equals it.
		txtVerify.setText("获取验证码");
	}

	/**
	 * Messages carry ordinal() and the handlers map them back with values()[what], so reordering
	 * these constants changes which case runs. An empty obtainMessage() has what 0, which maps to
	 * FAILED.
	 */
	private enum Command {
		FAILED, SUCCESS, START_TIME, ADD_TIME, STOP_TIME
	}

	private String initStartDateTime = "2013年9月3日 14:44"; // 初始化开始时间
	/**
	 * initEndDateTime is handed to the custom date picker dialog opened from edtPassword.
	 */
	private String initEndDateTime = "2015年1月1日 12:00"; // 初始化结束时间

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title and the confirm button belong to the host activity, so they are looked up
		// there rather than in this layout.
		TextView tvTitle = (TextView) getActivity()
				.findViewById(R.id.tv_title);

		Bundle args = getArguments();
		if (args != null && args.containsKey(getClass().getName())) {
			String title = args.getString(getClass().getName());
			tvTitle.setText(title);
		} else {
			tvTitle.setText("注册");
		}
		// 接收上个页面的数据
		if (args != null) {
			// When arguments exist these keys must be present, because get() returns null for a
			// missing key and toString() would then throw.
			code = args.get("register_code").toString();
			rePassword = args.get("register_repassword").toString();
			userInfo = (UserInfo) args.get("register_user");
		}
		// This step takes over the shared tv_sure button by relabelling it and routing its clicks
		// to onClick here.
		tvSure = (TextView) getActivity().findViewById(R.id.tv_sure);
		tvSure.setText("完成");
		tvSure.setOnClickListener(this);

		View layout = inflater.inflate(R.layout.fragment_registsecond, null);
		txtVerify = (TextView) layout.findViewById(R.id.txtVerify);
		edtPhone = (EditText) layout.findViewById(R.id.edtPhone);
		edtVerify = (EditText) layout.findViewById(R.id.edtVerify);
		edtPassword = (TextView) layout.findViewById(R.id.edtPassword);
		Calendar.getInstance();
		// 首次点击后才挂上打开日期选择框的监听
		edtPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtPassword.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						com.zaltatia.youkangbaby.view.DatePickerDialog dateTimePicKDialog = new com.zaltatia.youkangbaby.view.DatePickerDialog(getActivity(),initEndDateTime);
						dateTimePicKDialog.dateTimePicKDialog(edtPassword) ;
					}
				});
			}
		});
		edtConfirm = (EditText) layout.findViewById(R.id.edtConfirm);
		// Created once here, shown by requestRegist, and dismissed by mHandler on any message.
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("请耐心等待···");
		return layout;
	}

	// 日期选择器对话框关闭事件监听
	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker dp, int myyear, int monthOfYear,
				int dayOfMonth) {
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDate();
		}

		// 当DatePickerDialog关闭时，更新日期显示
		private void updateDate() {
			// monthOfYear is zero-based, hence the +1: a year of 2014, month 0 and day 5 displays
			// as 2014-1-5.
			edtPassword.setText(year + "-" + (month + 1) + "-" + day);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		tvSure.setVisibility(View.INVISIBLE);
		// Must match the registerReceiver call in onResume, because unregistering a receiver that
		// is not registered throws.
		getActivity().unregisterReceiver(sms);
	}

	@Override
	public void onResume() {
		super.onResume();
		tvSure.setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Priority 999 asks to receive the SMS broadcast ahead of lower-priority receivers.
		filter.setPriority(999);
		getActivity().registerReceiver(sms, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtVerify:
			requestVerifyCode();
			break;
		case R.id.tv_sure:
			requestRegist();
			break;
		default:
			break;
		}
	}

	/**
	 * The label text doubles as state. Only the idle label allows a request, so taps during the
	 * countdown just toast. A phone number that fails StringUtils.isPhone is dropped without any
	 * message.
	 */
	private synchronized void requestVerifyCode() {
		if ("获取验证码".equals(txtVerify.getText().toString())) {
			String phone = edtPhone.getText().toString();
			if (StringUtils.isPhone(phone)) {
				HttpUriRequest httpGet = new HttpGet("http://203.0.113.10/"
						+ "sendSms.do?tag=login&phone=" + phone);
				HttpTool.request(getActivity(), httpGet, verifyResult);
			}
		} else {
			ToastUtils.showMsg("验证码正在发送，请稍后···");
		}
	}

	private ResultInterface verifyResult = new ResultInterface() {
		@Override
		public void failed(int errorCode, String errorMsg) {
			ToastUtils.showMsg(errorMsg);
		}

		// returnFlag stays 0 when data is empty or unparsable, so such replies go to FAILED with
		// an empty message. Only a returnFlag of 1 starts the countdown.
		public void success(String data) {
			int returnFlag = 0;
			String returnMsg = "";
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject json = new JSONObject(data);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (returnFlag == 1) {
				mHandler.sendEmptyMessage(Command.START_TIME.ordinal());
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = Command.FAILED.ordinal();
				msg.obj = returnMsg;
				mHandler.sendMessage(msg);
			}
		}
	};
	
	private ResultInterface registResult = new ResultInterface() {
		@Override
		public void failed(int errorCode, String errorMsg) {
			mHandler.sendMessage(mHandler.obtainMessage(Command.FAILED.ordinal(), errorMsg));
		}

		// With returnFlag 1 and a userInfo object, this sets the login flag, copies the JSON into
		// MyApp's shared UserInfo, persists it and opens PersonalActivity before posting SUCCESS.
		// With returnFlag 1 but no userInfo, msg keeps what 0 and is handled as FAILED with a null
		// obj.
		public void success(String data) {
			int returnFlag = 0;
			String returnMsg = "";
			JSONObject userInfo = null, json = null;
			if (!TextUtils.isEmpty(data)) {
				try {
					json = new JSONObject(data);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Message msg = mHandler.obtainMessage();
			if (returnFlag == 1) {
				try {
					userInfo = json.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (userInfo != null) {
					MyApp.isLogin = true;
					UserInfo info = MyApp.getUserInfo();
					JsonTool.writeJson(userInfo, info);
					ObjectTool.putObject(info);
					if (getActivity() != null) {
						Intent personalIntent = new Intent(getActivity(), PersonalActivity.class);
						startActivity(personalIntent);
					}
					msg.what = Command.SUCCESS.ordinal();
					msg.obj = "注册成功";
				}
			} else {
				msg.what = Command.FAILED.ordinal();
				msg.obj = returnMsg;
			}
			mHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver sms = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// pdus is read whenever extras exist. Each PDU is rebuilt into an SmsMessage before
			// the messages are checked.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] sms = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				for (SmsMessage message : sms) {
					// Only a sender address ending in this fixed suffix is considered. The first
					// run of six digits in the body replaces code and stops the countdown, and a
					// later matching message in the same broadcast overwrites it.
					if (message.getOriginatingAddress().endsWith("00511")) {
						String msg = message.getMessageBody();
						Pattern p = Pattern.compile("[0-9]{6}");
						Matcher m = p.matcher(msg);
						if (m.find()) {
							code = m.group();
							mHandler.sendEmptyMessage(Command.STOP_TIME
									.ordinal());
						}
					}
				}
			}
		}
	};

	/**
	 * Checks run in this order: the phone from the passed-in userInfo, the code (from the
	 * arguments or from an SMS), the password format, the match with rePassword, then a non-empty
	 * parent name. Only the last two failures show a toast; the others return silently. Name and
	 * birth date are written into userInfo before any check, so userInfo changes even when a check
	 * fails.
	 */
	private void requestRegist() {
		String invitationCode = edtPhone.getText().toString();  //邀请码
		String name = edtVerify.getText().toString();   // 家长姓名
		String birthDate = edtPassword.getText().toString();  //宝宝生日
		userInfo.setName(name);
		userInfo.setBabyBirthdate(birthDate);
		String phone = userInfo.getPhone();
		if (StringUtils.isPhone(phone)) {
			String verify = code;
			if (StringUtils.isCode(verify)) {
				String password = userInfo.getPassword();
				if (StringUtils.isPassword(password)) {
					if (password.equals(rePassword)) {
						if(TextUtils.isEmpty(userInfo.getName())){
							ToastUtils.showMsg("请输入家长姓名");
						}else{
						// Code, phone and the optional invitation code and birth date go in the
						// query string, while name and password are sent as POST parameters.
						StringBuilder url = new StringBuilder("http://203.0.113.10/"
								+ "saveUser.do?tag=login&code=" + verify);
						url.append("&ui.phone=").append(phone);
						if (!TextUtils.isEmpty(invitationCode)) {
							url.append("&ui.invitationCode=").append(invitationCode);
						}
						if(!TextUtils.isEmpty(birthDate)){
							url.append("&ui.babyBirthdate=").append(birthDate);
						}

						HashMap<String,Object> params = new HashMap<String,Object>();
						params.put("ui.name", name);
						params.put("ui.password", password);
						HttpUriRequest request = HttpTool.getHttpUriRequest(url.toString(), null, params, "post");
						HttpTool.request(getActivity(),
								request, registResult);
						dialog.show();}
					} else {
						ToastUtils.showMsg("两次输入的密码不一致！");
					}
				}
			}
		}
	}

}
