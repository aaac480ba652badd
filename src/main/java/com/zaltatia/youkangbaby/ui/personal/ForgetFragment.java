/*
 * Password-reset screen inside a host activity that owns the title and confirm button. The user
 * asks for an SMS code for a phone number, then submits the phone, code and new password. A
 * successful code request starts a daemon Timer that sends -1 to mHandler every second; the
 * handler counts the verify label down from 60, and the label text also gates new requests. While
 * resumed, an SMS receiver fills in the code from matching messages and sends -2 to stop the
 * countdown. Timer ticks and success callbacks reach the views only through mHandler messages.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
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

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ToastUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetFragment extends Fragment implements View.OnClickListener{
	private EditText edtPhone, edtVerify;
	private EditText edtPassword, edtConfirm;
	
	private TextView txtVerify;
		
	private Timer timer;
	/**
	 * Seconds left in the countdown; reset to 60 whenever the countdown ends or is stopped.
	 */
	private int delay = 60;
	
	private View tvSure;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((TextView) getActivity().findViewById(R.id.tv_title)).setText("忘记密码");
		
		tvSure = getActivity().findViewById(R.id.tv_sure);
		tvSure.setOnClickListener(this);
		
		View layout = inflater.inflate(R.layout.fragment_forget, null);
		
		txtVerify = (TextView) layout.findViewById(R.id.txtVerify);
		txtVerify.setOnClickListener(this);
		
		edtPhone = (EditText) layout.findViewById(R.id.edtPhone);
		edtVerify = (EditText) layout.findViewById(R.id.edtVerify);
		edtPassword = (EditText) layout.findViewById(R.id.edtPassword);
		edtConfirm = (EditText) layout.findViewById(R.id.edtConfirm);
		
		return layout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// dispatchMessage runs the -2 case at once on this thread, cancelling the timer so no new
		// ticks are queued. Ticks already queued are then removed, so none touch the label after
		// the view is destroyed.
		mHandler.dispatchMessage(mHandler.obtainMessage(-2));// 停止倒计时
		mHandler.removeMessages(-1);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		tvSure.setVisibility(View.INVISIBLE);
		// Paired with the registration in onResume, so codes are filled in only while this
		// fragment is in front.
		getActivity().unregisterReceiver(sms);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		tvSure.setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");   
        // A priority of 999 ranks this receiver ahead of lower-priority receivers for the same
        // broadcast.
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
			requestReset();
			break;
		}
	}
	
	/**
	 * The label doubles as state: it reads "获取验证码" only when no countdown is running. During a
	 * countdown it shows a number, so a tap only toasts. An invalid phone sends nothing from this
	 * method.
	 */
	private synchronized void requestVerifyCode(){
		if("获取验证码".equals(txtVerify.getText().toString())){
			String phone = edtPhone.getText().toString();
			if(StringUtils.isPhone(phone)){
				
				HttpUriRequest get = new HttpGet("http://203.0.113.10/sendSms.do"+"?tag=password"+"&phone="+phone);
				HttpTool.request(getActivity(), get, verifyResult);
			}
			
		}
		else{
			ToastUtils.showMsg("验证码正在发送，请稍后···");
		}
	}
	
	/**
	 * Checks run in order (phone, code, password, confirmation) and the first failure stops the
	 * request; only the mismatch toast is raised here.
	 */
	private void requestReset(){
		String phone = edtPhone.getText().toString();
		if(!StringUtils.isPhone(phone))
			return;
		
		String verify = edtVerify.getText().toString();
		if(!StringUtils.isCode(verify))
			return;
		
		String password = edtPassword.getText().toString();
		if(!StringUtils.isPassword(password))
			return;
		
		String confirm = edtConfirm.getText().toString();
		if(!confirm.equals(password)){
			ToastUtils.showMsg("两次输入的密码不一致！");
			return;
		}
		
		// The tag travels in the URL; phone, code and password go as POST parameters.
		String url = "http://203.0.113.10/changePassword.do"+"?tag=password";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("code", verify);
		paramMap.put("phone", phone);
		paramMap.put("password", password);
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
		HttpTool.request(getActivity(), req, resetResult);		
	}
	
	private ResultInterface resetResult = new ResultInterface(){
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
			if(returnFlag==1){
				mHandler.sendEmptyMessage(-3);
			}
			// The reply is forwarded with what set to returnFlag: 1 closes the screen, 0 and 2
			// toast and other values are ignored. An empty returnMsg sends nothing, so even flag 1
			// then leaves the screen open.
			if(!TextUtils.isEmpty(returnMsg)){
				Message msg = mHandler.obtainMessage();
				msg.what = returnFlag;
				msg.obj = returnMsg;
				mHandler.sendMessage(msg);
			}	
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			// The error text is shown as given, and the countdown is not started.
			ToastUtils.showMsg(errorMsg);
		}
	};
	
	private ResultInterface verifyResult = new ResultInterface(){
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
			if(returnFlag==1){
				// A daemon timer with no initial delay and a 1000 ms period, so the first tick
				// arrives at once and the label changes right after the reply.
				timer = new Timer(true);
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						mHandler.sendEmptyMessage(-1);
					}
				}, 0, 1000);
			}
			else{
				
				// Any flag other than 1 is forwarded with its message, so 0 or 2 shows the
				// server's reason.
				Message msg = mHandler.obtainMessage();
				msg.what = returnFlag;
				msg.obj = returnMsg;
				mHandler.sendMessage(msg);
			}	
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			ToastUtils.showMsg(errorMsg);
		}
	};
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				ToastUtils.showMsg(String.valueOf(msg.obj));						
				break;
			case 1://忘记密码成功
				
				if (getActivity() == null) {
					break;
				}
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtPassword.getWindowToken(),0);
				getActivity().onBackPressed();
				break;
			case 2:
				ToastUtils.showMsg(String.valueOf(msg.obj));				
				break;
			case -1://验证码倒计时
				// With delay at 60 the first tick shows "60" and leaves 59; the sixtieth tick
				// shows "1" and leaves 0. The sixty-first tick cancels the timer and restores the
				// label, so requests are blocked for about a minute.
				if(delay>0){
					txtVerify.setText(String.valueOf(delay--));
				}
				else{
					if(timer!=null){
						timer.cancel();
						timer = null;
					}
					
					delay = 60;
					txtVerify.setText("获取验证码");
				}
				break;
			case -2://已收到验证码，停止倒计时
				// Same reset as the end of the countdown, so a code can be requested again at
				// once.
				if(timer!=null){
					timer.cancel();
					timer = null;
				}
				delay = 60;
				txtVerify.setText("获取验证码");
				break;
			}				
		}
		
	};
	
	private BroadcastReceiver sms = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
            if (bundle != null) {
//                            从广播中获取短信内容，短信内容被封装在pdus中
                Object[] pdus = (Object[]) bundle.get("pdus");
                // Each entry in pdus holds one raw PDU that createFromPdu turns into a message.
                SmsMessage[] sms = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    byte[]  pdu = (byte[]) pdus[i];
//                            PDU短信模式（Protocol DataUnit）
                    sms[i] = SmsMessage.createFromPdu(pdu);
                }

                for (SmsMessage message : sms) {
                    // Only senders whose address ends in this fixed suffix count, and the first
                    // run of six digits in the body is used, so "code 123456, valid" yields
                    // "123456".
                    if (message.getOriginatingAddress().endsWith("00511")) {
                        String msg = message.getMessageBody();
                        Pattern p = Pattern.compile("[0-9]{" + 6 + "}");
                        Matcher m = p.matcher(msg);
                        if (m.find()) {
                        	edtVerify.setText(m.group());
                        	// Stops the countdown once the code is filled in, as the -2 case does
                        	// in onDestroyView.
                        	mHandler.sendEmptyMessage(-2);
                        }
                    }
                }
            }
        }
	};	

}
