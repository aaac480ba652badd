/*
 * Shows the details of one activity received in the Intent extra "info" and lets the user toggle
 * interest and participation in it. onCreate fills the views from that object, and the Intent's
 * "flag" extra decides which button starts in its cancel state. A button click checks for a
 * logged-in user id, shows a progress dialog and sends a GET request. The result is posted back
 * through handler to dealXinQuData or dealCanJiaData, which show the server message and, when
 * returnFlag is 1, flip the button. The shared pd field is closed by whichever path ends the
 * request, and again in onDestroy.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.HuoDongInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

// 活动详细信息 界面
public class HuoDongInfoActivity extends Activity implements View.OnClickListener {

	private ImageView ivBack;// 		返回按钮
	private ImageView ivShare;// 		分享按钮
	private ImageView iv;// 			活动图片
	private ImageView ivZoom;// 		放大视图图片

	private TextView tvTitle;// 		活动名称
	private TextView tvDate;// 		        活动日期
	private TextView tvType;// 		        活动类型
	private TextView tvNum;// 			活动人数
	private TextView tvAddress;// 		活动地址

	private TextView tvXinQuNum;// 	感兴趣数
	private TextView tvCanJiaNum;// 	参加数
	private TextView tvContent;// 		活动简介

	private TextView tvXinQu;// 		感兴趣
	private TextView tvCanJia;// 		参加
	
	/**
	 * Read from the Intent in initView. It also decides whether a click sends a delete or an add
	 * request, because only flag 0 (participation) or flag 1 (interest) can ever send the delete
	 * URL.
	 */
	private int flag = -1;// -1表示什么都不是，0表示是参加列表过来的，1表示是感兴趣列表过来的

	/**
	 * Only read while flag is 0. It starts true because initView shows the participation button in
	 * its cancel state, and dealCanJiaData inverts it after each successful request.
	 */
	private boolean isJonin = true;// 从参加列表进入时，true表示已经参加活动，false表示已取消参加
	private boolean isXingqu = true;// 从感兴趣列表进入时，true表示已经感兴趣，false表示已取消感兴趣

	private HuoDongInfo info;// 活动信息

	/**
	 * Dialog for the request in flight. Each click replaces it, and onDestroy sets it to null so
	 * late callbacks skip dismissing it.
	 */
	private ProgressDialog pd;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_huodonginfo);
		// The handler must exist before any click can post a result to it, and initView needs the
		// layout set just above.
		initHandler();
		initView();
		setListener();
	}

	private void initHandler() {
		// Created on the main thread, so runnables posted from the request callbacks run on the UI
		// thread, where views and the dialog may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				}
			}
		};
	}
	
	// 初始化组件
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivShare = (ImageView) findViewById(R.id.iv_huodong_share);
		iv = (ImageView) findViewById(R.id.iv_huodong_);
		ivZoom = (ImageView) findViewById(R.id.iv_huodong_zoom);

		tvTitle = (TextView) findViewById(R.id.tv_huodong_title);
		tvDate = (TextView) findViewById(R.id.tv_huodong_date);
		tvType = (TextView) findViewById(R.id.tv_huodong_type);
		tvNum = (TextView) findViewById(R.id.tv_huodong_num);
		tvAddress = (TextView) findViewById(R.id.tv_huodong_address);

		tvXinQuNum = (TextView) findViewById(R.id.tv_huodong_xingqunum);
		tvCanJiaNum = (TextView) findViewById(R.id.tv_huodong_canjianum);
		tvContent = (TextView) findViewById(R.id.tv_huodong_content);

		tvXinQu = (TextView) findViewById(R.id.tv_huodong_xingqu);
		tvCanJia = (TextView) findViewById(R.id.tv_huodong_canjia);

		// The caller must pass a serializable HuoDongInfo under "info". It is used without a null
		// check, and its list must be non-null too, since size() is called on it below.
		info = (HuoDongInfo) getIntent().getSerializableExtra("info");

		tvTitle.setText(info.name + "");
		tvDate.setText(info.time + "");
		tvType.setText("类型：" + info.typeName);
		tvNum.setText("活动限定人数：" + info.num);
		tvAddress.setText(info.address + "");

		tvXinQuNum.setText(info.interestedNum + "");
		tvCanJiaNum.setText(info.applyNum + "");
		tvContent.setText(info.detail + "");

		ImageUtil.DisplayImage(info.logo, iv);

		// With no photos there is nothing to enlarge, so the zoom hint is hidden. onClick applies
		// the same size check before opening PhotoActivity.
		if (info.list.size() < 1) {
			ivZoom.setVisibility(View.GONE);
		}

		// The default -1 leaves both buttons plain. For example, flag 0 shows "取消参加" with the
		// pressed icon, which matches isJonin starting as true.
		flag = getIntent().getIntExtra("flag", -1);
		if (flag == 0) {
			tvCanJia.setText("取消参加");
			tvCanJia.setTextColor(0xfff44280);
			tvCanJia.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_join_p, 0, 0);
		} else if (flag == 1) {
			tvXinQu.setText("取消感兴趣");
			tvXinQu.setTextColor(0xfff44280);
			tvXinQu.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_xingqu_p, 0, 0);
		}

	}

	// 设置监听器
	private void setListener() {
		ivBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		iv.setOnClickListener(this);

		tvXinQu.setOnClickListener(this);
		tvCanJia.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_huodong_share:
			SmallTools.oneKeyShare(this, info.name,
					"http://www.share-site.example");
			break;
		case R.id.iv_huodong_:// 放大活动图片
			if (info.list.size() >= 1) {
				Intent intent = new Intent(this, PhotoActivity.class);
				intent.putExtra(PhotoActivity.class.getName(), info.list);
				startActivity(intent);
			}
			break;

		case R.id.tv_huodong_xingqu:// 感兴趣
			getXinQuData();
			break;
			
		case R.id.tv_huodong_canjia:// 参加
			getCanJiaData();
			break;
		default:
			break;
		}
	}
	
	// 感兴趣的请求
	private void getXinQuData() {
		// A null or empty user id means nobody is logged in, so the login screen opens and no
		// request is sent.
		if (MyApp.user.getId() != null && MyApp.user.getId().length() >= 1) {
			pd = ProgressDialog.show(HuoDongInfoActivity.this, "", "加载中...");
			String url;
			// Only an interest-list entry (flag 1) can remove interest. With isXingqu true it
			// sends the delete URL, and after a successful cancel the next click sends the add
			// URL. Any other flag always adds.
			if (flag == 1) {
				if (isXingqu) {
					url = HttpTool.DEL_XIN_QU;
				} else {
					url = HttpTool.ADD_XIN_QU;
				}
			} else {
				url = HttpTool.ADD_XIN_QU;
			}
			// The URL is a format string, filled with the activity id first and then the user id.
			HttpUriRequest req = HttpTool.getHttpUriRequest(
					String.format(url, info.id, MyApp.user.getId()), null, null,
					"get");
			HttpTool.request(HuoDongInfoActivity.this, req,
					new ResultInterface() {
						@Override
						public void success(final String data) {
							// Posting through handler runs the parsing and view updates on the
							// main thread, whatever thread the callback comes from.
							handler.post(new Runnable() {
								@Override
								public void run() {
									dealXinQuData(data);
								}
							});
						}

						@Override
						public void failed(int error, String msg) {
							// On failure no message is shown; only the dialog is closed, so the
							// screen can be used again.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (pd != null && pd.isShowing()) {
										pd.dismiss();
									}
								}
							});
						}
					});
		} else {
			SmallTools.startLogin(HuoDongInfoActivity.this);
		}
	}

	private void dealXinQuData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);

			// Both keys are required. A missing one throws JSONException, which skips the toast
			// and the button change but still reaches the dismissal below.
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");

			Toast.makeText(HuoDongInfoActivity.this, returnMsg,
					Toast.LENGTH_SHORT).show();
			if (returnFlag == 1) {
				// The button only changes when the page was opened from the interest list. For
				// other flags the toast alone reports the result.
				if (flag == 1) {
					if (isXingqu) {
						tvXinQu.setText("感兴趣");
						tvXinQu.setTextColor(0xffffffff);
						tvXinQu.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_xingqu, 0, 0);
					} else {
						tvXinQu.setText("取消感兴趣");
						tvXinQu.setTextColor(0xfff44280);
						tvXinQu.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_xingqu_p, 0, 0);
					}
					// Flipped after the view change, so the next click in getXinQuData picks the
					// opposite URL.
					isXingqu = !isXingqu;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after both a parsed reply and a parse failure, so the dialog does not stay open
		// once a reply arrives.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	// 参加活动请求
	private void getCanJiaData() {
		if (MyApp.user.getId() != null && MyApp.user.getId().length() >= 1) {
			pd = ProgressDialog.show(HuoDongInfoActivity.this, "", "加载中...");

			String url;
			// Same rule as getXinQuData, for participation: flag 0 with isJonin true sends the
			// delete URL, and every other case sends the add URL.
			if (flag == 0) {
				if (isJonin) {
					url = HttpTool.DEL_CAN_JIA;
				} else {
					url = HttpTool.ADD_CAN_JIA;
				}
			} else {
				url = HttpTool.ADD_CAN_JIA;
			}

			HttpUriRequest req = HttpTool.getHttpUriRequest(
					String.format(url, info.id, MyApp.user.getId()), null, null,
					"get");
			HttpTool.request(HuoDongInfoActivity.this, req,
					new ResultInterface() {
						@Override
						public void success(final String data) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									dealCanJiaData(data);
								}
							});
						}

						@Override
						public void failed(int error, String msg) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (pd != null && pd.isShowing()) {
										pd.dismiss();
									}
								}
							});
						}
					});
		} else {
			// 跳转到登陆界面
			SmallTools.startLogin(HuoDongInfoActivity.this);
		}
	}

	private void dealCanJiaData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);

			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");

			Toast.makeText(HuoDongInfoActivity.this, returnMsg,
					Toast.LENGTH_SHORT).show();
			if (returnFlag == 1) {
				// The participation button only toggles when the page came from the participation
				// list.
				if (flag == 0) {
					if (isJonin) {
						tvCanJia.setText("参加");
						tvCanJia.setTextColor(0xffffffff);
						tvCanJia.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_canjia, 0, 0);
					} else {
						tvCanJia.setText("取消参加");
						tvCanJia.setTextColor(0xfff44280);
						tvCanJia.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_join_p, 0, 0);
					}
					isJonin = !isJonin;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window. Setting pd to
		// null makes the callbacks' null check skip a later dismiss.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = null;
	}
}
