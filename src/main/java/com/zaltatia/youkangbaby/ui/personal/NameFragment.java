/*
 * Edits the signed-in user's nickname, starting from the value stored in MyApp. The activity's
 * confirm button either posts the new name to the server or, if it is unchanged, reports success
 * at once. The server reply is parsed into a Message handled by mHandler: success hides the
 * keyboard, goes back and shows the message, and failure only shows it. The confirm button belongs
 * to the host activity and is shown only while this fragment is resumed.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 昵称
 */
public class NameFragment extends Fragment implements OnClickListener {

	private EditText edtName;
	private UserInfo user;

	private View tvSure;

	/**
	 * The ordinals FAILED = 0 and SUCCESS = 1 are the msg.what values that mHandler's cases 0 and
	 * 1 handle.
	 */
	private enum Command {
		FAILED, SUCCESS
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case 1:
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
				getActivity().onBackPressed();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;

			default:
				break;
			}
		};
	};
	private ResultInterface result = new ResultInterface() {

		@Override
		public void success(String s) {
			Message msg = mHandler.obtainMessage();

			// These defaults make an empty or unparsable reply count as FAILED with no message.
			int returnFlag = 0;
			String returnMsg = "";
			UserInfo u = null;
			JSONObject json = null;
			if (!TextUtils.isEmpty(s)) {
				try {
					json = new JSONObject(s);
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			if (returnFlag == 1) {
				msg.what = Command.SUCCESS.ordinal();

				try {
					// json is non-null here, because returnFlag can only be 1 after it parsed.
					u = JsonTool.readJsonObject(json.getJSONObject("userInfo"),
							UserInfo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (u != null) {
					// The shown user object gets the new nickname, and ObjectTool stores the
					// UserInfo the server returned.
					user.setNickName(u.getNickName());
					ObjectTool.putObject(u);
				}
			} else {
				msg.what = Command.FAILED.ordinal();
			}

			// With an empty server message, msg.obj stays unset.
			if (!TextUtils.isEmpty(returnMsg)) {
				msg.obj = returnMsg;
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void failed(int i, String s) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((TextView) getActivity().findViewById(R.id.tv_title)).setText("昵称");

		View layout = inflater.inflate(R.layout.fragment_name, null);
		user = MyApp.getUserInfo();
		edtName = (EditText) layout.findViewById(R.id.edtName);
		edtName.setText(user.getNickName());
		// tv_sure is looked up in the activity, not this fragment's layout, because the title bar
		// belongs to the host.
		tvSure = getActivity().findViewById(R.id.tv_sure);
		tvSure.setOnClickListener(this);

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

		switch (v.getId()) {
		case R.id.tv_sure:
			String name = edtName.getText().toString();
			// Names rejected by StringUtils.isName get no request and no message.
			if (StringUtils.isName(name)) {
				// An unchanged name skips the request but sends the same SUCCESS message, so the
				// screen closes as after a real save.
				if (!name.equals(user.getNickName())) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					String id = user.getId();
					// The new nickname is sent in the POST body, while the user id is in the query
					// string.
					params.put("ui.nickName", name);
					HttpUriRequest request = HttpTool.getHttpUriRequest(
							"http://203.0.113.10/saveUser.do?ui.id=" + id,
							null, params, "post");
					HttpTool.request(getActivity(), request, result);
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = Command.SUCCESS.ordinal();
					msg.obj = "保存成功";
					mHandler.sendMessage(msg);
				}

			}

			break;
		}
	}

}
