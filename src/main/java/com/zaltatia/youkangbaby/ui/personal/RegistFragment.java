/*
 * First registration step: collects phone, SMS code, password and confirmation, and requests an
 * SMS code from the server. Valid input is not sent to the server here; it is bundled and handed
 * to RegistSecondFragment through PersonalActivity.launcher. Replies and timer ticks reach
 * mHandler as Messages whose what is a Command ordinal, mapped back with Command.values(). A
 * successful send posts START_TIME, which starts a one-second timer whose ADD_TIME ticks count the
 * label down. The SMS receiver, live between onResume and onPause, fills the code field and posts
 * STOP_TIME.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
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
 * 
 * @description 注册界面
 */
public class RegistFragment extends Fragment implements View.OnClickListener {

	/**
	 * Back arrow from the host activity's layout; pressing it stops the countdown and finishes the
	 * activity.
	 */
	private ImageView ivBack;
	/**
	 * Shared title-bar button, relabeled in onCreateView and hidden again in onPause.
	 */
	private TextView tvSure;

	/*
	 * 用户输入框
	 */
	private EditText edtPhone, edtVerify, edtPassword, edtConfirm;

	/*
	 * 倒计时
	 */
	private TextView txtVerify;
	/**
	 * Countdown seconds left, set back to 60 by every call to stopTime.
	 */
	private int delay = 60;
	private Timer timer;

	/**
	 * Senders put an ordinal in what, and handleMessage indexes values() with it, so each what
	 * must lie from 0 to 4.
	 */
	private enum Command {
		FAILED, SUCCESS, START_TIME, ADD_TIME, STOP_TIME
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			super.handleMessage(msg);
			// A what outside the range of values() would throw ArrayIndexOutOfBoundsException
			// here.
			switch (Command.values()[msg.what]) {
			case FAILED:
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case SUCCESS:
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
				getActivity().onBackPressed();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case START_TIME:
				startTime();
				break;
			case ADD_TIME:
				addTime();
				break;
			case STOP_TIME:
				stopTime();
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
	 * Calling stopTime first resets delay to 60, so a repeated START_TIME restarts the count from
	 * 60.
	 */
	private void startTime() {
		stopTime();// 先暂停倒计时 再开始 确保只有一个定时器在执行
		timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread; the label is changed by addTime on the handler's
				// thread.
				mHandler.sendEmptyMessage(Command.ADD_TIME.ordinal());
			}
		}, 0, 1000);
	}

	private void addTime() {
		// Starting from 60, the label reads "60秒后可重新获取" and so on down to "1". The following tick
		// finds delay at 0 and stops. While counting, the label no longer matches the idle text,
		// so requestVerifyCode refuses.
		if (delay > 0) {
			txtVerify.setText(String.valueOf(delay--) + "秒后可重新获取");
			txtVerify.setTextColor(getResources().getColor(R.color.bg_gray));
		} else {
			stopTime();
			txtVerify.setTextColor(getResources().getColor(R.color.bg_price));
		}
	}

	/**
	 * Works when no timer is running, so every stop path can call it unconditionally.
	 */
	private void stopTime() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		delay = 60;
		txtVerify.setText("获取验证码");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView title = (TextView) getActivity().findViewById(R.id.tv_title);
		Bundle data = getArguments();
		// Arguments keyed by this class's name replace the default title.
		if (null != data && data.containsKey(getClass().getName())) {
			String t = data.getString(getClass().getName());
			title.setText(t);
		} else {
			title.setText("注册");
		}
		ivBack = (ImageView) getActivity().findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		tvSure = (TextView) getActivity().findViewById(R.id.tv_sure);
		tvSure.setText("下一步");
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
		stopTime();
		// stopTime cancels future ticks; removeMessages drops ticks already queued on the handler.
		mHandler.removeMessages(Command.ADD_TIME.ordinal());
	}

	@Override
	public void onPause() {
		super.onPause();
		tvSure.setVisibility(View.INVISIBLE);
		// Unregisters the receiver registered in onResume, keeping the two calls paired.
		getActivity().unregisterReceiver(sms);
	}

	@Override
	public void onResume() {
		super.onResume();
		tvSure.setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(999);
		getActivity().registerReceiver(sms, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The timer is stopped before finishing, so no ticks outlive the activity.
			stopTime();
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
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

	private ResultInterface registResult = new ResultInterface() {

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
			if (returnFlag == 1) {
				msg.what = Command.SUCCESS.ordinal();
			} else {
				msg.what = Command.FAILED.ordinal();
			}
			if (!TextUtils.isEmpty(returnMsg)) {
				msg.obj = returnMsg;
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			ToastUtils.showMsg(errorMsg);
		}
	};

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
			// Only returnFlag 1 starts the countdown; an empty or unparsable reply falls to FAILED
			// with the server's message.
			if (returnFlag == 1) {
				mHandler.sendEmptyMessage(Command.START_TIME.ordinal());
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = Command.FAILED.ordinal();
				msg.obj = returnMsg;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			// Transport errors show a toast directly, without passing through mHandler.
			ToastUtils.showMsg(errorMsg);
		}
	};

	/**
	 * 
	 * @function 发送验证码
	 * @access private
	 * @return void
	 */
	private synchronized void requestVerifyCode() {
		// The label text acts as the guard: only the idle text lets a new code request through.
		String verify = txtVerify.getText().toString();
		if ("获取验证码".equals(verify)) {
			String phone = edtPhone.getText().toString();
			if (StringUtils.isPhone(phone)) {
				HttpUriRequest request = new HttpGet(
						"http://203.0.113.10/sendSms.do?tag=login&phone=" + phone);
				// The countdown does not start here; it waits for the server to confirm the send.
				HttpTool.request(getActivity(), request, verifyResult);
			}
		} else {
			ToastUtils.showMsg("验证码正在发送，请稍后···");
		}
	}

	/*
	 * 校验输入后进入注册第二步
	 */
	private void requestRegist() {
		String phone = edtPhone.getText().toString();
		String verifyCode = edtVerify.getText().toString();
		String password = edtPassword.getText().toString();
		String rePassword = edtConfirm.getText().toString();
		// All three checks run together; any rejection returns silently, and only a password
		// mismatch shows a toast.
		if (StringUtils.isPhone(phone) && StringUtils.isCode(verifyCode)
				&& StringUtils.isPassword(password)) {
			if (password.equals(rePassword)) {
				UserInfo userInfo = new UserInfo();
				userInfo.setPhone(phone);
				userInfo.setPassword(password);
				Bundle bundle = new Bundle();
				// RegistSecondFragment must read these same three keys to finish registration.
				bundle.putSerializable("register_user", userInfo);
				bundle.putString("register_code", verifyCode);
				bundle.putString("register_repassword", rePassword);
				((PersonalActivity) getActivity()).launcher(
						RegistSecondFragment.class, bundle, true);
			} else {
				ToastUtils.showMsg("两次密码输入不一致");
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
			if (null != bundle) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				// Each PDU in the extras becomes one SmsMessage.
				SmsMessage[] messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				for (SmsMessage message : messages) {
					if (message.getOriginatingAddress().endsWith("00511")) {
						String msg = message.getMessageBody();
						// The first six-digit run in the body is used as the code, e.g. "123456"
						// from "code 123456".
						Pattern p = Pattern.compile("[0-9]{6}");
						Matcher m = p.matcher(msg);
						if (m.find()) {
							edtVerify.setText(m.group());
							// Stopping the countdown restores the idle label, so a new code can be
							// requested.
							mHandler.sendEmptyMessage(Command.STOP_TIME
									.ordinal());
						}
					}
				}
			}
		}
	};

}
