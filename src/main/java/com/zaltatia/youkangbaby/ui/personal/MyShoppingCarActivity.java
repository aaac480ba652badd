/*
 * Shows the user's shopping cart from the server, lets them tick items, totals the ticked ones,
 * and deletes them, checks them out or opens one item's detail page. onRefresh fetches the cart,
 * and dealGetShoppingCart rebuilds listShoppingCar, which the adapter displays directly. Each
 * item's isSelected flag holds its selection; totalSelected recomputes the totals, listSelect and
 * the select-all state from those flags after every change. Successful network results are posted
 * through handler so that list and view changes run on the thread that created it.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.commodityInventories;
import com.zaltatia.youkangbaby.common.commodityPromotion;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinOrderActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;
import com.zaltatia.youkangbaby.view.XListView;
import com.zaltatia.youkangbaby.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车页面
 */
public class MyShoppingCarActivity extends BaseActivity implements
		OnClickListener, IXListViewListener {
	private ImageView ivBack;
	private TextView tvDelete;
	private XListView xlv;
	/**
	 * The adapter is given this same list object, so clearing, adding or removing here followed by
	 * notifyDataSetChanged is how the screen is updated.
	 */
	private List<ShangChengInfo> listShoppingCar = new ArrayList<ShangChengInfo>();
	/**
	 * Rebuilt by totalSelected from the items' isSelected flags; the checkout button sends this
	 * whole list to ShangPinOrderActivity as the "info" extra.
	 */
	private ArrayList<ShangChengInfo> listSelect = new ArrayList<ShangChengInfo>();
	private MyAdapter adapter;
	private TextView tvAll, tvJieSuan;// 全选 , 结算
	private TextView tvDescript;// 积分

	private Handler handler;
	private ProgressDialog pd;

	private Intent intent;
	/**
	 * Running totals of the selected items, reset and summed again on each totalSelected call:
	 * point for items whose integral is "1", money for all others.
	 */
	private float money = 0;
	private float point = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_my_shopping_car);
		initHandler();
		initView();
		setListener();
		// Pull refresh and load more are turned off; the cart is fetched through onRefresh.
		xlv.setPullRefreshEnable(false);
		xlv.setPullLoadEnable(false);
		xlv.setPullDownRefresh();
		adapter = new MyAdapter(listShoppingCar);
		xlv.setAdapter(adapter);
	}

	private void initHandler() {
		handler = new Handler();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvDelete = (TextView) findViewById(R.id.tv_delete);
		xlv = (XListView) findViewById(R.id.xlv_myShoppingCar_);
		tvAll = (TextView) findViewById(R.id.tv_myShoppingCar_all);
		tvDescript = (TextView) findViewById(R.id.tv_myShoppingCar_descript);
		tvJieSuan = (TextView) findViewById(R.id.tv_myShoppingCar_jisuan);
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		tvAll.setOnClickListener(this);
		tvJieSuan.setOnClickListener(this);
		xlv.setXListViewListener(this);
		xlv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is one more than the index in listShoppingCar, so position
				// 1 opens the first cart item's details.
				getShangpinInfoData(listShoppingCar.get(position - 1).id);
			}
		});
	}

	/** 全选按钮 逻辑设置 */
	private boolean isSelected = false;

	/**
	 * Flips the select-all flag and copies it onto every item. totalSelected then resets the flag
	 * from the items: with three items all now selected, num equals len and it stays true.
	 */
	private void setAllStatus() {
		isSelected = !isSelected;
		int len = listShoppingCar.size();
		for (int i = 0; i < len; i++) {
			ShangChengInfo si = listShoppingCar.get(i);
			si.isSelected = isSelected;
		}

		if (isSelected)
			tvAll.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_select_p, 0, 0, 0);
		else
			tvAll.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_select_d, 0, 0, 0);
		totalSelected();
		adapter.notifyDataSetChanged();
	}

	/** 计算选中商品的总价格 */
	private void totalSelected() {
		money = 0;
		point = 0;
		int num = 0;
		listSelect.clear();// 每次都要重新清空 ， 重新填充 ，不然会重复加
		int len = listShoppingCar.size();
		for (int i = 0; i < len; i++) {
			ShangChengInfo si = listShoppingCar.get(i);
			if (si.isSelected) {
				num++;
				listSelect.add(si);
				// integral is "" when the cart entry had no commodityType, so such items add to
				// money. Example: deductionPoints "100", num 3, integral "1" adds 300 points;
				// price "12.5", num 2 otherwise adds 25.0 yuan.
				if (si.integral.equals("1")) {
					point += Float.parseFloat(si.deductionPoints) * si.num;
				} else {
					money += Float.parseFloat(si.price) * si.num;
				}
			}
		}
		// The select-all icon is only set when something is selected. With nothing selected the
		// summary text is cleared, but isSelected keeps its previous value.
		if (num > 0) {
			tvDescript.setText("合计：" + point + "积分，" + money + "元");
			if (num == len) {
				isSelected = true;
				tvAll.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_select_p, 0, 0, 0);
			} else {
				isSelected = false;
				tvAll.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_select_d, 0, 0, 0);
			}
		} else {
			tvDescript.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tv_delete:
			deleteInfo();
			break;
		case R.id.tv_myShoppingCar_all:
			setAllStatus();
			break;
		case R.id.tv_myShoppingCar_jisuan:
			// listSelect is only as current as the last totalSelected call, which runs after every
			// toggle, select-all and delete.
			if (listSelect.size() > 0) {// 确定有商品点击了
				intent = new Intent(MyShoppingCarActivity.this,
						ShangPinOrderActivity.class);
				intent.putExtra("info", listSelect);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		getShoppingCart();
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		// The back key both finishes here with a custom animation and is passed on to the default
		// handling.
		return super.onKeyDown(keyCode, event);

	}

	/** 删除数据 */
	private void deleteInfo() {
		// Deletion works by posting the items to keep: every unselected item goes into the "infos"
		// JSON array sent to the add-cart URL, and selected items are left out. Example: with A
		// selected, B num 2 and C num 1, infos is "[{...B...,num:2},{...C...,num:1}]".
		String url = HttpTool.ADD_SHOPPING_CART;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		String userId = MyApp.user.getId();
		paramMap.put("userId", userId);
		int sum = 0;
		int len = listShoppingCar.size();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < len; i++) {
			ShangChengInfo si = listShoppingCar.get(i);
			if (!si.isSelected) {
				sum++;
				// A comma goes before every entry after the first, so the array never starts with
				// one.
				if (sum > 1)
					sb.append(",");

				String ss = "{userInfo:{id:'%s'},commodity:{id:'%s'},num:%s}";
				ss = String.format(ss, userId, si.id, si.num);
				sb.append(ss);
			}
		}
		// The progress dialog only appears when at least one item is kept. If every item is
		// selected, "[]" is still sent, without a dialog.
		if (sum > 0) {
			pd = ProgressDialog.show(this, "", "加载中...");
		}
		sb.append("]");
		paramMap.put("infos", sb.toString());
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap,
				"post");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Parsing and list changes run on the handler's thread, not in the network
						// callback.
						dealDeleteShoppingCart(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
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
	}

	/** 删除操作 返回的数据 */
	private void dealDeleteShoppingCart(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			// The server's message is shown whatever the flag. Selected items are removed only on
			// returnFlag 1, walking from the end so each removal does not shift indices not yet
			// visited.
			if (returnFlag == 1) {
				int len = listShoppingCar.size();
				for (int i = len - 1; i >= 0; i--) {
					if (listShoppingCar.get(i).isSelected) {
						listShoppingCar.remove(i);
					}
				}
			}
			// Totals and the list are refreshed even when the server refused the delete.
			totalSelected();
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sits outside the try so the dialog is also closed when the response is not valid JSON.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/** 获取购物车 */
	private void getShoppingCart() {
		String url = HttpTool.GET_SHOPPING_CART;
		HttpUriRequest req = HttpTool.getHttpUriRequest(
				String.format(url, MyApp.user.getId()), null, null, "get");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						dealGetShoppingCart(data);
					}
				});

			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				// A failed request only stops the refresh indicator; the current list stays as it
				// was.
				xlv.stopRefresh();
				xlv.setPullRefreshEnable(false);
			}
		});
	}

	/** 购物车请求返回数据 */
	private void dealGetShoppingCart(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				// The old list is cleared only on success. Entries are read under keys "element0",
				// "element1", … until the first missing number; with element0, element1 and
				// element3 present, only two are read.
				listShoppingCar.clear();
				JSONObject returnList = json.getJSONObject("returnList");
				int i = 0;
				while (returnList.has("element" + i)) {
					JSONObject element = returnList.getJSONObject("element" + i);
					// The counter advances before parsing, so an element that throws below is
					// skipped rather than retried.
					i++;
					// Each element is parsed in its own try block: a missing field drops only that
					// item and the loop goes on.
					try {
						JSONObject commodity = element
								.getJSONObject("commodity");
						JSONObject commodityType = commodity
								.optJSONObject("commodityType");
						JSONObject property = element.getJSONObject("property");
						// Exactly one inventory, built from the entry's "property", is stored; the
						// adapter reads index 0 of this list for the property text.
						List<commodityInventories> inventories = new ArrayList<commodityInventories>();
						commodityInventories inventory = JsonUtil.fromJson(
								property.toString(),
								commodityInventories.class);
						inventories.add(inventory);

						ShangChengInfo sci = new ShangChengInfo();
						if (commodityType != null) {
							String integral = commodityType
									.optString("integral");
							sci.integral = integral;
						} else {
							sci.integral = "";
						}
						sci.commodityPromotion = JsonUtil
								.fromJson(
										commodity
												.getString("commodityPromotion"),
										commodityPromotion.class);
						sci.id = commodity.getString("id");
						sci.name = commodity.getString("name");
						sci.price = commodity.getString("price");
						sci.originalPrice = commodity
								.getString("originalPrice");
						sci.inventory = commodity.getString("inventory");
						sci.shelf = commodity.getString("shelf");
						sci.deductionPoints = commodity
								.getString("deductionPoints");
						sci.accessPoints = commodity.getString("accessPoints");
						sci.phone = commodity.getString("phone");
						sci.type = commodity.getString("type");
						sci.playPic = commodity.getString("playPic");
						sci.logo = commodity.getString("logo");
						sci.pic1 = commodity.getString("pic1");
						sci.pic2 = commodity.getString("pic2");
						sci.pic3 = commodity.getString("pic3");
						sci.content = commodity.getString("content");
						sci.setCommodityInventories(inventories);

						sci.coltime = element.getString("coltime");
						sci.num = element.getInt("num");
						listShoppingCar.add(sci);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
			}

			xlv.stopRefresh();
			xlv.setPullRefreshEnable(false);
			// An empty cart, whether returned empty or left empty after a refused request, shows a
			// toast and closes the screen.
			if (listShoppingCar.size() < 1) {
				Toast.makeText(this, "购物车为空", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// On unparsable JSON the refresh stops but the screen stays open with its old
			// contents.
			xlv.stopRefresh();
			xlv.setPullRefreshEnable(false);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// Cleared so a later callback's null check sees no dialog.
		pd = null;
	}

	/**
	 * Holds the activity's listShoppingCar through a raw List, so it always shows the current
	 * items without copying.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<Object> list;

		@SuppressWarnings("unchecked")
		public MyAdapter(@SuppressWarnings("rawtypes") List list) {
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
			// The row id is just its position; no item id is used.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ShangChengInfo item = (ShangChengInfo) list.get(position);
			HolderView hv = null;
			// New rows are inflated and their views cached in a HolderView tag; recycled rows
			// reuse the cached views.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_myshopingcar_xlv, null);
				hv = new HolderView();
				hv.ivSelect = (ImageView) view
						.findViewById(R.id.iv_shangpinOrder_select);
				hv.iv = (ImageView) view.findViewById(R.id.iv_shangpinOrder_);
				hv.tvDescription = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_discription);
				hv.tvPrice = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_price);
				hv.tvProperty = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_property);
				view.setTag(hv);
			} else {
				hv = (HolderView) view.getTag();
			}
			/** 图片 */
			ImageUtil.DisplayImage(item.logo, hv.iv);
			/** 描述 */
			hv.tvDescription.setText(item.name + "");
			/** 状态 */
			if (item.isSelected) {
				hv.ivSelect.setImageResource(R.drawable.ic_select_p);
			} else {
				hv.ivSelect.setImageResource(R.drawable.ic_select_d);
			}

			/** 价格 */
			if ("0".equals(item.integral)) {
				// Only integral "0" shows a yuan price; any other value, including "", shows
				// deductionPoints as points.
				hv.tvPrice.setText("¥" + item.price);
			} else {

				hv.tvPrice.setText(item.deductionPoints + "积分");
			}

			/** 属性 */

			hv.tvProperty.setText(item.getCommodityInventories().get(0)
					.getPropertyName());

			/** 点击事件 */
			hv.ivSelect.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles just this item, then recomputes totals, which also sets the
					// select-all icon when every item is now ticked.
					item.isSelected = !item.isSelected;
					adapter.notifyDataSetChanged();
					totalSelected();
				}
			});
			return view;
		}

		private class HolderView {
			public ImageView iv, ivSelect;
			public TextView tvDescription, tvProperty, tvPrice;
		}
	}

	/** 请求商品详情 */
	private void getShangpinInfoData(String goodid) {
		String url = HttpTool.POST_SEARCH_SHANG_PING;
		// The product id is added as commodity.id, and the user id is appended only when logged
		// in.
		url = url + "commodity.id=" + goodid;
		if (MyApp.isLogin) {
			url = url + "&userId=" + MyApp.getUserInfo().getId();
		}
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, null, "post");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealShangpinInfoData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {

			}
		});
	}

	/** 商品详情--返回 */
	private void dealShangpinInfoData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {

				JSONArray returnList = json.getJSONArray("returnList");
				// Only the first returned product opens GoodsDetailActivity; an empty or unparsed
				// array shows a "product does not exist" message.
				List<ShangChengInfo> lsc = JsonUtil.fromJsonArray(returnList.toString(), ShangChengInfo.class);

				if (lsc != null && lsc.size() > 0) {

					Intent good = new Intent(MyShoppingCarActivity.this,
							GoodsDetailActivity.class);
					good.putExtra("info", lsc.get(0));
					startActivity(good);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					ToastUtils.showMsg("商品不存在");
				}
			} else {
				// A non-1 returnFlag shows the server's message instead of opening anything.
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
