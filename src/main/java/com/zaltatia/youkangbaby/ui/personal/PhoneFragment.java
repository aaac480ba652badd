/*
 * Binds a phone number and a new password to a user id. The user asks for an SMS code, then
 * submits phone, code, password and confirmation; both requests go out through HttpTool. Each
 * asynchronous reply, and each tick of a one-second countdown, reaches the fragment as a Message
 * on mHandler whose what is a Command ordinal. The verify label's own text acts as the lock, since
 * only the idle text allows a new code request. An SMS receiver, live between onResume and
 * onPause, fills in the code and stops the countdown; a successful bind updates and stores
 * MyApp.user and leaves the screen.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功  能: 手机绑定
 */
public class PhoneFragment extends Fragment implements View.OnClickListener {

	/**
	 * Belongs to the host activity's layout, not this fragment's, so it is shown in onResume and
	 * hidden in onPause.
	 */
	private View tvSure;

	/*
	 * 用户输入框
	 */
	private EditText edtPhone, edtVerify, edtPassword, edtConfirm;

	/*
	 * 倒计时
	 */
	private TextView txtVerify;
	/**
	 * Seconds left on the countdown. It drops by one per tick and goes back to 60 whenever the
	 * countdown ends or restarts.
	 */
	private int delay = 60;
	/**
	 * Null whenever no countdown is running; every stop path cancels it and sets it back to null.
	 */
	private Timer timer;

	/**
	 * Target user id, taken from the arguments when present, otherwise from the logged-in user.
	 */
	private String uid;

	/**
	 * handleMessage switches on the literal ordinals 0 to 3, so reordering these constants changes
	 * which case each sender reaches.
	 */
	private enum Command {
		BIND, SEND, TIMER, ERROR
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, timer ticks included, so any reply or tick closes the
			// progress dialog.
			dialog.dismiss();
			switch (msg.what) {
			case 0: // BIND
				// arg1 carries returnFlag, and only 1 counts as success. A reply that fails to
				// parse leaves it at 0, so the stored user stays unchanged.
				if (msg.arg1 == 1) {
					MyApp.user.setPassword(edtPassword.getText().toString());
					MyApp.user.setPhone(edtPhone.getText().toString());
					ObjectTool.putObject(MyApp.user);
				}
				// The reply can arrive after the fragment has been detached, when getActivity()
				// returns null.
				if (msg.arg1 == 1 && getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
					getActivity().onBackPressed();
				}
				// When returnMsg was empty, obj stays null and String.valueOf shows the text
				// "null".
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case 1: // SEND
				if (msg.arg1 == 1) {
					timer();
				}
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case 2: // TIMER
				// arg1 0 is a stop request (from the SMS receiver or onDestroyView); arg1 1 is a
				// tick.
				if (msg.arg1 == 0) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					delay = 60;
					txtVerify.setText("获取验证码");
				} else if (msg.arg1 == 1) {
					if (delay > 0) {
						// Post-decrement shows 60 on the first tick and 1 on the sixtieth. On the
						// sixty-first tick delay is 0, so the branch below resets the label, about
						// 60 seconds after the start.
						txtVerify.setText(String.valueOf(delay--));
					} else {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						delay = 60;
						txtVerify.setText("获取验证码");
					}
				}
				break;
			case 3: // ERROR
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;

			default:
				break;
			}
		}

	};

	/*
	 * 对话框
	 */
	private ProgressDialog dialog;

	/**
	 * Cancels any earlier timer first, so only one countdown posts ticks. Timer(true) runs on a
	 * daemon thread, and the zero initial delay makes the first tick immediate.
	 */
	private void timer() {
		if (timer != null) {
			timer.cancel();
			delay = 60;
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread and only posts a tick; the label changes in
				// handleMessage.
				Message msg = mHandler.obtainMessage();
				msg.what = Command.TIMER.ordinal();
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title view belongs to the host activity and is shared with other screens.
		TextView title = (TextView) getActivity().findViewById(R.id.tv_title);
		Bundle data = getArguments();
		// Arguments keyed by this class's name give the uid, and those keyed by String's class
		// name give the title.
		if (null != data && data.containsKey(getClass().getName())) {
			uid = data.getString(getClass().getName());
			String t = data.getString(String.class.getName());
			title.setText(t);
		} else {
			uid = MyApp.getUserInfo().getId();
			title.setText("绑定手机");
		}
		tvSure = getActivity().findViewById(R.id.tv_sure);
		tvSure.setOnClickListener(this);

		View layout = inflater.inflate(R.layout.fragment_regist, null);
		txtVerify = (TextView) layout.findViewById(R.id.txtVerify);
		txtVerify.setOnClickListener(this);
		edtPhone = (EditText) layout.findViewById(R.id.edtPhone);
		edtVerify = (EditText) layout.findViewById(R.id.edtVerify);
		edtPassword = (EditText) layout.findViewById(R.id.edtPassword);
		edtConfirm = (EditText) layout.findViewById(R.id.edtConfirm);
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("请耐心等待·····");
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// dispatchMessage calls handleMessage at once, which cancels the timer and restores the
		// label. removeMessages then drops ticks that were already queued.
		mHandler.dispatchMessage(mHandler.obtainMessage(Command.TIMER.ordinal(), 0, 0)); // 停止倒计时
		mHandler.removeMessages(Command.TIMER.ordinal());
	}

	@Override
	public void onPause() {
		super.onPause();
		tvSure.setVisibility(View.INVISIBLE);
		// Pairs with the registration in onResume, so the receiver is only live while the fragment
		// is resumed.
		getActivity().unregisterReceiver(sms);
	}

	@Override
	public void onResume() {
		super.onResume();
		tvSure.setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// The raised priority lets this receiver see SMS_RECEIVED before lower-priority receivers.
		filter.setPriority(999);
		getActivity().registerReceiver(sms, filter);
	}

	private ResultInterface registResult = new ResultInterface() {

		@Override
		public void success(String data) {
			// Defaults stand when the body is empty or unparsable, so these cases take the failure
			// path.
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
			Message msg = mHandler.obtainMessage();
			msg.what = Command.BIND.ordinal();
			msg.arg1 = returnFlag;
			// obj stays null for an empty message.
			if (!TextUtils.isEmpty(returnMsg)) {
				msg.obj = returnMsg;
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			Message msg = mHandler.obtainMessage();
			msg.what = Command.ERROR.ordinal();
			msg.arg1 = errorCode;
			msg.obj = errorMsg;
			mHandler.sendMessage(msg);
		}
	};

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

	private ResultInterface verifyResult = new ResultInterface() {

		@Override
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
			Message msg = mHandler.obtainMessage();
			msg.what = Command.SEND.ordinal();
			msg.obj = returnMsg;
			msg.arg1 = returnFlag;
			mHandler.sendMessage(msg);
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			Message msg = mHandler.obtainMessage();
			msg.what = Command.ERROR.ordinal();
			msg.arg1 = errorCode;
			msg.obj = errorMsg;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * 
	 * 函数名: requestVerifyCode<br>
	 * 功  能：获取验证码<br>
	 * 返回值：void<br>
	 *
	 */
	private synchronized void requestVerifyCode() {
		// While counting down, the label shows digits, so this check blocks a second request until
		// the countdown ends or is stopped.
		String verify = txtVerify.getText().toString();
		if ("获取验证码".equals(verify)) {
			String phone = edtPhone.getText().toString();
			// A number that isPhone rejects sends nothing and shows no message here.
			if (StringUtils.isPhone(phone)) {
				HttpUriRequest request = new HttpGet(
						"http://203.0.113.10/sendSms.do?tag=login&phone=" + phone);
				HttpTool.request(getActivity(), request, verifyResult);
				// The dialog shown here is closed by the first message mHandler handles
				// afterwards.
				dialog.show();
			}
		} else {
			ToastUtils.showMsg("验证码正在发送，请稍后···");
		}
	}

	/**
	 * 
	 * 函数名: requestRegist<br>
	 * 功  能：注册请求<br>
	 * 返回值：void<br>
	 *
	 */
	private void requestRegist() {
		// Each nested check must pass in turn; only a password mismatch shows a toast, and other
		// rejections just return.
		String phone = edtPhone.getText().toString();
		if (StringUtils.isPhone(phone)) {
			String code = edtVerify.getText().toString();
			if (StringUtils.isCode(code)) {
				String password = edtPassword.getText().toString();
				if (StringUtils.isPassword(password)) {
					String repassword = edtConfirm.getText().toString();
					if (password.equals(repassword)) {
						// Code, phone, password and uid all go in the query string of one GET.
						HttpUriRequest request = new HttpGet(
								"http://203.0.113.10/saveUser.do?tag=login&code=" + code
								+ "&ui.phone=" + phone + "&ui.password="
								+ password + "&ui.id=" + uid);
						HttpTool.request(getActivity(), request, registResult);
						dialog.show();
					} else {
						ToastUtils.showMsg("两次输入的密码不一致！");
					}
				}
			}
		}
	}

	/*
	 * 短信接收器
	 */
	private BroadcastReceiver sms = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each entry of the pdus extra is one raw PDU byte array, decoded into an
				// SmsMessage below.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] sms = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				for (SmsMessage message : sms) {
					// Only messages whose sender address ends with this suffix are examined.
					if (message.getOriginatingAddress().endsWith("00511")) {
						String msg = message.getMessageBody();
						// Takes the first run of six digits; for a body such as "code 123456,
						// valid 5 min" it yields "123456".
						Pattern p = Pattern.compile("[0-9]{6}");
						Matcher m = p.matcher(msg);
						if (m.find()) {
							edtVerify.setText(m.group());
							// Stopping the countdown restores the idle label, so the user can ask
							// for another code.
							Message message2 = mHandler.obtainMessage();
							message2.what = Command.TIMER.ordinal();
							message2.arg1 = 0;
							mHandler.sendMessage(message2);
						}
					}
				}
			}
		}
	};
}
