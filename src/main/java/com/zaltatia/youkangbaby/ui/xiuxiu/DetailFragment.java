/*
 * Shows one post in full and lets the user like it, comment on it, reply to a comment, or delete
 * it if they wrote it. onCreateView reads an ItemVo from the arguments, fills a list header with
 * the author, text, time and up to six images, then calls getComment. Every request goes through
 * HttpTool with a callback. The callback parses the JSON reply, checks for returnFlag == 1, and
 * posts a numbered message to mHandler, which dismisses the shared dialog and refreshes the views.
 * grdData and lstData are filled inside the callbacks and read by grdAdapter and lstAdapter. Reply
 * mode is kept as a CommentVo in edtComment's tag.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.CommentVo;
import com.zaltatia.youkangbaby.model.ItemVo;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.tools.ViewTool;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	/**
	 * The post on screen, read from the arguments in onCreateView. putComment and the message 7
	 * refetch use its id. It stays null if the arguments lack the key.
	 */
	private ItemVo data;

	/**
	 * Its tag holds the CommentVo being replied to, or null for a top-level comment. Publishing
	 * reads the tag, and message 7 and onBackPressed clear it.
	 */
	private EditText edtComment;
	/**
	 * Wraps the like grid and is hidden whenever grdData is empty.
	 */
	private LinearLayout lltZan;
	private XListView lstComment;

	/**
	 * Picture paths of users who liked the post, shown by grdAdapter. Loading skips duplicates,
	 * and message 5 toggles the current user's path.
	 */
	private ArrayList<String> grdData = new ArrayList<String>();
	/**
	 * Top-level comments and their children in one flat list, sorted by time, backing lstAdapter.
	 */
	private ArrayList<CommentVo> lstData = new ArrayList<CommentVo>();

	/**
	 * One spinner shared by every request. Each request shows it and the handler messages dismiss
	 * it.
	 */
	private ProgressDialog dialog;
	/**
	 * Message codes: 0 error toast, 2 post deleted, 3 comments loaded, 4 comment load refused, 5
	 * like accepted, 6 like refused, 7 comment posted.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The text comes from failed() or from the server's returnMsg.
			case 0:
				dialog.dismiss();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			// The post was deleted on the server, so the screen is left through the activity's
			// back handling.
			case 2:
				dialog.dismiss();
				getActivity().onBackPressed();
				break;
			// The callback has already filled grdData and lstData, so this only redraws the views
			// and puts the list back in its no-pull state.
			case 3:
				dialog.dismiss();
				if (grdData.size() == 0) {
					lltZan.setVisibility(View.GONE);
				} else {
					lltZan.setVisibility(View.VISIBLE);
					grdAdapter.notifyDataSetChanged();
				}
				lstAdapter.notifyDataSetChanged();
				lstComment.stopRefresh();
				lstComment.setPullRefreshEnable(false);
				break;
			case 4:
				dialog.dismiss();
				lstComment.stopRefresh();
				lstComment.setPullRefreshEnable(false);
				break;
			// msg.obj is the current user's picture path. If it is present it is removed,
			// otherwise it is added. Example: grdData ["a.jpg"] and user path "b.jpg" gives
			// ["a.jpg","b.jpg"] and the grid is shown.
			case 5:
				dialog.dismiss();
				String id = String.valueOf(msg.obj);
				if (grdData.contains(id))
					grdData.remove(id);
				else
					grdData.add(id);
				// When the list becomes empty the container is hidden rather than redrawn.
				if (grdData.size() == 0) {
					lltZan.setVisibility(View.GONE);
				} else {
					lltZan.setVisibility(View.VISIBLE);
					grdAdapter.notifyDataSetChanged();
				}
				break;
			case 6:
				dialog.dismiss();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			// The dialog is not dismissed here on purpose. getComment runs next, and its message 3
			// or 4 dismisses the dialog that putComment showed.
			case 7:
				edtComment.setText("");
				edtComment.setHint("发表评论");
				edtComment.setTag(null);
				SmallTools.hideInput(getActivity(), edtComment);
				getComment(data.id);
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title bar belongs to the host activity, so its views are found through
		// getActivity().
		getActivity().findViewById(R.id.tv_edit).setVisibility(View.INVISIBLE);
		TextView txtTitle = (TextView) getActivity().findViewById(R.id.tv_title);
		txtTitle.setText("详情");

		// Inflated without a parent. The header becomes a list header view, so it scrolls along
		// with the comments.
		View layout = inflater.inflate(R.layout.fragment_detail, null);
		View header = inflater.inflate(R.layout.include_detail_header, null);

		edtComment = (EditText) layout.findViewById(R.id.edtComment);
		edtComment.setHint("发表评论");
		layout.findViewById(R.id.btnPublish).setOnClickListener(this);

		lstComment = (XListView) layout.findViewById(R.id.lstComment);
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView after an adapter is set.
		lstComment.addHeaderView(header);
		lstComment.setAdapter(lstAdapter);
		// Both pull gestures are off and onRefresh and onLoadMore do nothing. Messages 3 and 4
		// keep refresh disabled.
		lstComment.setPullLoadEnable(false);
		lstComment.setPullRefreshEnable(false);
		lstComment.setXListViewListener(this);
		lstComment.setOnItemClickListener(this);

		lltZan = (LinearLayout) header.findViewById(R.id.lltZan);
		GridView grdZan = (GridView) header.findViewById(R.id.grdZan);
		grdZan.setAdapter(grdAdapter);

		ImageView imgComment = (ImageView) header.findViewById(R.id.imgComment);
		TextView txtDelete = (TextView) header.findViewById(R.id.txtDelete);

		ImageView imgPhoto = (ImageView) header.findViewById(R.id.imgPhoto);
		// Six image slots, handed together to ViewTool.layoutImage.
		ImageView[] imgContent = { (ImageView) header.findViewById(R.id.imgContent0),
				(ImageView) header.findViewById(R.id.imgContent1), (ImageView) header.findViewById(R.id.imgContent2),
				(ImageView) header.findViewById(R.id.imgContent3), (ImageView) header.findViewById(R.id.imgContent4),
				(ImageView) header.findViewById(R.id.imgContent5) };

		TextView txtContent = (TextView) header.findViewById(R.id.txtContent);
		TextView txtName = (TextView) header.findViewById(R.id.txtName);
		TextView txtTime = (TextView) header.findViewById(R.id.txtTime);

		Bundle b = getArguments();
		// The post is stored under this class's name. Without it the header stays blank and no
		// request is made.
		if (b != null && b.containsKey(getClass().getName())) {
			data = (ItemVo) b.getSerializable(getClass().getName());
			List<PicVo> pic = null;
			// pictures holds a JSON array string. A parse error leaves pic null, which hides all
			// six slots.
			if (!TextUtils.isEmpty(data.pictures)) {
				try {
					JSONArray array = new JSONArray(data.pictures);
					pic = JsonTool.readJsonArray(array, PicVo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (data.userInfo != null && !TextUtils.isEmpty(data.userInfo.getNickName()))
				txtName.setText(data.userInfo.getNickName());
			else
				txtName.setText("无昵称");

			if (!TextUtils.isEmpty(data.content))
				txtContent.setText(data.content.trim());
			else
				txtContent.setText("");

			txtTime.setText(data.coltime);

			// Image paths from the server are relative and get the host prepended.
			if (data.userInfo != null && !TextUtils.isEmpty(data.userInfo.getPicture())) {
				ImageUtil.DisplayImage("http://203.0.113.10/" + data.userInfo.getPicture(), imgPhoto);
			} else
				imgPhoto.setImageResource(R.drawable.ic_avatar);

			// Slots 0–4 each carry the whole picture list as their tag, so the viewer can page
			// through every image.
			if (pic != null && pic.size() > 0) {
				ViewTool.layoutImage(imgContent, pic);
				imgContent[0].setOnClickListener(this);
				imgContent[1].setOnClickListener(this);
				imgContent[2].setOnClickListener(this);
				imgContent[3].setOnClickListener(this);
				imgContent[4].setOnClickListener(this);
				imgContent[0].setTag(pic);
				imgContent[1].setTag(pic);
				imgContent[2].setTag(pic);
				imgContent[3].setTag(pic);
				imgContent[4].setTag(pic);
			} else {
				imgContent[0].setVisibility(View.GONE);
				imgContent[1].setVisibility(View.GONE);
				imgContent[2].setVisibility(View.GONE);
				imgContent[3].setVisibility(View.GONE);
				imgContent[4].setVisibility(View.GONE);
				imgContent[5].setVisibility(View.GONE);
			}

			// 点赞
			imgComment.setTag(data);
			// The tag carries the post so onClick can pass it to putZan.
			imgComment.setImageResource(R.drawable.ic_praise);
			imgComment.setOnClickListener(this);

			// 删除
			if (data.userInfo != null && data.userInfo.getId().equals(MyApp.user.getId())) {
				// The delete action is offered only when the post's author id equals the logged-in
				// user's id. Otherwise its tag and listener are removed.
				txtDelete.setTag(data);
				txtDelete.setVisibility(View.VISIBLE);
				txtDelete.setOnClickListener(this);
			} else {
				txtDelete.setTag(null);
				txtDelete.setVisibility(View.INVISIBLE);
				txtDelete.setOnClickListener(null);
			}

			// Loads comments and likers asynchronously; the results arrive later through mHandler.
			getComment(data.id);
		}

		// 正在加载...
		dialog = new ProgressDialog(getActivity());
		// The dialog is shown right away to cover the first getComment call, and message 3 or 4
		// dismisses it.
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
		dialog.setMessage("正在加载，请耐心等待···");
		dialog.show();

		return layout;
	}

	/**
	 * Returns true only when a reply target was set, after clearing it and restoring the plain
	 * input. Otherwise it returns false so the caller can handle back as usual.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		if (edtComment.getTag() != null) {
			edtComment.setTag(null);
			edtComment.setText("");
			edtComment.setHint("发表评论");
			result = true;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows built by lstAdapter carry a ViewHolder whose txtName tag is that row's CommentVo,
		// set in getView.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null) {
			CommentVo vo = (CommentVo) holder.txtName.getTag();
			edtComment.requestFocus();
			SmallTools.showInput(getActivity(), edtComment);
			if (!TextUtils.isEmpty(vo.userNickName)) {
				edtComment.setHint("回复:" + vo.userNickName);
			} else
				edtComment.setHint("回复");
			// Storing the comment turns on reply mode, and publishing then sends its id as the
			// parent.
			edtComment.setTag(vo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgComment:// 点赞
			ItemVo vo = (ItemVo) v.getTag();
			putZan(vo);
			break;
		case R.id.txtDelete:// 删除
			// A final local so the dialog listener can capture it; it hides the field of the same
			// name.
			final ItemVo data = (ItemVo) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("确认删除吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					delete(data);
				}
			});
			builder.create().show();
			break;
		// The viewer gets the picture strings under PhotoActivity's class name and the start index
		// under Integer's class name. An empty tag sends only the index.
		case R.id.imgContent0:// 点击看大图
			ArrayList<PicVo> pic0 = (ArrayList<PicVo>) v.getTag();
			Intent photo0 = new Intent(getActivity(), PhotoActivity.class);
			if (pic0 != null && pic0.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic0.size(); i++)
					list.add(pic0.get(i).pic);
				photo0.putExtra(PhotoActivity.class.getName(), list);
			}
			photo0.putExtra(Integer.class.getName(), 0);
			startActivity(photo0);
			break;
		case R.id.imgContent1:
			ArrayList<PicVo> pic1 = (ArrayList<PicVo>) v.getTag();
			Intent photo1 = new Intent(getActivity(), PhotoActivity.class);
			if (pic1 != null && pic1.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic1.size(); i++)
					list.add(pic1.get(i).pic);
				photo1.putExtra(PhotoActivity.class.getName(), list);
			}
			photo1.putExtra(Integer.class.getName(), 1);
			startActivity(photo1);
			break;
		case R.id.imgContent2:
			ArrayList<PicVo> pic2 = (ArrayList<PicVo>) v.getTag();
			Intent photo2 = new Intent(getActivity(), PhotoActivity.class);
			if (pic2 != null && pic2.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic2.size(); i++)
					list.add(pic2.get(i).pic);
				photo2.putExtra(PhotoActivity.class.getName(), list);
			}
			photo2.putExtra(Integer.class.getName(), 2);
			startActivity(photo2);
			break;
		case R.id.imgContent3:
			ArrayList<PicVo> pic3 = (ArrayList<PicVo>) v.getTag();
			Intent photo3 = new Intent(getActivity(), PhotoActivity.class);
			if (pic3 != null && pic3.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic3.size(); i++)
					list.add(pic3.get(i).pic);
				photo3.putExtra(PhotoActivity.class.getName(), list);
			}
			photo3.putExtra(Integer.class.getName(), 2);
			startActivity(photo3);
			break;
		case R.id.imgContent4:
			ArrayList<PicVo> pic4 = (ArrayList<PicVo>) v.getTag();
			Intent photo4 = new Intent(getActivity(), PhotoActivity.class);
			if (pic4 != null && pic4.size() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < pic4.size(); i++)
					list.add(pic4.get(i).pic);
				photo4.putExtra(PhotoActivity.class.getName(), list);
			}
			photo4.putExtra(Integer.class.getName(), 3);
			startActivity(photo4);
			break;
		case R.id.btnPublish:// 提交
			// A null tag posts a top-level comment, and a CommentVo posts a reply to it.
			CommentVo obj = (CommentVo) edtComment.getTag();
			String comment = edtComment.getText().toString();
			// TextUtils.isEmpty rejects only null or "", so text made only of spaces is still
			// sent.
			if (!TextUtils.isEmpty(comment))
				putComment(obj, comment);
			else
				ToastUtils.showMsg("评论内容不能为空!");
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Caches the row views of lstAdapter so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		ImageView imgPhoto;
		TextView txtComment;
		TextView txtName;
		TextView txtTime;
	}

	/**
	 * 点赞
	 * 
	 */
	private void putZan(ItemVo vo) {
		// Reuses the shared dialog with a new message. Messages 5, 6 and 0 dismiss it.
		dialog.setMessage("正在提交，请耐心等待···");
		dialog.show();
		String url = "http://203.0.113.10/commentPraise.do";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// The params value is a JSON-like string built by hand with unquoted keys and the ids
		// inserted as they are.
		paramMap.put("params", "{userInfo:{id:\"" + MyApp.user.getId() + "\"},showInfo:{id:\"" + vo.id + "\"}}");
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
		HttpTool.request(getActivity(), req, new ResultInterface() {

			@Override
			public void success(String content) {
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				JSONObject json = null;
				try {
					json = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A body that isn't JSON still sends message 6, so the dialog is dismissed in
				// every case.
				if (json != null) {
					int returnFlag = 0;
					String returnMsg = null;
					try {
						returnFlag = json.getInt("returnFlag");
						returnMsg = json.getString("returnMsg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On success the current user's picture path goes to message 5, which adds it
					// to or removes it from the grid.
					if (returnFlag == 1) {
						msg.what = 5;
						msg.obj = MyApp.user.getPicture();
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
		});
	}

	/**
	 * 获取评论和点赞人列表
	 * 
	 */
	private void getComment(String id) {
		// Doesn't show the dialog itself; callers have already shown it.
		String url = "http://203.0.113.10/showComment.do";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("params", "{showInfo:{id:\"" + id + "\"}}");
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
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
					try {
						returnFlag = json.getInt("returnFlag");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// returnFlag stays 0 when the key is missing, so such a reply goes the failure
					// way as message 4.
					if (returnFlag == 1) {
						msg.what = 3;

						JSONArray array = null;
						try {
							// dataComment is a string that holds a JSON array, so it is parsed a
							// second time.
							String temp = json.getString("dataComment");
							array = new JSONArray(temp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// lstData is replaced only when the array has entries. An empty array
						// keeps the old list.
						if (array != null && array.length() > 0) {
							lstData.clear();
							List<CommentVo> temp = JsonTool.readJsonArray(array, CommentVo.class);
							lstData.addAll(temp);
							// Only one level of children is read, and they are appended after all
							// top-level comments. The sort below then mixes them in by time.
							for (int i = 0; i < array.length(); i++) {
								JSONArray children = null;
								try {
									children = array.getJSONObject(i).getJSONArray("children");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (children != null && children.length() > 0) {
									temp = JsonTool.readJsonArray(children, CommentVo.class);
									lstData.addAll(temp);
									System.out.println("children:" + temp.size());
								}
							}
							// 把评论的数据的进行时间排序
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Sorts by coltime, earliest first. A time that fails to parse
							// compares as equal. Collections.sort is stable, so equal items keep
							// their order.
							Collections.sort(lstData, new Comparator<CommentVo>() {
								@Override
								public int compare(CommentVo lhs, CommentVo rhs) {
									int result = 0;
									try {
										if (sdf.parse(lhs.coltime).after(sdf.parse(rhs.coltime)))
											result = 1;
										else if (sdf.parse(rhs.coltime).after(sdf.parse(lhs.coltime)))
											result = -1;
									} catch (ParseException e) {
										e.printStackTrace();
									}
									return result;
								}
							});
						}

						// dataPraise is an object keyed element0, element1, and so on.
						JSONObject obj = null;
						try {
							obj = json.getJSONObject("dataPraise");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (obj != null) {
							// The loop ends at the first missing key, whose JSONException triggers
							// the break. Example: element0 and element1 present gives two passes,
							// then element2 throws.
							for (int i = 0;; i++) {
								try {
									StringBuilder key = new StringBuilder("element");
									key.append(i);
									JSONObject temp = obj.getJSONObject(key.toString());
									UserInfo info = JsonTool.readJsonObject(temp.getJSONObject("userInfo"),
											UserInfo.class);
									// Only adds paths that are not yet present. grdData is never
									// cleared here, so a refetch merges into the existing list.
									if (info != null) {
										if (!grdData.contains(info.getPicture()))
											grdData.add(info.getPicture());
									}
								} catch (JSONException e) {
									e.printStackTrace();
									break;
								}
							}
						}
					} else {
						// Failure leaves both lists untouched, and message 4 just stops the list's
						// refresh state.
						msg.what = 4;
						msg.obj = returnMsg;
					}
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				mHandler.sendMessage(mHandler.obtainMessage(0, errorMsg));
			}
		});
	}

	private BaseAdapter grdAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new ImageView on every call without reusing convertView, sized 40dp
			// converted to pixels. Density 2.0 gives 80×80 px.
			ImageView imgData = new ImageView(parent.getContext());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					(int) (40 * MyApp.dm.density), (int) (40 * MyApp.dm.density));
			imgData.setLayoutParams(params);
			imgData.setScaleType(ImageView.ScaleType.FIT_XY);
			String photo = grdData.get(position);
			if (!TextUtils.isEmpty(photo))
				ImageUtil.DisplayImage("http://203.0.113.10/" + photo, imgData);
			else
				imgData.setImageResource(R.drawable.ic_avatar);
			return imgData;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return grdData.get(position);
		}

		@Override
		public int getCount() {
			return grdData.size();
		}
	};

	private BaseAdapter lstAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the holder only for new rows; recycled rows reuse the holder
			// kept in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_comment, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			} else
				holder = (ViewHolder) convertView.getTag();

			CommentVo item = lstData.get(position);
			if (!TextUtils.isEmpty(item.userPic))
				ImageUtil.DisplayImage("http://203.0.113.10/" + item.userPic, holder.imgPhoto);
			else
				holder.imgPhoto.setImageResource(R.drawable.ic_avatar);

			if (!TextUtils.isEmpty(item.userNickName))
				holder.txtName.setText(item.userNickName);
			else
				holder.txtName.setText("无昵称");

			// onItemClick reads this tag to find the reply target.
			holder.txtName.setTag(item);

			if (!TextUtils.isEmpty(item.content)) {
				// A reply is shown as "回复" plus the target's nickname before the text.
				if (!TextUtils.isEmpty(item.toUserNickName)) {
					holder.txtComment.setText("回复" + item.toUserNickName + ": " + item.content.trim());
				} else
					holder.txtComment.setText(item.content.trim());
			} else
				holder.txtComment.setText("");

			holder.txtTime.setText(item.coltime);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return lstData.get(position);
		}

		@Override
		public int getCount() {
			return lstData.size();
		}
	};

	/**
	 * Shows the dialog; on success, message 7 clears the input and calls getComment, whose message
	 * dismisses the dialog.
	 */
	private void putComment(CommentVo vo, String content) {
		dialog.show();
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		StringBuilder params = new StringBuilder();
		// Builds {userInfo:{id:"U"}, showInfo:{id:"P"}, content:"...", and adds parent:{id:"C"}
		// only when replying. The branches below close the showInfo id. JSONObject.quote supplies
		// the surrounding quotes, so "a"b" is sent as "a\"b".
		params.append("{userInfo:{id:\"").append(MyApp.user.getId()).append("\"}")
				.append(", showInfo:{id:\"").append(data.id);
		// 评论内容需转义后再拼入请求参数
		if (vo != null)
			params.append("\"}, content:").append(JSONObject.quote(content)).append(",parent:{id:\"").append(vo.id).append("\"}}");
		else
			params.append("\"}, content:").append(JSONObject.quote(content)).append("}");
		paramMap.put("params", params.toString());
		HttpUriRequest req = HttpTool.getHttpUriRequest("http://203.0.113.10/commentContent.do", null, paramMap,
				"post");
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
						// 处理返回内容
						mHandler.sendEmptyMessage(7);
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
	}

	/**
	 * Sends the author's id from the post. onCreateView offers deletion only when that id matches
	 * the current user. This request goes to a different host than the others.
	 */
	private void delete(ItemVo vo) {
		dialog.show();
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("params", "{userInfo:{id:\"" + vo.userInfo.getId() + "\"},id:\"" + vo.id + "\"}");
		HttpUriRequest req = HttpTool.getHttpUriRequest("http://203.0.113.20/delShow.do", null, paramMap, "post");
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
						// 处理返回内容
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
	}
}
