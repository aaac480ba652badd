/*
 * Profile screen: it fills read-only fields from MyApp's shared UserInfo, opens the editing
 * fragments through PersonalActivity, handles logout and replaces the avatar. The avatar flow is:
 * pick an image (request 0), crop it to a 200x200 bitmap (request 1), upload it with
 * HttpTool.postBitmap, then let result parse the reply and post a Command to mHandler. Between the
 * upload and the reply the cropped bitmap is parked in imgPhoto's tag. mHandler displays it on
 * SUCCESS and clears the tag on FAILED.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment implements View.OnClickListener {

	private ImageView imgPhoto;
	private String uid = null;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is mapped back through values(), so it must be a Command ordinal.
			switch (Command.values()[msg.what]) {
			case FAILED:
				imgPhoto.setTag(null);
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case SUCCESS:
				Bitmap bitmap = (Bitmap) imgPhoto.getTag();
				imgPhoto.setImageBitmap(bitmap);
				ToastUtils.showMsg(String.valueOf(msg.obj));
				
				break;
			}
		}

	};

	private enum Command {
		FAILED, SUCCESS
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView tvTitle = (TextView) getActivity()
				.findViewById(R.id.tv_title);
		((TextView) getActivity().findViewById(R.id.tv_sure))
				.setVisibility(View.GONE);
		tvTitle.setText("个人资料");

		View layout = inflater.inflate(R.layout.fragment_user, null);
		// The fields are filled only here, from the shared user object at the moment the view is
		// created.
		UserInfo user = MyApp.getUserInfo();
		TextView txtName = (TextView) layout.findViewById(R.id.txtName);
		txtName.setText(user.getNickName() + "    ");
		txtName.setOnClickListener(this);
		TextView txtPhone = (TextView) layout.findViewById(R.id.txtPhone);
		TextView mInvitationCode = (TextView) layout.findViewById(R.id.txtInvationCode);
		TextView mParentName = (TextView) layout.findViewById(R.id.txtParentName);
		TextView mBirthDate = (TextView) layout.findViewById(R.id.txtBabyBirth);
		// uid is the first non-empty value among getQqId, getWeixinId and getWeiboId, otherwise
		// getId. It is passed to the phone, password and birth-date fragments.
		if (!TextUtils.isEmpty(user.getQqId())) {
			uid = user.getQqId();
		} else if (!TextUtils.isEmpty(user.getWeixinId())) {
			uid = user.getWeixinId();
		} else if (!TextUtils.isEmpty(user.getWeiboId())) {
			uid = user.getWeiboId();
		} else {
			uid = user.getId();
		}
		txtPhone.setText(user.getPhone() + "    ");
		txtPhone.setOnClickListener(this);
		layout.findViewById(R.id.txtPassword).setOnClickListener(this);

		imgPhoto = (ImageView) layout.findViewById(R.id.imgPhoto);
		imgPhoto.setOnClickListener(this);
		String url = user.getPicture();
		if (!TextUtils.isEmpty(url)) {
			// The stored picture value is a path that is joined to the server base before loading.
			// iv_item is passed in the display options.
			ImageLoader.getInstance().displayImage("http://203.0.113.10/" + url,
					imgPhoto, MyApp.getImageOptions(R.drawable.iv_item));
		}
		mParentName.setText(user.getName() + "    ");
		mInvitationCode.setText(user.getInvitationCode() + "    ");
		// 对返回的时间按照空格切割,去掉时分秒
		String[] ss = user.getBabyBirthdate().replace(" ", ",").split(",");
		mBirthDate.setText(ss[0] + "    ");
		mBirthDate.setOnClickListener(this);
		layout.findViewById(R.id.btnLogout).setOnClickListener(this);
		return layout;
	}

	@Override
	public void onClick(View v) {
		Bundle arg;
		switch (v.getId()) {
		case R.id.btnLogout:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("确认退出吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the login flag and persists an empty UserInfo. MyApp.logout runs only
					// when the "remember" preference is false. The activity then finishes with
					// RESULT_CANCELED and a left-push animation.
					dialog.dismiss();
					MyApp.isLogin = false;
					ObjectTool.putObject(new UserInfo());
					if (!ConfigPhone.getSp(getActivity()).getBoolean(
							"remember", false)) {
						MyApp.logout();
					}
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			builder.create().show();
			break;
		case R.id.imgPhoto:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			// Request code 0 marks the pick step, which onActivityResult answers by launching the
			// crop.
			startActivityForResult(intent, 0);
			break;
		case R.id.txtName:
			((PersonalActivity) getActivity()).launcher(NameFragment.class,
					null, true);
			break;
		case R.id.txtPhone:
			arg = new Bundle();
			// The phone and password entries both open PhoneFragment and differ only in the title
			// stored under String's class name. uid is keyed by the target fragment's class name.
			arg.putString(PhoneFragment.class.getName(), uid);
			arg.putString(String.class.getName(), "绑定手机");
			((PersonalActivity) getActivity()).launcher(PhoneFragment.class,
					arg, true);
			break;
		case R.id.txtPassword:
			arg = new Bundle();
			arg.putString(PhoneFragment.class.getName(), uid);
			arg.putString(String.class.getName(), "修改密码");
			((PersonalActivity) getActivity()).launcher(PhoneFragment.class,
					arg, true);
			break;
		case R.id.txtBabyBirth:
			// 生日
			arg = new Bundle();
			arg.putString(BirthDateFragment.class.getName(), uid);
			arg.putString(String.class.getName(), "修改宝宝生日");
			((PersonalActivity) getActivity()).launcher(BirthDateFragment.class,
					arg, true);
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, such as a cancelled pick or crop, ends the flow here.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Uses the camera app's crop action, asking for a square 1:1 crop scaled to
				// 200x200 and returned inline as the "data" extra that case 1 reads.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(data.getData(), "image/*");
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 1);
				break;
			case 1:
				Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().getParcelable("data");
				// If the extras or the bitmap are missing, the flow stops before the tag is set or
				// anything is uploaded.
				if (photo == null) {
					break;
				}
				imgPhoto.setTag(photo);

				Map<String, String> params = new HashMap<String, String>();
				Map<String, InputStream> files = new HashMap<String, InputStream>();
				params.put("ui.id", MyApp.getUserInfo().getId());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encodes the bitmap as JPEG at quality 100 in memory. toByteArray copies the
				// bytes, so closing baos afterwards does not affect the stream handed to the
				// upload.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				InputStream is = new ByteArrayInputStream(baos.toByteArray());
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				files.put("pic", is);

				// Only ui.id and the "pic" part are sent. The reply comes back through result.
				HttpTool.postBitmap(getActivity(), "http://203.0.113.10/"
						+ "saveUser.do", params, files, result);
				break;
			}
		}
	}

	private ResultInterface result = new ResultInterface() {
		@Override
		public void failed(int errorCode, String errorMsg) {

		}

		// Empty or unparsable data leaves returnFlag at 0 and goes to FAILED. On success only the
		// picture path from the returned userInfo is copied into the shared user, which is then
		// persisted. msg.obj is set only for a non-empty returnMsg; otherwise the toast text is
		// String.valueOf(null), which is "null".
		public void success(String data) {
			int returnFlag = 0;
			String returnMsg = "";
			UserInfo info = null;
			JSONObject json = null;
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
				msg.what = Command.SUCCESS.ordinal();
				try {
					info = JsonTool.readJsonObject(json
							.getJSONObject("userInfo"), UserInfo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (info != null) {
					MyApp.getUserInfo().setPicture(info.getPicture());
					ObjectTool.putObject(MyApp.getUserInfo());
				}
			} else {
				msg.what = Command.FAILED.ordinal();
			}
			if (!TextUtils.isEmpty(returnMsg)) {
				msg.obj = returnMsg;
			}
			mHandler.sendMessage(msg);
		}

	};

}
