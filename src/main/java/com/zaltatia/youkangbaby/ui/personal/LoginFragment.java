/*
 * Logs the user in either with phone and password or through a QQ, Sina Weibo or WeChat profile
 * fetched by ShareSDK. The password path sends a GET whose JSON reply is parsed by loginResult.
 * The third-party path runs onComplete, then queryResult, and, when the account is missing, a
 * background registration whose reply goes to registResult. Every result callback reports back by
 * posting a Message to mHandler, where what 0 means error and 1 means success; success finishes
 * the host activity with RESULT_OK. The shared fields info and regist carry profile data from
 * onComplete to the registration thread.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, PlatformActionListener {

	private EditText edtPhone;
	private EditText edtPassword;
	private CheckBox chxRemember;
	private ProgressDialog dialog;
	/**
	 * Set in onComplete to the registration query string with the platform id appended, and read
	 * later by the registration thread started from queryResult.
	 */
	private StringBuilder regist = null;
	/**
	 * Holds the third-party profile (nickname, id, picture) for registration; this is a separate
	 * object from MyApp.getUserInfo(), which receives the server's user data.
	 */
	private UserInfo info = new UserInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK must be initialised here, before onClick asks it for a platform; the loop only
		// logs the platform names that are available.
		ShareSDK.initSDK(getActivity());
		Platform[] allPlatform = ShareSDK.getPlatformList();
		for (Platform p : allPlatform) {
			Log.e("ShareSDK", p.getName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title and confirm views come from the host activity's layout, so the fragment only
		// works inside an activity that contains tv_title and tv_sure.
		TextView tvTitle = (TextView) getActivity().findViewById(R.id.tv_title);
		tvTitle.setText("个人中心");
		TextView tvSure = (TextView) getActivity().findViewById(R.id.tv_sure);
		tvSure.setVisibility(View.GONE);
		View v = inflater.inflate(R.layout.fragment_login, null);
		edtPhone = (EditText) v.findViewById(R.id.edtPhone);
		edtPassword = (EditText) v.findViewById(R.id.edtPassword);
		v.findViewById(R.id.btnLogin).setOnClickListener(this);
		chxRemember = (CheckBox) v.findViewById(R.id.chxRemember);
		chxRemember.setOnCheckedChangeListener(this);
		v.findViewById(R.id.imgQQ).setOnClickListener(this);
		v.findViewById(R.id.imgSina).setOnClickListener(this);
		v.findViewById(R.id.imgWeixin).setOnClickListener(this);
		v.findViewById(R.id.txtRegist).setOnClickListener(this);
		v.findViewById(R.id.txtForget).setOnClickListener(this);
		// A single spinner dialog serves every login path; only mHandler dismisses it, on what 0
		// or 1.
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("请耐心等待···");
		// The checkbox listener is already attached, so setChecked(true) fires onCheckedChanged,
		// which writes back the phone and password just restored.
		if (ConfigPhone.getSp(getActivity()).getBoolean(
				"remember", false)) {
			edtPhone.setText(ConfigPhone.getSp(getActivity()).getString(
					"phone", ""));
			edtPassword.setText(ConfigPhone.getSp(getActivity()).getString(
					"password", ""));
			chxRemember.setChecked(ConfigPhone.getSp(getActivity()).getBoolean(
					"remember", false));
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			String phone = edtPhone.getText().toString();
			// When either format check fails this method shows nothing and sends no request.
			if (StringUtils.isPhone(phone)) {
				String password = edtPassword.getText().toString();
				if (StringUtils.isPassword(password)) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
					HttpUriRequest req = new HttpGet(
							"http://203.0.113.10/mmlogin.do?phone=" + phone
									+ "&password=" + password);
					// The reply arrives in loginResult; the dialog stays up until mHandler gets
					// what 0 or 1.
					HttpTool.request(getActivity(), req, loginResult);
					dialog.show();
				}
			}
			break;
		case R.id.txtRegist:
			((PersonalActivity) getActivity()).launcher(RegistFragment.class,
					null, true);
			break;
		case R.id.txtForget:
			((PersonalActivity) getActivity()).launcher(ForgetFragment.class,
					null, true);
			break;
		case R.id.imgQQ:
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			if (qq == null) {
				Out.println("qq == null...");
				return;
			}
			qq.SSOSetting(false);
			qq.setPlatformActionListener(this);
			// showUser(null) asks for the authorised user's own profile, which arrives in
			// onComplete, onError or onCancel.
			qq.showUser(null);
			dialog.show();
			break;
		case R.id.imgWeixin:
			Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
			weixin.SSOSetting(false);
			weixin.setPlatformActionListener(this);
			weixin.showUser(null);
			dialog.show();
			break;
		case R.id.imgSina:
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			if (weibo == null) {
				Out.println("weibo == null...");
				return;
			}
			weibo.SSOSetting(false);
			weibo.setPlatformActionListener(this);
			weibo.showUser(null);
			dialog.show();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chxRemember:
			// Every toggle rewrites all three keys: checking stores the current field text, and
			// unchecking blanks the stored phone and password.
			SharedPreferences.Editor edit = ConfigPhone.getSp(getActivity()).edit();
			edit.putBoolean("remember", isChecked);
			if (isChecked) {
				edit.putString("phone", edtPhone.getText().toString());
				edit.putString("password", edtPassword.getText()
						.toString());
			} else {
				edit.putString("phone", "");
				edit.putString("password", "");
			}
			edit.commit();
			break;
		}
	}

	/**
	 * Uses the looper of the thread that constructs the fragment, so the UI updates below run
	 * there rather than on the network thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = null;
			switch (msg.what) {
			// Any other what value, for example returnFlag 2 from loginResult, hits default and
			// shows the toast without dismissing the dialog.
			case -1:
				break;
			case 0:// 错误
				if (msg.obj != null) {
					str = String.valueOf(msg.obj);
					ToastUtils.showMsg(str);
				}
				dialog.dismiss();
				break;
			case 1:// 登陆成功
				dialog.dismiss();
				// A reply can arrive after the fragment is detached; getActivity() is then null,
				// so the handler stops once the dialog is dismissed.
				if (getActivity() == null) {
					break;
				}
				// The credentials are saved again on success so that the values stored are the
				// ones actually used, not those typed when the box was ticked.
				if (chxRemember.isChecked()) {
					ConfigPhone
							.getSp(getActivity())
							.edit()
							.putString("password",
									edtPassword.getText().toString())
							.putString("phone",
									edtPhone.getText().toString())
							.putBoolean("remember",
									chxRemember.isChecked()).commit();
				}
				Activity a = getActivity();
				a.setResult(Activity.RESULT_OK);
				a.finish();
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				break;
			default:
				str = String.valueOf(msg.obj);
				ToastUtils.showMsg(str);
				break;
			}
		}
	};

	private ResultInterface loginResult = new ResultInterface() {

		@Override
		public void success(String str) {
			// The flag starts at 0, so an empty or unparseable reply counts as failure; returnMsg
			// stays empty in that case, so no message is sent and the dialog stays up.
			int returnFlag = 0;
			String returnMsg = "";
			JSONObject json = null;
			JSONObject userInfo = null;
			if (!TextUtils.isEmpty(str)) {
				try {
					json = new JSONObject(str);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (returnFlag == 1) {
				try {
					// json cannot be null here, because returnFlag only becomes 1 after a
					// successful parse.
					userInfo = json.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (userInfo != null) {
					MyApp.isLogin = true;
					// This local variable shadows the field; the server data goes into the
					// app-wide UserInfo, which is then persisted.
					UserInfo info = MyApp.getUserInfo();
					JsonTool.writeJson(userInfo, info);
					ObjectTool.putObject(info);
				}
			}
			if (!TextUtils.isEmpty(returnMsg)) {
				Message msg = mHandler.obtainMessage();
				msg.what = returnFlag;
				msg.obj = returnMsg;
				// arg1 tags the sender (1 login, 2 query, 3 registration); mHandler does not read
				// it.
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void failed(int errorCode, String errorInfo) {
			mHandler.sendMessage(mHandler.obtainMessage(0, errorInfo));
		}
	};

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> hashMap) {
		// A null profile map is reported as what 0 with a generic error text.
		if (hashMap != null) {
			StringBuilder url = new StringBuilder(
					"http://203.0.113.10/mmlogin.do?id=");
			regist = new StringBuilder("http://203.0.113.10/saveUser.do?");
			if (platform.getName().equals(QQ.NAME)) {
				info.setNickName(String.valueOf(hashMap.get("nickname")));
				String userIm = String.valueOf(hashMap.get("figureurl_qq_2"));
				// 从头像地址中取出QQ的id
				if (!TextUtils.isEmpty(userIm)) {
					// The id is the second-to-last path segment, e.g. "x/y/12345/100" splits to
					// [x,y,12345,100], and index length-2 gives "12345".
					String[] temp = userIm.split("/");
					info.setQqId(temp[temp.length - 2]);
				}
				info.setPicture(userIm);
				// The same id goes into both the query and the registration URL; for an
				// unrecognised platform neither URL gets an id.
				regist.append("ui.qqId=");
				regist.append(info.getQqId());
				url.append(info.getQqId());
			} else if (platform.getName().equals(SinaWeibo.NAME)) {
				info.setNickName(String.valueOf(hashMap.get("name")));
				info.setWeiboId(String.valueOf(hashMap.get("idstr")));
				info.setPicture(String.valueOf(hashMap.get("avatar_hd")));
				regist.append("ui.weiboId=");
				regist.append(info.getWeiboId());
				url.append(info.getWeiboId());
			} else if (platform.getName().equals(Wechat.NAME)) {
				info.setNickName(String.valueOf(hashMap.get("nickname")));
				info.setWeixinId(String.valueOf(hashMap.get("openid")));
				info.setPicture(String.valueOf(hashMap.get("headimgurl")));
				regist.append("ui.weixinId=");
				regist.append(info.getWeixinId());
				url.append(info.getWeixinId());
			}
			// 第一步进行账号查询
			HttpUriRequest req = new HttpGet(url.toString());
			// Registration happens only if queryResult reports that the account does not exist.
			HttpTool.request(getActivity(), req, queryResult);
		} else { // 用户资料为空 出现错误
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.obj = "未知错误";
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		msg.obj = "获取信息失败";
		mHandler.sendMessage(msg);
	}

	@Override
	public void onCancel(Platform platform, int i) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		// obj is null here, so mHandler dismisses the dialog without showing a toast.
		mHandler.sendMessage(msg);
	}

	private ResultInterface queryResult = new ResultInterface() {
		@Override
		public void success(String str) {
			int returnFlag = 0;
			String returnMsg = "";
			JSONObject json = null;
			JSONObject userInfo = null;
			if (!TextUtils.isEmpty(str)) {
				try {
					json = new JSONObject(str);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Handled like loginResult: the user data is stored and what 1 then finishes the
			// activity.
			if (returnFlag == 1) { // 用户存在 请执行登陆
				System.out.println("query");
				try {
					userInfo = json.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (userInfo != null) {
					MyApp.isLogin = true;
					// 存储数据
					JsonTool.writeJson(userInfo, MyApp.getUserInfo());
					ObjectTool.putObject(MyApp.getUserInfo());
				}
				if (!TextUtils.isEmpty(returnMsg)) {
					Message msg = mHandler.obtainMessage();
					msg.what = returnFlag;
					msg.obj = returnMsg;
					msg.arg1 = 2;
					mHandler.sendMessage(msg);
				}
			} else if (returnFlag == 2) { // 用户不存在
				System.out.println("regist");
				// 需要注册 并且上传用户头像
				// 第二步进行账号注册
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 获取图片
						Bitmap map = ImageLoader.getInstance().loadImageSync(
								info.getPicture());
						// 请求参数
						Map<String, String> params = new HashMap<String, String>();
						params.put("ui.nickName", info
								.getNickName());
						// 压缩文件
						Map<String, InputStream> files = new HashMap<String, InputStream>();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// If the image fails to load, no "pic" part is added and only the nickname
						// is posted.
						if (map != null) {
							map.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						}
						InputStream b = new ByteArrayInputStream(bos
								.toByteArray());
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (map != null) {
							files.put("pic", b);
						}
						// The application context is passed because it does not depend on the
						// fragment still being attached.
						HttpTool.postBitmap(MyApp.getApp(), regist.toString(),
								params, files, registResult);
						System.out.println(regist.toString());
					}
				}).start();
			}
		}

		@Override
		public void failed(int errorCode, String errorInfo) {
			mHandler.sendMessage(mHandler.obtainMessage(0, errorInfo));
		}
	};

	private ResultInterface registResult = new ResultInterface() {

		@Override
		public void success(String str) {
			int returnFlag = 0;
			String returnMsg = "";
			JSONObject json = null;
			JSONObject userInfo = null;
			System.out.println(str);
			if (!TextUtils.isEmpty(str)) {
				try {
					json = new JSONObject(str);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Only flag 1 is handled; any other reply sends nothing, leaving the dialog showing.
			if (returnFlag == 1) {
				try {
					userInfo = json.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (userInfo != null) {
					MyApp.isLogin = true;
					JsonTool.writeJson(userInfo, MyApp.getUserInfo());
					ObjectTool.putObject(MyApp.getUserInfo());
				}
				if (!TextUtils.isEmpty(returnMsg)) {
					Message msg = mHandler.obtainMessage();
					msg.what = returnFlag;
					msg.obj = returnMsg;
					msg.arg1 = 3;
					mHandler.sendMessage(msg);
				}
			}
		}

		@Override
		public void failed(int errorCode, String errorInfo) {
			mHandler.sendMessage(mHandler.obtainMessage(0, errorInfo));
		}
	};
}
