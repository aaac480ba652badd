/*
 * Lists shop goods in one of two modes chosen by the launching intent: a keyword search typed into
 * the search box, or a category listing named by the "info" extra. Searches go through
 * postShangPinData and category pages through getShangPinData. Both post their response to the
 * main thread, where dealPostSearchShangChengData appends the items to listSearch, the list the
 * adapter draws. index is the shared page counter: onRefresh resets it to 1, and each parsed
 * response advances it. Tapping a row opens GoodsDetailActivity with that item, and the "isPoints"
 * extra switches category rows to a points-only layout.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表页的搜藏页面
 *
 */
public class ShangPinListSearchViewActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	private ImageView ivBack;
	private EditText etSearch;
	private TextView tvCancle;
	private TextView tvTitle;
	private XListView xlv;
	private MyListViewAdapter adapter;
	private Handler handler;
	private List<ShangChengInfo> listSearch = new ArrayList<ShangChengInfo>();
	private boolean isSearch = false;// 是否是搜藏页面
	private ShangChengInfo info;// 商城分类 ：从搜藏页面跳转后的值为空
	private Intent intent;
	private String sch;// 搜藏关键字
	private boolean isPoints = false;// 是否是积分页面
	/**
	 * Picks the category endpoint in getShangPinData; only "promotion" and "credit" are
	 * recognised.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
 		setContentView(R.layout.activity_shangpinlistview);

		// Views are set up before the mode flags are read; this works because the adapter reads
		// isSearch and isPoints only when it draws rows.
		initHandler();
		initView();
		setListener();

		isSearch = getIntent().getBooleanExtra("isSearch", false);

		isPoints = getIntent().getBooleanExtra("isPoints", false);
		type = getIntent().getStringExtra("type");
		// Search mode shows the search box and cancel button and waits for the user to search.
		// Category mode needs the "info" extra, whose name becomes the title and whose id goes
		// into the request URL, and it requests a pull-down refresh right away.
		if (isSearch) {
			etSearch.setVisibility(View.VISIBLE);
			tvCancle.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.GONE);
			ivBack.setVisibility(View.GONE);
		} else {
			info = (ShangChengInfo) getIntent().getSerializableExtra("info");
			etSearch.setVisibility(View.GONE);
			tvCancle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			ivBack.setVisibility(View.VISIBLE);
			tvTitle.setText(info.name + "");
			xlv.setPullDownRefresh();
		}
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				// Message 100 only redraws the list; other codes are ignored.
				switch (msg.what) {
				case 100:
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			}

		};
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvCancle = (TextView) findViewById(R.id.tv_shangpinlistview_cancle);
		etSearch = (EditText) findViewById(R.id.et_shangpinlistview_search);
		xlv = (XListView) findViewById(R.id.xlv_shangpinlistview_);

		// Both gestures start off. Load-more is switched on only when a response reports more
		// pages, and refreshes are started in code through setPullDownRefresh.
		xlv.setPullLoadEnable(false);
		xlv.setPullRefreshEnable(false);
		adapter = new MyListViewAdapter(listSearch);
		xlv.setAdapter(adapter);
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		tvCancle.setOnClickListener(this);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Out.println("actionId:" + actionId);
				// The trimmed text is kept in sch, which postShangPinData sends, so text edited
				// afterwards has no effect until the next search action. An empty query only shows
				// a toast. The keyboard is hidden either way, and returning false leaves the
				// editor's own handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 搜索事件
					sch = etSearch.getText().toString().trim();
					if (sch.length() < 1) {
						Toast.makeText(ShangPinListSearchViewActivity.this,
								"请输入搜素的内容", Toast.LENGTH_SHORT).show();
					} else {

						xlv.setPullDownRefresh();
					}
					SmallTools.hideInput(ShangPinListSearchViewActivity.this,
							etSearch);

				}
				return false;
			}
		});

		xlv.setXListViewListener(this);
		xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are one ahead of list indexes, so position 1 opens
				// listSearch.get(0).
				ShangChengInfo info = listSearch.get(position - 1);

				intent = new Intent(getBaseContext(),
						GoodsDetailActivity.class);
				intent.putExtra("info", info);
				startActivity(intent);
			}
		});

	}

	/**
	 * Page number for the next request; 1 means the next response replaces listSearch.
	 */
	private int index = 1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tv_shangpinlistview_cancle:// 取消按钮
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

	}

	@Override
	public void onRefresh() {
		Out.println("isSearch:" + isSearch);
		index = 1;
		if (isSearch) {
			postShangPinData();
		} else {

			getShangPinData();
		}
	}

	@Override
	public void onLoadMore() {
		if (isSearch) {
			postShangPinData();
		} else {
			getShangPinData();
		}
	}

	/**
	 * Draws ShangChengInfo items from the shared listSearch; the raw list type means each element
	 * is cast when it is drawn.
	 */
	private class MyListViewAdapter extends BaseAdapter {
		private List<Object> list;

		public MyListViewAdapter(List list) {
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
			HolderView hv;
			ShangChengInfo item = (ShangChengInfo) list.get(position);
			if (convertView == null) {

				// The price layout is used for searches and for non-points categories; only a
				// points category gets the points layout. The mode flags do not change after
				// onCreate, so a recycled row always carries the holder fields its own layout
				// filled.
				if (isSearch || !isPoints) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_shangcheng_xsclv, null);
					hv = new HolderView();
					hv.iv = (ImageView) convertView
							.findViewById(R.id.iv_itemShangChengXsclv_);
					hv.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_title);
					hv.tvXianJia = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_xianjia);
					hv.tvYuanJia = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_yuanjia);

				} else {

					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_shangcheng_xlv, null);
					hv = new HolderView();
					hv.iv = (ImageView) convertView
							.findViewById(R.id.iv_itemShangChengXlv_);
					hv.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXlv_title);
					hv.tvPoints = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXlv_points);
				}
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			hv.tvTitle.setText(item.name + "");
			if (isSearch || !isPoints) {
				hv.tvYuanJia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				hv.tvYuanJia.getPaint().setAntiAlias(true);
				// Items whose commodity type has integral 1 show their deduction points in place
				// of a price, so 200 becomes "200积分". Other items show the price with a ￥ sign. In
				// both cases the original price is shown struck through.
				if (item.getCommodityType().getIntegral() == 1) {
					hv.tvXianJia.setText(item.deductionPoints + "积分");
				} else {

					hv.tvXianJia.setText("￥" + item.price);
				}
				hv.tvYuanJia.setText("原价：￥" + item.originalPrice);
			} else {
				hv.tvPoints.setText(item.deductionPoints + "");
			}
			ImageUtil.DisplayImage(item.logo, hv.iv);

			return convertView;
		}

		private class HolderView {
			public TextView tvTitle;
			public TextView tvXianJia;
			public TextView tvYuanJia;
			public TextView tvPoints;
			public ImageView iv;
		}
	}

	/**
	 * 获取商品具体信息
	 */
	private void getShangPinData() {

		String url = "";
		// Any other type leaves url empty. The URL string is a format template, filled first with
		// the category id and then with the page number.
		if ("promotion".equals(type)) {
			url = HttpTool.GET_PROMOTION_LIST;
		} else if ("credit".equals(type)) {
			url = HttpTool.GET_SHANG_PING_LIST;
		}
		url = String.format(url, info.id, index);
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// In category mode the search box is hidden, yet its text is still sent as commodity.name.
		paramMap.put("commodity.name", etSearch.getText().toString());
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap,
                "post");
        HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Category responses go through the same parser as searches, so both
						// endpoints must answer in the same top-level shape.
						dealPostSearchShangChengData(data);
					}
				});
			}

			// A failure stops the refresh indicator and shows the error.
			@Override
			public void failed(int errorCode, String errorMsg) {
				xlv.stopRefresh();
				xlv.stopLoadMore();
				Toast.makeText(ShangPinListSearchViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 获取搜藏结果
	 */
	private void postShangPinData() {
		String url = HttpTool.POST_SEARCH_SHANG_PING;

		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// Search pages are requested by index with a fixed size of 10.
		paramMap.put("pageNo", index);
		paramMap.put("PageSize", 10);
		paramMap.put("commodity.name", sch);
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap,
                "post");
        HttpTool.request(this, req, new ResultInterface() {
			@Override
			public void success(final String data) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						dealPostSearchShangChengData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				xlv.stopRefresh();
				xlv.stopLoadMore();
				Toast.makeText(ShangPinListSearchViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void dealPostSearchShangChengData(String data) {

		Out.println("data:" + data);
		// A first-page response clears listSearch before parsing, so a bad first page leaves the
		// list empty.
		if (index == 1) {
			listSearch.clear();
		}
		try {
			JSONObject json = new JSONObject(data);

			// In this shape pageNo, pageSize, totalPage, totalCount and the returnList array sit
			// at the top level. returnFlag and returnMsg must be present but are never checked,
			// and any missing key throws into the catch below.
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");

			int pageNo = json.getInt("pageNo");
			int pageSize = json.getInt("pageSize");
			int totalPage = json.getInt("totalPage");
			int totalCount = json.getInt("totalCount");

			JSONArray returnList = json.getJSONArray("returnList");

			List<ShangChengInfo> infos = new ArrayList<ShangChengInfo>();
			infos = JsonUtil.fromJsonArray(returnList.toString(),
					ShangChengInfo.class);
			listSearch.addAll(infos);
			// Load-more stays on while pageNo is below totalPage: page 1 of 4 enables it, and page
			// 4 of 4 disables it.
			if (pageNo >= totalPage) {
				xlv.setPullLoadEnable(false);
			} else {

				xlv.setPullLoadEnable(true);
			}

			xlv.stopRefresh();
			xlv.stopLoadMore();
			index++;
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {

			e.printStackTrace();
			xlv.stopRefresh();
			xlv.stopLoadMore();
			// Redrawing here shows a list that was cleared for a first page even though no items
			// were added.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// Other exceptions are only logged; the indicators and the list are left as they are.
			e.printStackTrace();
		}

	}
}
