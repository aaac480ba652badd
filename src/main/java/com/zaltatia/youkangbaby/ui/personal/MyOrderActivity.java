/*
 * Loads all of the user's orders in one request and shows them in a six-page ViewPager: one page
 * for all orders and one for each status group. getOrder sends the request and routes the reply
 * through the main-thread handler to dealGetOrder. dealGetOrder sorts the orders by status into
 * six lists, wraps each in a MyOrderFragment and installs a fresh MyFragmentPagerAdapter. The tab
 * labels jump to pages by index, onPageSelected recolours them, and onPageScrolled slides an
 * underline view beneath them. A RESULT_OK from a started activity repeats the whole load.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.NewOrderInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private ImageView ivBack;
	private TextView tvAll,// 全部
			tvDaiFuKuan,// 待付款
			tvFa,// 待发货
			tvShou,// 待收货
			tvDaiPingJia,// 待评价
			tvYiTuiHuo;// 已退货
	private MyFragmentPagerAdapter adapter;
	private ViewPager vp;
	private View viewLine;
	/**
	 * Underline width in pixels, 44 dp times density; for example 132 px at density 3.
	 */
	private int wLine;
	private List<MyOrderFragment> list = new ArrayList<>();
	/**
	 * 屏幕宽度的1/6
	 */
	private int width;
	private Handler handler;
	private List<NewOrderInfo> listAll = new ArrayList<>();
	private List<NewOrderInfo> listDaiFuKuan = new ArrayList<>();
	private List<NewOrderInfo> listDaiFaHuo = new ArrayList<>();
	private List<NewOrderInfo> listDaiShouHuo = new ArrayList<>();
	private List<NewOrderInfo> listDaiPinJia = new ArrayList<>();
	private List<NewOrderInfo> listYiTuiHuo = new ArrayList<>();
	/**
	 * Lets onResume place the underline only on the first resume of this instance.
	 */
	private boolean isFirst = true;
	/**
	 * Set in onDestroy so that a reply arriving after the screen is gone is ignored by
	 * dealGetOrder.
	 */
	private boolean isDestroy = false;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_my_order);
		initHandler();
		initView();
		setListener();
		getOrder();
	}

	private void initHandler() {
		handler = new Handler();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvAll = (TextView) findViewById(R.id.tv_myOrder_all);
		tvDaiFuKuan = (TextView) findViewById(R.id.tv_myOrder_daifukuan);
		tvFa = (TextView) findViewById(R.id.tv_myOrder_fa);
		tvShou = (TextView) findViewById(R.id.tv_myOrder_shou);
		tvDaiPingJia = (TextView) findViewById(R.id.tv_myOrder_daipingjia);
		tvYiTuiHuo = (TextView) findViewById(R.id.tv_myOrder_tui);
		viewLine = findViewById(R.id.view_myOrder_line);
		vp = (ViewPager) findViewById(R.id.vp_myOrder_);
		width = ConfigPhone.getScreenWidth(this) / 6;
		wLine = (int) (44 * ConfigPhone.getDensity(this));
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		vp.setOnPageChangeListener(this);
		tvAll.setOnClickListener(this);
		tvDaiFuKuan.setOnClickListener(this);
		tvFa.setOnClickListener(this);
		tvShou.setOnClickListener(this);
		tvDaiPingJia.setOnClickListener(this);
		tvYiTuiHuo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// The back icon goes through onBackPressed so it gets the same exit animation as
				// the system back key.
				onBackPressed();
				break;
			case R.id.tv_myOrder_all:
				// These page indices match the order in which dealGetOrder adds the fragments;
				// changing one requires changing the other.
				vp.setCurrentItem(0);
				break;
			case R.id.tv_myOrder_daifukuan:
				vp.setCurrentItem(1);
				break;
			case R.id.tv_myOrder_fa:
				vp.setCurrentItem(2);
				break;
			case R.id.tv_myOrder_shou:
				vp.setCurrentItem(3);
				break;
			case R.id.tv_myOrder_daipingjia:
				vp.setCurrentItem(4);
				break;
			case R.id.tv_myOrder_tui:
				vp.setCurrentItem(5);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called right after super so the slide animation applies to this finishing transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<MyOrderFragment> list;

		/**
		 * Keeps the list by reference; getItem hands back the fragments dealGetOrder built rather
		 * than creating new ones.
		 */
		public MyFragmentPagerAdapter(List list, FragmentManager fm) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			Out.println("getItem:" + position);
			return list.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Delegates to FragmentPagerAdapter, which reports every item as unchanged; a reload
			// installs a new adapter instead of notifying this one.
			return super.getItemPosition(object);
		}
	}

	/**
	 * 设置字体颜色
	 */
	private void setTabColor(int position) {
		// Every label is reset to white first and then only the selected one gets the highlight
		// colour; a position outside 0–5 leaves all of them white.
		tvAll.setTextColor(Color.WHITE);
		tvDaiFuKuan.setTextColor(Color.WHITE);
		tvFa.setTextColor(Color.WHITE);
		tvShou.setTextColor(Color.WHITE);
		tvDaiPingJia.setTextColor(Color.WHITE);
		tvYiTuiHuo.setTextColor(Color.WHITE);

		switch (position) {
			case 0:
				tvAll.setTextColor(0xfff44280);
				break;
			case 1:
				tvDaiFuKuan.setTextColor(0xfff44280);
				break;
			case 2:
				tvFa.setTextColor(0xfff44280);
				break;
			case 3:
				tvShou.setTextColor(0xfff44280);
				break;
			case 4:
				tvDaiPingJia.setTextColor(0xfff44280);
				break;
			case 5:
				tvYiTuiHuo.setTextColor(0xfff44280);
				break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// Example: on a 1080 px wide screen at density 3, width is 180 and wLine is 132, so the
		// line sits 24 px into its tab. Halfway from page 1 to page 2 gives l = 180 × 1.5 + 24 =
		// 294, r = 426, top 111 and bottom 120.
		float density = ConfigPhone.getDensity(this);
		int t = (int) (37 * density);
		int b = (int) (40 * density);
		// Position plus offset is the fractional page, so the line moves continuously with the
		// swipe.
		int l = (int) (width * (position + positionOffset) + (width - wLine) / 2);
		int r = l + wLine;

		viewLine.layout(l, t, r, b);
	}

	@Override
	public void onPageSelected(int position) {
		setTabColor(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFirst) {
			isFirst = false;
			// Runs once, 300 ms after the first resume, and places the line under the first tab
			// with the same geometry onPageScrolled uses at position 0.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					float density = ConfigPhone.getDensity(MyOrderActivity.this);
					int t = (int) (37 * density);
					int b = (int) (40 * density);
					int l = (width - wLine) / 2;
					int r = l + wLine;
					viewLine.layout(l, t, r, b);
				}
			}, 300);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroy = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; any other result leaves the pages as they are.
		if (resultCode == Activity.RESULT_OK)
			getOrder();
	}

	public void getOrder() {
		// The dialog is kept in pd so that the failure path, the empty-result path and the end of
		// dealGetOrder can dismiss it.
		pd = ProgressDialog.show(this, "", "加载中...");
		String url = HttpTool.GET_ORDER;
		url = String.format(url, MyApp.user.getId());
		HashMap<String, Object> params = new HashMap<>();
		// Page 1 with pageSize -1 is sent as the whole request for the order list; the user id
		// goes into the URL template.
		params.put("pageNo", 1);
		params.put("pageSize", -1);
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params, "post");

		HttpTool.request(MyOrderActivity.this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealGetOrder(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				// A failure only dismisses the dialog, so no message is shown and the pager keeps
				// its previous state.
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}
		}, false);
	}

	private void dealGetOrder(String data) {
		if (isDestroy)
			return;
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			// optJSONObject returns null when the key is absent; in the success branch
			// getJSONArray on null would then throw NullPointerException, which the generic catch
			// below absorbs.
			JSONObject returnList = json.optJSONObject("returnList");
			if (returnFlag == 1) {
				// Fragments and all six lists are cleared first so that a reload does not
				// duplicate orders.
				list.clear();
				listAll.clear();
				listDaiFuKuan.clear();
				listDaiFaHuo.clear();
				listYiTuiHuo.clear();
				listDaiPinJia.clear();
				listDaiShouHuo.clear();
				JSONArray result = returnList.getJSONArray("items");
				List<NewOrderInfo> infos = JsonUtil.fromJsonArray(result.toString(),
						NewOrderInfo.class);
				if (infos != null && infos.size() > 0) {
					for (NewOrderInfo info : infos) {
						// Status 1 goes to listDaiFuKuan, 2 to listDaiFaHuo, 3 to listDaiShouHuo,
						// 4 to listYiTuiHuo and 5 to listDaiPinJia. Any other status appears only
						// in listAll. Statuses 4 and 5 land on pages 5 and 4, not in numeric
						// order.
						switch (info.getOrder().getStatus()) {
							case 1:
								listDaiFuKuan.add(info);
								break;
							case 2:
								listDaiFaHuo.add(info);
								break;
							case 3:
								Out.println("待收货：" + info.toString() + "  id:" + info.getOrder().getId());
								listDaiShouHuo.add(info);
								break;
							case 4:
								listYiTuiHuo.add(info);
								break;
							case 5:
								listDaiPinJia.add(info);
								break;
						}
						// Every order, whatever its status, also goes into listAll, which feeds
						// page 0.
						listAll.add(info);
					}
				}
				// With no orders at all, the dialog is dismissed, a toast is shown and the screen
				// closes with the same slide animation as back.
				if (listAll.size() < 1) {
					if (pd != null && pd.isShowing())
						pd.dismiss();
					Toast.makeText(this, "无订单", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					return;
				}
				// This order fixes page indices 0–5, which onClick and setTabColor rely on.
				list.add(new MyOrderFragment(listAll));
				list.add(new MyOrderFragment(listDaiFuKuan));
				list.add(new MyOrderFragment(listDaiFaHuo));
				list.add(new MyOrderFragment(listDaiShouHuo));
				list.add(new MyOrderFragment(listDaiPinJia));
				list.add(new MyOrderFragment(listYiTuiHuo));

				adapter = new MyFragmentPagerAdapter(list, getSupportFragmentManager());
				vp.setAdapter(adapter);
				// Selects page 0 through the same path as tapping the first tab; setTabColor(0)
				// then highlights it explicitly.
				onClick(tvAll);
				setTabColor(0);
			} else {
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			}
			// Both a success and a non-success returnFlag make the pager visible and dismiss the
			// dialog; a thrown exception skips these lines.
			vp.setVisibility(View.VISIBLE);
			if (pd != null && pd.isShowing())
				pd.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
