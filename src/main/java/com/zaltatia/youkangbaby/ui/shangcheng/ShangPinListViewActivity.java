/*
 * Shows a paged list of shop goods in one of two modes, chosen by the starting intent: a category
 * list whose first page loads on open, or a search list driven by the keyboard's search action.
 * Both modes end in dealPostSearchShangChengData. That method appends the parsed items to
 * listSearch, the same list the adapter renders, and advances index, the next page to request.
 * onRefresh resets index to 1, so the next result replaces the list instead of extending it.
 * Tapping a row opens GoodsDetailActivity with that item.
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

import com.zaltatia.youkangbaby.MyApp;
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
 * 商品ListView列表
 */
public class ShangPinListViewActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	private Intent intent;

	private Handler handler;
	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvCancle;
	private EditText etSearch;
	private XListView xlv;
	private MyListViewAdapter adapter;
	/**
	 * The adapter holds this list by reference. It is only filled or cleared inside the posted
	 * result handling on the main thread, and each change is followed by notifyDataSetChanged.
	 */
	private List<ShangChengInfo> listSearch = new ArrayList<ShangChengInfo>();
	// 是否是搜索列表
	private boolean isSearch = false;
	// 是否是积分兑换
	private boolean isPoints = false;
	// 传过来的信息
	private ShangChengInfo info;
	// 当前请求数据第几页
	private int index = 1;
	// 搜索的内容
	private String sch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.activity_shangpinlistview);
		initHandler();
		initView();
		setListener();
		// These flags are read after initView and setListener, so the views they toggle already
		// exist. The flags are not changed after onCreate, which the adapter relies on when it
		// reuses rows.
		isSearch = getIntent().getBooleanExtra("isSearch", false);
		isPoints = getIntent().getBooleanExtra("isPoints", false);
		if (isSearch) {
			etSearch.setVisibility(View.VISIBLE);
			tvCancle.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.GONE);
			ivBack.setVisibility(View.GONE);
		} else {
			// Category mode requires an info extra: its id goes into the list URL and its name
			// becomes the title.
			info = (ShangChengInfo) getIntent().getSerializableExtra("info");
			etSearch.setVisibility(View.GONE);
			tvCancle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			ivBack.setVisibility(View.VISIBLE);
			tvTitle.setText(info.name + "");
			// The first page is started through the list's own refresh, while search mode waits
			// for the user to submit a query.
			xlv.setPullDownRefresh();
		}
	}

	private void initHandler() {
		// The handler is created on the main thread, so runnables the request callbacks post to it
		// run there and may touch listSearch and the views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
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
		// Both pull gestures start disabled, and load-more is switched on only when a reply
		// reports pages beyond the current one.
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
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The text is trimmed, so input made only of spaces counts as empty and shows
					// the prompt instead of searching.
					sch = etSearch.getText().toString().trim();
					if (sch.length() < 1) {
						Toast.makeText(ShangPinListViewActivity.this, "请输入搜素的内容",
								Toast.LENGTH_SHORT).show();
					} else {
						xlv.setPullDownRefresh();
					}
					// The keyboard is hidden whether or not a search was started.
					SmallTools.hideInput(ShangPinListViewActivity.this, etSearch);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs after this.
				return false;
			}
		});
		xlv.setXListViewListener(this);

		xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Row positions run one ahead of listSearch indices, so the first item sits at
				// position 1.
				ShangChengInfo info = listSearch.get(position - 1);
				intent = new Intent(getBaseContext(), GoodsDetailActivity.class);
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
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tv_shangpinlistview_cancle:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		Out.println("isSearch:" + isSearch);
		// Resetting to page 1 makes dealPostSearchShangChengData clear the list before adding the
		// reply.
		index = 1;
		if (isSearch) {
			postShangPinData();
		} else {
			getShangPinData();
		}
	}

	@Override
	public void onLoadMore() {
		// index is left as the last parsed page set it, so this requests the following page.
		if (isSearch) {
			postShangPinData();
		} else {
			getShangPinData();
		}
	}

	/**
	 * 获取商品数据
	 */
	private void getShangPinData() {
		String url = HttpTool.GET_SHANG_PING_LIST;
		// The list URL is a format string filled with the category id and the page number, for
		// example id 5 with index 2 asks for page 2 of category 5. No body parameters are sent.
		HttpUriRequest request = HttpTool.getHttpUriRequest(
				String.format(url, info.id, index), null, null, "post");
		HttpTool.request(this, request, new ResultInterface() {

			@Override
			public void success(final String data) {
				// Parsing is posted to handler so that it and the list updates run on the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealPostSearchShangChengData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				// Both indicators are stopped because the request may have come from either a
				// refresh or a load-more.
				xlv.stopRefresh();
				xlv.stopLoadMore();
				Toast.makeText(ShangPinListViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 获取搜索商品数据
	 */
	private void postShangPinData() {
		String url = HttpTool.POST_SEARCH_SHANG_PING;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("pageNo", index);
		// The page size is fixed at 10, and the reply's pageNo and totalPage decide whether more
		// pages follow.
		paramMap.put("PageSize", 10);
		paramMap.put("commodity.name", sch);
		// userId is added only for a logged-in user, so anonymous searches omit it.
		if (MyApp.isLogin) {
			paramMap.put("userId", MyApp.getUserInfo().getId());
		}
		HttpUriRequest request = HttpTool.getHttpUriRequest(url, null,
				paramMap, "post");
		HttpTool.request(this, request, new ResultInterface() {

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
				Toast.makeText(ShangPinListViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 处理商品数据
	 */
	private void dealPostSearchShangChengData(String data) {
		Out.println("data:" + data);
		// Page 1 replaces the list and later pages append to it. Clearing happens before parsing,
		// so a page-1 reply that fails to parse leaves the list empty.
		if (index == 1) {
			listSearch.clear();
		}
		try {
			JSONObject json = new JSONObject(data);
			// These reads only require the fields to exist: a missing key throws JSONException and
			// the page is handled as failed.
			json.getInt("returnFlag");
			json.getString("returnMsg");
			int pageNo = json.getInt("pageNo");
			json.getInt("pageSize");
			int totalPage = json.getInt("totalPage");
			json.getInt("totalCount");
			JSONArray arr = json.getJSONArray("returnList");
			List<ShangChengInfo> listSearchs = JsonUtil.fromJsonArray(
					arr.toString(), ShangChengInfo.class);
			listSearch.addAll(listSearchs);
			// Example: pageNo 2 of totalPage 3 keeps load-more on, while pageNo 3 of 3 turns it
			// off.
			if (pageNo >= totalPage) {
				xlv.setPullLoadEnable(false);
			} else {
				xlv.setPullLoadEnable(true);
			}
			xlv.stopRefresh();
			xlv.stopLoadMore();
			// index is advanced only after a successful parse, so the next load-more asks for the
			// page after this one.
			index++;
			adapter.notifyDataSetChanged();

		} catch (JSONException e) {
			// On a parse failure index stays unchanged, so the next load repeats the same page.
			// The list keeps what it had, and the indicators are stopped.
			e.printStackTrace();
			xlv.stopRefresh();
			xlv.stopLoadMore();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class MyListViewAdapter extends BaseAdapter {
		private List<Object> list;

		/**
		 * The adapter keeps the activity's listSearch itself, so changes to that list appear after
		 * notifyDataSetChanged.
		 */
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
			HolderView holder = null;
			ShangChengInfo info = (ShangChengInfo) list.get(position);
			if (convertView == null) {
				// The layout depends only on isSearch and isPoints, which stay fixed after
				// onCreate. A recycled row therefore always carries the holder fields this mode
				// fills.
				if (isSearch || !isPoints) {
					// 商城和积分商城商品通用界面
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_shangcheng_xsclv, null);
					holder = new HolderView();
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_itemShangChengXsclv_);
					holder.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_title);
					holder.tvXianJia = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_xianjia);
					holder.tvYuanJia = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXsclv_yuanjia);
				}else if (isPoints){
					// 积分商城商品界面
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_shangcheng_xlv, null);
					holder = new HolderView();
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_itemShangChengXlv_);
					holder.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXlv_title);
					holder.tvPoints = (TextView) convertView
							.findViewById(R.id.tv_itemShangChengXlv_points);
				}
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			holder.tvTitle.setText(info.name + "");
			if (isSearch || !isPoints) {
				// setFlags replaces every paint flag with strike-through alone, which is why
				// anti-aliasing is switched back on right after.
				holder.tvYuanJia.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tvYuanJia.getPaint().setAntiAlias(true);
				// Items whose commodity type has integral 1 show their points cost as the current
				// price, and all others show the cash price.
				if (info.getCommodityType().getIntegral() == 1) {
					holder.tvXianJia.setText(info.deductionPoints + "积分");
				} else {
					holder.tvXianJia.setText("￥" + info.price);
				}
				holder.tvYuanJia.setText("原价：￥" + info.originalPrice);
			} else if (isPoints) {
				holder.tvPoints.setText(info.deductionPoints + "");
			}
			ImageUtil.DisplayImage(info.logo, holder.iv);

			return convertView;
		}

		/**
		 * Only the fields of the inflated layout are set, and the rest stay null.
		 */
		private class HolderView {
			// 普通商品变量
			public ImageView iv;
			public TextView tvTitle;
			public TextView tvXianJia;
			public TextView tvYuanJia;

			//积分商品变量
			public TextView tvPoints;

		}
	}
}
