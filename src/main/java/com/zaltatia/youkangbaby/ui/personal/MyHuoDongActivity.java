/*
 * Shows a paged list of activities fetched from the server: the joined ones when flag is 0, the
 * interested ones for any other flag, with the flag taken from the "flag" intent extra. A
 * pull-down refresh or a pull-up load calls getHuoDongData, which sends a GET for page index and
 * posts the reply to the main-thread handler. dealHuoDongData then parses the reply into the
 * shared list, advances index and switches load-more on or off from pageNo and totalPage.
 * MyAdapter reads that same list object, so every change to list must be followed by
 * notifyDataSetChanged. Tapping a row opens HuoDongInfoActivity with the row's HuoDongInfo and the
 * same flag.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.HuoDongInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.common.HuoDongInfoActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHuoDongActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	private ImageView ivBack;
	private TextView tvTitle;
	private Intent intent;
	private XListView xlv;
	/**
	 * Owned by the activity and passed by reference to MyAdapter; only dealHuoDongData adds or
	 * clears rows.
	 */
	private List<HuoDongInfo> list = new ArrayList<>();
	private MyAdapter adapter;
	private Handler handler;
	// 标记：0我参加的活动，1我感兴趣的活动
	private int flag = 0;
	/**
	 * Next page number to request; onRefresh resets it to 1 and each parsed reply increments it,
	 * so once page 1 has loaded a load-more asks for page 2.
	 */
	private int index = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_huo_dong);
		initHandler();
		initView();
		setListener();
		xlv.setPullDownRefresh();
		// Load-more stays off until dealHuoDongData sees a pageNo below totalPage.
		xlv.setPullLoadEnable(false);
	}

	private void initHandler() {
		handler = new Handler();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		xlv = (XListView) findViewById(R.id.xlv_huoDong_);

		// A missing extra defaults to 0, the joined-activities mode; any nonzero value selects the
		// other title here and the other URL in getHuoDongData.
		flag = getIntent().getIntExtra("flag", 0);

		if (flag == 0)
			tvTitle.setText("我参加的活动");
		else
			tvTitle.setText("我感兴趣的活动");

		adapter = new MyAdapter(list);
		xlv.setAdapter(adapter);
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		xlv.setXListViewListener(this);
		xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is shifted down by one before indexing list, so position 1
				// opens list.get(0).
				HuoDongInfo info = list.get(position - 1);
				intent = new Intent(MyHuoDongActivity.this, HuoDongInfoActivity.class);
				intent.putExtra("flag", flag);
				intent.putExtra("info", info);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onRefresh() {
		// Restarting at page 1 also makes dealHuoDongData clear the old rows before adding new
		// ones.
		index = 1;
		getHuoDongData();
	}

	@Override
	public void onLoadMore() {
		// No reset here: the current index already points one past the last page received.
		getHuoDongData();
	}

	private void getHuoDongData() {
		String url;
		if (flag == 0)
			url = HttpTool.GET_CAN_JIA_ACTIVITY;
		else
			url = HttpTool.GET_XING_QU_ACTIVITY;
		// The URL template is filled with the page number first and the user id second, and the
		// request is sent as a GET with no body.
		HttpUriRequest req = HttpTool.getHttpUriRequest(
				String.format(url, index, MyApp.user.getId()), null, null, "get");
		HttpTool.request(MyHuoDongActivity.this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				// Parsing and view updates run through the handler created in onCreate, which is
				// bound to the main thread's looper.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealHuoDongData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failed request only stops both indicators; index and list keep their
						// values, so a retry asks for the same page.
						xlv.stopRefresh();
						xlv.stopLoadMore();
					}
				});
			}
		});
	}

	private void dealHuoDongData(String data) {
		// Page 1 means a fresh refresh, so earlier rows are dropped (and the list view told at once);
		// later pages append to what is already shown.
		if (index == 1) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				int pageNo = json.getInt("pageNo");
				json.getInt("pageSize");
				int totalPage = json.getInt("totalPage");
				json.getInt("totalCount");
				JSONArray returnList = json.getJSONArray("returnList");
				int len = returnList.length();
				for (int i = 0; i < len; i++) {
					HuoDongInfo info = new HuoDongInfo();
					JSONObject one = returnList.getJSONObject(i);
					JSONObject activityType = one.getJSONObject("activityType");
					info.id = one.getString("id");
					info.name = one.getString("name");
					info.time = one.getString("time");
					info.typeName = activityType.getString("name");
					info.typeId = activityType.getString("id");
					info.num = one.getString("num");
					info.address = one.getString("address");
					Out.println("address:" + info.address);
					info.logo = one.getString("logo");
					info.detail = one.getString("detail");
					info.interestedNum = one.getString("interestedNum");
					info.applyNum = one.getString("applyNum");
					// Keys pic1, pic2 and so on are read in order until the first missing one, and
					// empty values are skipped; pic1 "a", pic2 "", pic3 "b" gives info.list [a,
					// b].
					for (int j = 1; one.has("pic" + j); j++) {
						String pic = one.getString("pic" + j);
						if (pic.length() > 0) {
							info.list.add(pic);
						}
					}
					list.add(info);
				}
				// List still holds earlier pages during load-more, so this branch is reached only
				// when page 1 comes back with no rows; the screen then closes after the toast.
				if (list.size() < 1) {
					Toast.makeText(this, "暂无活动", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				adapter.notifyDataSetChanged();

				// Example: pageNo 2 with totalPage 3 keeps load-more on; pageNo 3 turns it off.
				if (pageNo >= totalPage)
					xlv.setPullLoadEnable(false);
				else
					xlv.setPullLoadEnable(true);
			} else {
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();

			}
			xlv.stopRefresh();
			xlv.stopLoadMore();
			// index only advances after a parsed reply, including one with a non-success
			// returnFlag; a JSON error leaves it untouched and only stops the spinners.
			index++;
		} catch (JSONException e) {
			e.printStackTrace();
			xlv.stopRefresh();
			xlv.stopLoadMore();
		}
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * Receives the activity's list through a raw-typed constructor, so it sees every row added
		 * or cleared there.
		 */
		private List<Object> list;

		public MyAdapter(List list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are cast back to HuoDongInfo, so the list may hold only that type.
			HuoDongInfo item = (HuoDongInfo) list.get(position);
			HolderView hv = null;
			// Row views are inflated once and their children cached in a HolderView set as the
			// tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_huodong_xlv, null);
				hv = new HolderView();
				hv.tvTitle = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_title);
				hv.tvDate = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_date);
				hv.tvType = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_type);
				hv.tvNum = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_num);
				hv.tvAddredd = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_address);
				hv.tvInterestedNum = (TextView) convertView
						.findViewById(R.id.tv_xlvItemHuoDong_xingqunum);
				hv.tvApplyNum = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_canjianum);
				hv.ivLogo = (ImageView) convertView.findViewById(R.id.iv_xlvItemHuoDong_);
				hv.rl = (RelativeLayout) convertView.findViewById(R.id.rl_xlvItemHuoDong_stamp);
				hv.ivStamp = (ImageView) convertView.findViewById(R.id.iv_xlvItemHuoDong_stamp);
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}

			// Concatenating with "" turns a null field into the text "null" instead of throwing.
			hv.tvTitle.setText("" + item.name);
			hv.tvDate.setText("" + item.time);
			hv.tvType.setText("类型：" + item.typeName);
			hv.tvNum.setText("活动限定人数:" + item.num);
			hv.tvAddredd.setText("" + item.address);
			Out.println("getView.address:" + item.address);
			hv.tvInterestedNum.setText("" + item.interestedNum);
			hv.tvApplyNum.setText("" + item.applyNum);
			// The stamp shows once sign-ups reach the cap: applyNum "20" with num "20" shows it,
			// "19" hides it. Both strings must parse as integers or getView throws
			// NumberFormatException. Both branches set visibility because a recycled row may carry
			// the previous row's state.
			if (Integer.parseInt(item.applyNum) >= Integer.parseInt(item.num)) {
				hv.rl.setVisibility(View.VISIBLE);
			} else {
				hv.rl.setVisibility(View.GONE);
			}
			ImageUtil.DisplayImage(item.logo, hv.ivLogo);
			return convertView;
		}

		private class HolderView {
			private TextView tvTitle, tvDate, tvType, tvNum, tvAddredd, tvInterestedNum, tvApplyNum;

			private RelativeLayout rl;
			private ImageView ivLogo, ivStamp;
		}
	}
}
