package com.zaltatia.youkangbaby.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.CommentVo;
import com.zaltatia.youkangbaby.model.ItemVo;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.tools.ViewTool;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.xiuxiu.CommentFragment;
import com.zaltatia.youkangbaby.ui.xiuxiu.DetailFragment;
import com.zaltatia.youkangbaby.ui.xiuxiu.MineFragment;
import com.zaltatia.youkangbaby.ui.xiuxiu.PublishActivity;
import com.zaltatia.youkangbaby.ui.xiuxiu.XiuxiuActivity;
import com.zaltatia.youkangbaby.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: XiuXiuFragment
 * @Description: 咻咻
 */

public class XiuXiuFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {

	private LinkedHashMap<String, ItemVo> data = new LinkedHashMap<String, ItemVo>();
	private HashMap<String, List<PicVo>> pictures = new HashMap<String, List<PicVo>>();
	private ArrayList<CommentVo> comments = new ArrayList<CommentVo>();
	private static final int size = 20;
	private XListView lstData;
	private ImageView imgUser;
	private TextView txtMessage, txtName;
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_xiuxiu, null);
		lstData = (XListView) layout.findViewById(R.id.lstData);

		View header = inflater.inflate(R.layout.include_xiuxiu_header, null);
		imgUser = (ImageView) header.findViewById(R.id.imgUser);
		imgUser.setOnClickListener(this);
		lstData.addHeaderView(header);
		lstData.setAdapter(mAdapter);
		lstData.setXListViewListener(this);
		layout.findViewById(R.id.txtPublish).setOnClickListener(this);
		txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
		txtMessage.setVisibility(View.INVISIBLE);
		txtMessage.setOnClickListener(this);

		txtName = (TextView) header.findViewById(R.id.txtName);

		if (data.size() == 0) {
			lstData.setPullDownRefresh();
			lstData.setPullLoadEnable(false);
		}

		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("XiuXiuFragment"); // 统计页面
		if (MyApp.isLogin) {
			UserInfo info = MyApp.getUserInfo();
			if (!TextUtils.isEmpty(info.getPicture())) {
				String picture = info.getPicture();
				ImageLoader.getInstance().displayImage(
						"http://203.0.113.1/" + picture, imgUser);
			}
			if (!TextUtils.isEmpty(info.getNickName())) {
				txtName.setText(info.getNickName());
			}

			getComment();
		}
		request(1);
		lstData.setPullLoadEnable(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("XiuXiuFragment"); // 统计页面
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgUser: {
			if (MyApp.isLogin) {
				Intent mine = new Intent(getActivity(), XiuxiuActivity.class);
				mine.putExtra(XiuxiuActivity.class.getName(),
						MineFragment.class);
				startActivity(mine);
			} else {
				Intent login = new Intent(getActivity(), PersonalActivity.class);
				login.putExtra(PersonalActivity.class.getName(),
						LoginFragment.class);
				startActivityForResult(login, 0);
			}
		}
			break;
		case R.id.txtMessage: {
			Intent comment = new Intent(getActivity(), XiuxiuActivity.class);
			comment.putExtra(XiuxiuActivity.class.getName(),
					CommentFragment.class);
			comment.putExtra(CommentFragment.class.getName(), comments);
			startActivity(comment);
		}
			break;
		case R.id.txtPublish:
			if (MyApp.isLogin) {
				Intent publish = new Intent(getActivity(),
						PublishActivity.class);
				startActivityForResult(publish, 2);
			} else {
				Intent login = new Intent(getActivity(), PersonalActivity.class);
				login.putExtra(PersonalActivity.class.getName(),
						LoginFragment.class);
				startActivityForResult(login, 1);
			}
			break;
		case R.id.imgComment: {
			Intent detail = new Intent(getActivity(), XiuxiuActivity.class);
			detail.putExtra(XiuxiuActivity.class.getName(),
					DetailFragment.class);
			ItemVo vo = (ItemVo) v.getTag();
			detail.putExtra(DetailFragment.class.getName(), vo);
			startActivity(detail);
		}
			break;
		case R.id.imgPhoto: {
			ItemVo vo = (ItemVo) v.getTag();
			if (vo.userInfo == null) // 没有发帖人的咻咻，头像不打开任何人的咻咻
				break;
			Intent mine = new Intent(getActivity(), XiuxiuActivity.class);
			mine.putExtra(XiuxiuActivity.class.getName(), MineFragment.class);
			if (!vo.userInfo.getId().equals(MyApp.user.getId())) {
				mine.putExtra(MineFragment.class.getName(), vo);
			}
			startActivity(mine);
		}
			break;
		case R.id.imgContent0: {
			@SuppressWarnings("unchecked")
			ArrayList<PicVo> pic = (ArrayList<PicVo>) v.getTag();
			Intent photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic.size(); i++) {
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 0);
			startActivity(photo);
		}
			break;
		case R.id.imgContent1: {
			@SuppressWarnings("unchecked")
			ArrayList<PicVo> pic = (ArrayList<PicVo>) v.getTag();
			Intent photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic.size(); i++) {
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 1);
			startActivity(photo);
		}
			break;
		case R.id.imgContent2: {
			@SuppressWarnings("unchecked")
			ArrayList<PicVo> pic = (ArrayList<PicVo>) v.getTag();
			Intent photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic.size(); i++) {
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 2);
			startActivity(photo);
		}
			break;
		case R.id.imgContent3: {
			@SuppressWarnings("unchecked")
			ArrayList<PicVo> pic = (ArrayList<PicVo>) v.getTag();
			Intent photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic.size(); i++) {
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 2);
			startActivity(photo);
		}
			break;
		case R.id.imgContent4: {
			@SuppressWarnings("unchecked")
			ArrayList<PicVo> pic = (ArrayList<PicVo>) v.getTag();
			Intent photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic.size(); i++) {
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 3);
			startActivity(photo);
		}
			break;
		case R.id.txtDelete: {
			final ItemVo vo = (ItemVo) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("确认删除吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					delete(vo);
				}
			});
			builder.create().show();
		}
			break;
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {
				// 登陆成功
				Intent mine = new Intent(getActivity(), XiuxiuActivity.class);
				mine.putExtra(XiuxiuActivity.class.getName(),
						MineFragment.class);
				startActivity(mine);
			} else if (requestCode == 1) {
				// 登录成功,进入发帖
				Intent publish = new Intent(getActivity(),
						PublishActivity.class);
				startActivityForResult(publish, 2);
			}
		}
	}

	@Override
	public void onRefresh() {
		request(1);
		lstData.setPullLoadEnable(false);
	}

	@Override
	public void onLoadMore() {
		int page = data.size() / size + 1;
		request(page);
	}

	private void request(int page) {
		String url = "http://203.0.113.1/allShow.do";
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("params",
				"{pageNo:" + page + ",pageSize:" + XiuXiuFragment.size + "}");
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, map, "post");
		HttpTool.request(getActivity(), req, dataResult);

		if (MyApp.isLogin) {
			getComment();
		}
	}

	private void getComment() {
		String url = "http://203.0.113.1/noReadMsg.do";
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("params", "{userInfo:{id:\"" + MyApp.user.getId() + "\"}}");
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, map, "post");
		HttpTool.request(getActivity(), req, new ResultInterface() {

			@Override
			public void success(String content) {
				Message msg = mHandler.obtainMessage();
				JSONObject json = null;
				try {
					json = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (json != null) {
					int returnFlag = 0;
					String returnMsg = null;
					int num = 0;
					JSONObject obj = null;
					try {
						returnFlag = json.getInt("returnFlag");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (returnFlag == 1) {
						msg.what = 3;
						try {
							obj = new JSONObject(json.getString("data"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							num = json.getInt("num");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						msg.arg1 = num;
						if (num > 0) {
							comments.clear();
							CommentVo cv;
							for (int i = 0; i < num; i++) {
								StringBuilder key = new StringBuilder("element");
								key.append(i);
								try {
									cv = JsonTool.readJsonObject(
											obj.getJSONObject(key.toString()),
											CommentVo.class);
									comments.add(cv);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						msg.obj = obj;
					} else {
						msg.what = 4;
						msg.obj = returnMsg;
					}
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
			}
		});
	}

	private ResultInterface dataResult = new ResultInterface() {

		@Override
		public void success(String content) {
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			JSONObject json = null;
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json != null) {
				int returnFlag = 0;
				String returnMsg = null;
				try {
					returnFlag = json.getInt("returnFlag");
					returnMsg = json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (returnFlag == 1) {
					JSONObject obj = null;
					try {
						obj = json.getJSONObject("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (obj != null) {
						JSONArray item = null;
						try {
							item = obj.getJSONArray("items");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (item != null) {
							msg.arg1 = item.length();
							msg.what = 10;
							msg.obj = item;
						}
					}
				} else {
					msg.obj = returnMsg;
				}
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void failed(int errorCode, String errorMsg) {
			mHandler.sendMessage(mHandler.obtainMessage(0, errorMsg));
		}
	};

	private void handleData(JSONArray item) { // 解析数据并按发布时间倒序排列
		if (!lstData.getPullLoadEnable()) {
			data.clear();
		}
		for (int i = 0; i < item.length(); i++) {
			try {
				ItemVo temp = JsonTool.readJsonObject(item.getJSONObject(i),
						ItemVo.class);
				data.put(temp.id, temp);
				if (temp.pictures != null
						&& !TextUtils.isEmpty(temp.pictures)) {
					JSONArray array = new JSONArray(temp.pictures);
					List<PicVo> list = JsonTool.readJsonArray(array,
							PicVo.class);
					if (list != null)
						pictures.put(temp.id, list);
					else {
						pictures.put(temp.id, new ArrayList<PicVo>());
					}
				} else {
					pictures.put(temp.id, new ArrayList<PicVo>());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		List<Map.Entry<String, ItemVo>> keys = new ArrayList<Map.Entry<String, ItemVo>>(
				data.entrySet());
		Collections.sort(keys, new Comparator<Map.Entry<String, ItemVo>>() {

			public int compare(Map.Entry<String, ItemVo> lhs,
					Map.Entry<String, ItemVo> rhs) {
				int result = 0;
				try {
					if (sdf.parse(lhs.getValue().coltime).before(
							sdf.parse(rhs.getValue().coltime))) {
						result = 1;
					} else if (sdf.parse(rhs.getValue().coltime).before(
							sdf.parse(lhs.getValue().coltime))) {
						result = -1;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
		data.clear();
		for (int i = 0; i < keys.size(); i++) {
			data.put(keys.get(i).getKey(), keys.get(i).getValue());
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dialog.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: {
				if (msg.obj != null) {
					JSONArray item = (JSONArray) msg.obj;
					handleData(item);
				}
				if (msg.arg1 < size) {
					lstData.setPullLoadEnable(false);
				} else
					lstData.setPullLoadEnable(true);
				lstData.stopRefresh();
				mAdapter.notifyDataSetChanged();
			}
				break;
			case 3: {
				if (msg.arg1 > 0) {
					txtMessage.setVisibility(View.VISIBLE);
					txtMessage.setText(msg.arg1 + "条新消息");
				} else {
					txtMessage.setVisibility(View.INVISIBLE);
				}
			}
				break;
			case 1: {
				if (msg.arg1 < size) {
					lstData.setPullLoadEnable(false);
				} else
					lstData.setPullLoadEnable(true);
				lstData.stopRefresh();
			}
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			case 0:
				lstData.stopRefresh();
				lstData.stopLoadMore();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case 4:
				txtMessage.setVisibility(View.INVISIBLE);
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			default:
				break;
			}
		};
	};

	private void delete(final ItemVo vo) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("params", "{userInfo:{id:\"" + vo.userInfo.getId()
				+ "\"},id:\"" + vo.id + "\"}");
		HttpUriRequest req = HttpTool.getHttpUriRequest(
				"http://203.0.113.1/delShow.do", null, paramMap, "post");
		HttpTool.request(getActivity(), req, new ResultInterface() {

			@Override
			public void success(String content) {
				JSONObject json = null;
				try {
					json = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (json != null) {
					int returnFlag = 0;
					String returnMsg = null;
					try {
						returnFlag = json.getInt("returnFlag");
						returnMsg = json.getString("returnMsg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (returnFlag == 1) {
						data.remove(vo.id);
						mHandler.sendEmptyMessage(2);
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.obj = returnMsg;
						mHandler.sendMessage(msg);
					}
				}
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				mHandler.sendMessage(mHandler.obtainMessage(0, errorMsg));
			}
		});
		dialog.setMessage("正在删除，请耐心等待···");
		dialog.show();
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			String[] keys = data.keySet().toArray(new String[0]);
			return data.get(keys[position]);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_xiuxiu, null);
				holder = new ViewHolder();
				holder.imgComment = (ImageView) convertView
						.findViewById(R.id.imgComment);
				holder.txtDelete = (TextView) convertView
						.findViewById(R.id.txtDelete);
				holder.imgPhoto = (ImageView) convertView
						.findViewById(R.id.imgPhoto);
				holder.imgContent[0] = (ImageView) convertView
						.findViewById(R.id.imgContent0);
				holder.imgContent[1] = (ImageView) convertView
						.findViewById(R.id.imgContent1);
				holder.imgContent[2] = (ImageView) convertView
						.findViewById(R.id.imgContent2);
				holder.imgContent[3] = (ImageView) convertView
						.findViewById(R.id.imgContent3);
				holder.imgContent[4] = (ImageView) convertView
						.findViewById(R.id.imgContent4);
				holder.imgContent[5] = (ImageView) convertView
						.findViewById(R.id.imgContent5);
				holder.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Object[] keys = data.keySet().toArray();
			ItemVo item = data.get(keys[position]);
			List<PicVo> pic = pictures.get(item.id);
			if (item.userInfo != null) {
				if (!TextUtils.isEmpty(item.userInfo.getNickName())) {
					holder.txtName.setText(item.userInfo.getNickName());
				} else {
					holder.txtName.setText("无昵称");
				}
			} else {
				holder.txtName.setText("无昵称");
			}
			if (!TextUtils.isEmpty(item.content)) {
				holder.txtContent.setText(item.content.trim());
			} else {
				holder.txtContent.setText("");
			}
			holder.txtTime.setText(item.coltime);
			if (item.userInfo != null) {
				if (!TextUtils.isEmpty(item.userInfo.getPicture())) {
					String picture = item.userInfo.getPicture();
					ImageLoader.getInstance().displayImage(
							"http://203.0.113.1/" + picture,
							holder.imgPhoto);
				}
			}
			holder.imgPhoto.setTag(item);
			holder.imgPhoto.setOnClickListener(XiuXiuFragment.this);
			if (pic != null && pic.size() > 0) {
				ViewTool.layoutImage(holder.imgContent, pic);
				holder.imgContent[0].setOnClickListener(XiuXiuFragment.this);
				holder.imgContent[1].setOnClickListener(XiuXiuFragment.this);
				holder.imgContent[2].setOnClickListener(XiuXiuFragment.this);
				holder.imgContent[3].setOnClickListener(XiuXiuFragment.this);
				holder.imgContent[4].setOnClickListener(XiuXiuFragment.this);
				holder.imgContent[0].setTag(pic);
				holder.imgContent[1].setTag(pic);
				holder.imgContent[2].setTag(pic);
				holder.imgContent[3].setTag(pic);
				holder.imgContent[4].setTag(pic);
			} else {
				holder.imgContent[0].setVisibility(View.GONE);
				holder.imgContent[1].setVisibility(View.GONE);
				holder.imgContent[2].setVisibility(View.GONE);
				holder.imgContent[3].setVisibility(View.GONE);
				holder.imgContent[4].setVisibility(View.GONE);
				holder.imgContent[5].setVisibility(View.GONE);
			}
			holder.imgComment.setTag(item);
			holder.imgComment.setOnClickListener(XiuXiuFragment.this);

			if (item.userInfo != null) {
				if (item.userInfo.getId() != null
						&& item.userInfo.getId().equals(MyApp.user.getId())) {
					holder.txtDelete.setTag(item);
					holder.txtDelete.setVisibility(View.VISIBLE);
					holder.txtDelete.setOnClickListener(XiuXiuFragment.this);
				} else {
					holder.txtDelete.setTag(null);
					holder.txtDelete.setVisibility(View.INVISIBLE);
					holder.txtDelete.setOnClickListener(null);
				}
			} else {
				holder.txtDelete.setTag(null);
				holder.txtDelete.setVisibility(View.INVISIBLE);
				holder.txtDelete.setOnClickListener(null);
			}
			return convertView;
		}
	};

	private class ViewHolder {
		private TextView txtName;
		private TextView txtTime;
		private TextView txtContent;
		private TextView txtDelete;
		private ImageView imgPhoto;
		private ImageView imgComment;
		private ImageView[] imgContent = new ImageView[6];
	}

}
