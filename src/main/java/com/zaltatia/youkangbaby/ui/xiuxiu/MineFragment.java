/*
 * Shows one user's posts in a pull-to-refresh list. Posts are fetched from the server 20 per page,
 * and the owner of the list can delete them. The list's refresh and load-more callbacks call
 * request, which sends a post through HttpTool with dataResult as the callback. The parser fills
 * the shared data list and the pictures map, then posts a code to mHandler, which ends the refresh
 * state and redraws the adapter. The id field is set in onCreateView and must be set before any
 * request or getView runs, because both read it.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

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
import com.zaltatia.youkangbaby.model.ItemVo;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonTool;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.tools.ViewTool;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener{

	private XListView						lstComment;
	/**
	 * Posts in the order the server returned them, across every page loaded so far; the adapter
	 * reads positions straight from this list.
	 */
	private LinkedList<ItemVo>				data = new LinkedList<>();
	/**
	 * Holds the image list of each post, keyed by the post object itself. The parser adds an
	 * entry, possibly an empty list, for every post it appends to data, so getView can look up any
	 * row.
	 */
	private HashMap<ItemVo, List<PicVo>>	pictures = new HashMap<>();
	/**
	 * The page last requested, starting at 1. The parser uses it to decide whether to clear the
	 * list, and the handler uses it to decide whether another page may exist.
	 */
	private int								page = 1;
	
	/**
	 * Server id of the user whose posts are listed, either taken from the fragment arguments or
	 * the current user's own id.
	 */
	private String		id;

	/**
	 * Spinner shown while a delete is in progress; every message the handler receives dismisses
	 * it.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Network results are routed through this Handler so the list and adapter are changed on the
	 * thread that created it. Code 0 reports an error as a toast, code 1 means a page was loaded,
	 * and code 2 means a post was deleted.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			dialog.dismiss();
			
			switch (msg.what) {
			case 0:
				lstComment.stopRefresh();
				lstComment.stopLoadMore();
				ToastUtils.showMsg(String.valueOf(msg.obj));
				break;
			case 1:
				lstComment.stopRefresh();
				// Load-more stays on only if the last page came back full. For example, on page 2
				// with 40 posts loaded, 40 == 2*20 and it stays enabled; with 35 posts it is
				// switched off.
				lstComment.setPullLoadEnable(data.size() == page * 20);
				lstComment.setPullRefreshEnable(true);

				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Parses a page response: an object with returnFlag, returnMsg and data.items. If any of these
	 * steps fails to parse, the method stops quietly without sending a message.
	 */
	private ResultInterface		dataResult = new ResultInterface() {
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
					// If returnFlag is missing, the flag stays 0 and the error branch runs instead
					// of the page being loaded.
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
						JSONArray	item = null;
						
						try {
							item = obj.getJSONArray("items");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (item != null) {
							// A first-page load replaces the whole list; any later page is
							// appended to the end.
							if (page == 1) {
								data.clear();
							}
							
							for (int i=0; i<item.length(); i++) {
								ItemVo	temp;
								
								try {
									// The post's pictures field is itself JSON array text and is
									// parsed a second time here. A JSONException skips only this
									// one post, and the loop carries on with the rest.
									temp = JsonTool.readJsonObject(item.getJSONObject(i), ItemVo.class);
									if (!TextUtils.isEmpty(temp.pictures)) {
										JSONArray	array;
										List<PicVo>	list;
										
										array = new JSONArray(temp.pictures);
										list = JsonTool.readJsonArray(array, PicVo.class);
										
										if (list != null) {
											pictures.put(temp, list);
										}
										else {
											pictures.put(temp, new ArrayList<PicVo>());
										}
									}
									else {
										pictures.put(temp, new ArrayList<PicVo>());
									}
									
									data.add(temp);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							// Sent even when items is empty; on page 1 the list then shows nothing
							// and load-more is disabled.
							mHandler.sendEmptyMessage(1);
						}
					}
				}
				else {
					// Any returnFlag other than 1 shows the server's message through handler code
					// 0.
					Message msg;
					
					msg = mHandler.obtainMessage();
					
					msg.what = 0;
					msg.obj = returnMsg;
					
					mHandler.sendMessage(msg);
				}
			}
		}
		
		@Override
		public void failed(int errorCode, String errorMsg) {
			
			// A transport failure takes the same path as a server-side error, showing errorMsg as
			// a toast.
			mHandler.sendMessage(mHandler.obtainMessage(0, errorMsg));
		}
	};
	
	private BaseAdapter		mAdapter = new BaseAdapter() {
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated only when none is offered, and its
			// looked-up views are cached in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_mine, null);
				
				holder = new ViewHolder();
				holder.txtDelete = (TextView)convertView.findViewById(R.id.txtDelete);
				holder.imgComment = (ImageView)convertView.findViewById(R.id.imgComment);
				holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
				holder.imgContent[0] = (ImageView)convertView.findViewById(R.id.imgContent0);
				holder.imgContent[1] = (ImageView)convertView.findViewById(R.id.imgContent1);
				holder.imgContent[2] = (ImageView)convertView.findViewById(R.id.imgContent2);
				holder.imgContent[3] = (ImageView)convertView.findViewById(R.id.imgContent3);
				holder.imgContent[4] = (ImageView)convertView.findViewById(R.id.imgContent4);
				holder.imgContent[5] = (ImageView)convertView.findViewById(R.id.imgContent5);
				holder.txtContent = (TextView)convertView.findViewById(R.id.txtContent);
				holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
				holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ItemVo item = data.get(position);
			
			List<PicVo>	pic = pictures.get(item);
			
			if (!TextUtils.isEmpty(item.userInfo.getNickName())) {
				holder.txtName.setText(item.userInfo.getNickName());
			}
			else {
				// A post with no nickname shows a fixed placeholder name.
				holder.txtName.setText("无昵称");
			}
			
			if (!TextUtils.isEmpty(item.content)) {
				String			content = item.content.trim();
				
				holder.txtContent.setText(content);
			}
			else {
				holder.txtContent.setText("");
			}
			
			holder.txtTime.setText(item.coltime);
			
			// The default avatar is set first so a recycled row never keeps the previous post's
			// picture while the new one loads.
			holder.imgPhoto.setImageResource(R.drawable.ic_avatar);
			if (!TextUtils.isEmpty(item.userInfo.getPicture())) {
				String avatarUrl = "http://203.0.113.10/" + item.userInfo.getPicture();
				ImageLoader.getInstance().displayImage(avatarUrl, holder.imgPhoto);
			}
			
			// Each of the five clickable image slots is tagged with the whole picture list, so a
			// tap can open the viewer on every image of the post.
			if (pic != null && pic.size() > 0)
			{
				ViewTool.layoutImage(holder.imgContent, pic);
				
				holder.imgContent[0].setOnClickListener(MineFragment.this);
				holder.imgContent[1].setOnClickListener(MineFragment.this);
				holder.imgContent[2].setOnClickListener(MineFragment.this);
				holder.imgContent[3].setOnClickListener(MineFragment.this);
				holder.imgContent[4].setOnClickListener(MineFragment.this);
				holder.imgContent[0].setTag(pic);
				holder.imgContent[1].setTag(pic);
				holder.imgContent[2].setTag(pic);
				holder.imgContent[3].setTag(pic);
				holder.imgContent[4].setTag(pic);
			}
			else {
				holder.imgContent[0].setVisibility(View.GONE);
				holder.imgContent[1].setVisibility(View.GONE);
				holder.imgContent[2].setVisibility(View.GONE);
				holder.imgContent[3].setVisibility(View.GONE);
				holder.imgContent[4].setVisibility(View.GONE);
				holder.imgContent[5].setVisibility(View.GONE);
			}
			
			// The comment icon carries its post so onClick can open that post's detail screen.
			holder.imgComment.setTag(item);
			holder.imgComment.setOnClickListener(MineFragment.this);
			
			// only the owner of the list may delete entries
			if (!id.equals(MyApp.user.getId())) {
				holder.txtDelete.setVisibility(View.INVISIBLE);
			}
			else {
				holder.txtDelete.setTag(item);
				holder.txtDelete.setVisibility(View.VISIBLE);
				holder.txtDelete.setOnClickListener(MineFragment.this);
			}
			
			return convertView;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		
		// tv_edit and tv_title belong to the hosting activity, so they must exist there before
		// this fragment creates its view.
		view = getActivity().findViewById(R.id.tv_edit);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(this);
		
		TextView		txtTitle;
		
		txtTitle = (TextView)getActivity().findViewById(R.id.tv_title);
		
		view = inflater.inflate(R.layout.fragment_list, null);
		
		lstComment = (XListView)view.findViewById(R.id.lstCommon);
		lstComment.setAdapter(mAdapter);
		lstComment.setXListViewListener(this);
		
		Bundle	bundle = this.getArguments();
		
		// When the arguments carry a post under this class's name, that post's author is listed;
		// otherwise the current user's own posts are shown.
		if (bundle == null || !bundle.containsKey(this.getClass().getName())) {
			txtTitle.setText("我的");
			id = MyApp.user.getId();
		}
		else {
			ItemVo vo = (ItemVo)bundle.get(this.getClass().getName());
			txtTitle.setText(vo.userInfo.getNickName());
			id = vo.userInfo.getId();
		}
		
		// Only on first use, while nothing is loaded, is the list put into its pull-down refresh
		// state, with load-more off until a page arrives.
		if (data.size() == 0)
		{
			lstComment.setPullDownRefresh();
			lstComment.setPullLoadEnable(false);
		}
		
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		return (view);
	}
	
	/**
	 * Records the page before sending, because dataResult and the handler read this.page when the
	 * response comes back.
	 */
	private void request(int page) {
		String					url;
		
		this.page = page;
		
		url = "http://203.0.113.10/myShow.do";
		
		HashMap<String, Object> map = new HashMap<>();
		// The params value is JSON-like text built by hand. For page 3 it reads
		// {pageNo:3,pageSize:20,userInfo:{id:"…"}}, with the listed user's id filled in.
		map.put("params", "{pageNo:" + page +",pageSize:20" + ",userInfo:{id:\"" + id  + "\"}}");
		HttpUriRequest	req = HttpTool.getHttpUriRequest(url, null, map, "post");
		
		HttpTool.request(getActivity(), req, dataResult);
	}

	/**
	 * Dispatches by view id. Image slots open the photo viewer with the post's picture URLs and a
	 * start index, and txtDelete asks for confirmation before deleting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edit:
		{
			Intent publish = new Intent(getActivity(), PublishActivity.class);
			startActivityForResult(publish, 0);
		}
		break;

		case R.id.lltComment:
		{
			Intent	comment;
			
			comment = new Intent(getActivity(), XiuxiuActivity.class);
			comment.putExtra(XiuxiuActivity.class.getName(), CommentFragment.class);
			startActivity(comment);
		}
		break;
		
		case R.id.imgContent0:
		{
			// The tag is the picture list set in getView; if it is null or empty, the viewer gets
			// only the start index.
			ArrayList<PicVo>	pic = (ArrayList<PicVo>)v.getTag();
			
			Intent	photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String>	list = new ArrayList<>();
				
				for (int i=0; i<pic.size(); i++)
				{
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 0);
			startActivity(photo);
		}
		break;
		
		case R.id.imgContent1:
		{
			ArrayList<PicVo>	pic = (ArrayList<PicVo>)v.getTag();
			
			Intent	photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String>	list = new ArrayList<>();
				
				for (int i=0; i<pic.size(); i++)
				{
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 1);
			startActivity(photo);
		}
		break;
		
		case R.id.imgContent2:
		{
			ArrayList<PicVo>	pic = (ArrayList<PicVo>)v.getTag();
			
			Intent	photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String>	list = new ArrayList<>();
				
				for (int i=0; i<pic.size(); i++)
				{
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 2);
			startActivity(photo);
		}
		break;
		
		case R.id.imgContent3:
		{
			ArrayList<PicVo>	pic = (ArrayList<PicVo>)v.getTag();
			
			Intent	photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String>	list = new ArrayList<>();
				
				for (int i=0; i<pic.size(); i++)
				{
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 2);
			startActivity(photo);
		}
		break;
		
		case R.id.imgContent4:
		{
			ArrayList<PicVo>	pic = (ArrayList<PicVo>)v.getTag();
			
			Intent	photo = new Intent(getActivity(), PhotoActivity.class);
			if (pic != null && pic.size() > 0) {
				ArrayList<String>	list = new ArrayList<>();
				
				for (int i=0; i<pic.size(); i++)
				{
					list.add(pic.get(i).pic);
				}
				photo.putExtra(PhotoActivity.class.getName(), list);
			}
			photo.putExtra(Integer.class.getName(), 3);
			startActivity(photo);
		}
		break;
		
		// The post to delete comes from the tag set in getView, and it is deleted only after the
		// positive button is pressed.
		case R.id.txtDelete:
		{
			final ItemVo	vo;
			
			vo = (ItemVo)v.getTag();
			
			AlertDialog.Builder	builder = new AlertDialog.Builder(getActivity());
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
		
		case R.id.imgComment:
		{
			Intent	detail;
			
			detail = new Intent(getActivity(), XiuxiuActivity.class);
			detail.putExtra(XiuxiuActivity.class.getName(), DetailFragment.class);
			ItemVo vo = (ItemVo)v.getTag();
			detail.putExtra(DetailFragment.class.getName(), vo);
			startActivity(detail);
		}
		break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		request(1);
	}

	/**
	 * With 40 posts loaded the next request is for page 40/20+1 = 3; integer division means a
	 * partial last page would be requested again.
	 */
	@Override
	public void onLoadMore() {
		// page number follows from the items already loaded, 20 per page
		request(data.size() / 20 + 1);
	}

	/**
	 * Sends the delete request and shows the spinner; the handler dismisses it when any result
	 * arrives.
	 */
	private void delete(final ItemVo vo) {
		String							url;
		HashMap<String, Object>			paramMap;
		HttpUriRequest					req;
		
		url = "http://203.0.113.10/delShow.do";
		
		paramMap = new HashMap<>();
		// The post's author id and the post id are both sent, in the same hand-built params
		// format.
		paramMap.put("params", "{userInfo:{id:\"" + vo.userInfo.getId() + "\"},id:\"" + vo.id + "\"}");
		req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
		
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
						// Only the data list is updated on success; the post's entry in pictures
						// stays, since the adapter looks up pictures only for posts still in data.
						data.remove(vo);
						
						mHandler.sendEmptyMessage(2);
					}
					else {
						Message msg;
						
						msg = mHandler.obtainMessage();
						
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

	/**
	 * A RESULT_OK from the publish screen puts the list back into pull-down refresh so the new
	 * post appears.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			lstComment.setPullDownRefresh();
			lstComment.setPullLoadEnable(false);
		}
	}
	
	/**
	 * Caches a row's child views so recycled rows skip the lookups.
	 */
	private static class ViewHolder{
		private TextView					txtDelete;
		private ImageView					imgPhoto;
		private TextView					txtName;
		private TextView					txtTime;
		private ImageView					imgComment;
		/**
		 * Six image slots match the imgContent0 to imgContent5 ids in the row layout.
		 */
		private ImageView[]					imgContent = new ImageView[6];
		private TextView					txtContent;
	}
}
