/*
 * Shows one shop item passed in the launching intent as a serialized "info" extra: a three-image
 * pager with a position indicator, price or points details, and buttons for sharing, details,
 * calling, adding to cart and buying. Adding to cart chains two requests: the user's cart is
 * fetched, and if this item is not in it, the whole cart plus this item is posted back. Both
 * network replies are posted to a handler built in onCreate, so parsing and view updates run on
 * the main thread. The progress dialog field, isAlreadyAdd and listShoppingCar are shared across
 * that chain, and the dialog is closed on its failure, error and completion paths.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.view.TiShiView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches on the clicked view's id.
 */
public class ShangPinInfoOneActivity extends BaseActivity implements
		OnClickListener {
	private ImageView ivBack, ivShare;
	private ProgressDialog pd;
	private RelativeLayout rl;
	private ViewPager vp;
	private TiShiView tsv;
	private LinearLayout llPoints, llMoney;
	private TextView tvTitle, tvPoints, tvXianJia, tvYuanJia, tvYouHui,
			tvInfoTwo, tvKeFu, tvAdd, tvBuy;
	private Handler handler;
	/**
	 * Item shown here, read from the intent in initView; every click handler and the cart chain
	 * read it, so initView must run before setListener.
	 */
	private ShangChengInfo info;
	/**
	 * Always holds exactly three entries, pic1 to pic3, even when some are null, so the pager and
	 * indicator always have three pages.
	 */
	private List<Object> listViewPager;
	private MyPageViewAdapter adapterViewPager;
	private Intent intent;
	// 购物车里面的数据
	private List<ShangChengInfo> listShoppingCar = new ArrayList<ShangChengInfo>();
	/**
	 * Declared as ArrayList so it can be passed as a Serializable intent extra; it is cleared and
	 * refilled on each buy click.
	 */
	private ArrayList<ShangChengInfo> listSelect = new ArrayList<ShangChengInfo>();

	private boolean isPoints = false;
	// 是否已经添加加购物车
	private boolean isAlreadyAdd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_shangpininfoone);
		// The handler must exist before any request can reply, and views must be found before
		// listeners are attached to them.
		initHandler();
		initView();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initHandler() {
		// Built with the no-argument constructor while onCreate runs on the main thread, so it is
		// bound to the main looper and every posted Runnable runs there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Out.println("ShangPinInfoOneActivity.what:" + msg.what);
				super.handleMessage(msg);
				switch (msg.what) {
				// Because getItemPosition returns POSITION_NONE, this notify makes the pager drop
				// and rebuild every page.
				case 100:
					adapterViewPager.notifyDataSetChanged();
					break;
				default:
					break;
				}
			};
		};
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		rl = (RelativeLayout) findViewById(R.id.rl_shangpininfoone_);
		vp = (ViewPager) findViewById(R.id.vp_shangpininfoone_);
		tsv = (TiShiView) findViewById(R.id.tsv_shangpininfoone_);
		llPoints = (LinearLayout) findViewById(R.id.ll_shangpininfoone_points);
		llMoney = (LinearLayout) findViewById(R.id.ll_shangpininfoone_money);
		tvTitle = (TextView) findViewById(R.id.tv_ShangPinInfoOne_title);
		tvPoints = (TextView) findViewById(R.id.tv_shangpininfoone_points);
		tvXianJia = (TextView) findViewById(R.id.tv_ShangPinInfoOne_xiangjia);
		tvYuanJia = (TextView) findViewById(R.id.tv_ShangPinInfoOne_yuanjia);
		tvYouHui = (TextView) findViewById(R.id.tv_ShangPinInfoOne_youhui);
		tvInfoTwo = (TextView) findViewById(R.id.tv_shangpininfoone_infotwo);
		tvKeFu = (TextView) findViewById(R.id.tv_shangpininfoone_kefu);
		tvAdd = (TextView) findViewById(R.id.tv_shangpininfoone_add);
		tvBuy = (TextView) findViewById(R.id.tv_shangpininfoone_buy);

		int width = ConfigPhone.getScreenWidth(this);
		// Gives the image area a height of two thirds of the screen width, e.g. 1080 px wide gives
		// 720 px high.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, width * 2 / 3);
		rl.setLayoutParams(params);

		info = (ShangChengInfo) getIntent().getSerializableExtra("info");
		// An integral value of "1" switches to points mode: the money block and add button are
		// hidden and the deduction points are shown instead of prices.
		if ("1".equals(info.integral)) {
			llMoney.setVisibility(View.GONE);
			llPoints.setVisibility(View.VISIBLE);
			tvAdd.setVisibility(View.GONE);
			tvBuy.setText("立即兑换");
			tvPoints.setText("" + info.deductionPoints);
		} else {
			llMoney.setVisibility(View.VISIBLE);
			llPoints.setVisibility(View.GONE);
			// setFlags replaces all paint flags with strike-through only, so anti-aliasing is
			// turned back on in the next call.
			tvYuanJia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tvYuanJia.getPaint().setAntiAlias(true);

			tvXianJia.setText("￥" + info.price);
			tvYuanJia.setText("原价：￥" + info.originalPrice);
			tvYouHui.setText("购买可获得" + info.accessPoints + "积分");
		}
		tvTitle.setText("" + info.name);

		listViewPager = new ArrayList<Object>();
		listViewPager.add(info.pic1);
		listViewPager.add(info.pic2);
		listViewPager.add(info.pic3);

		adapterViewPager = new MyPageViewAdapter();

		vp.setAdapter(adapterViewPager);

		// The indicator count must match getCount, which also reads listViewPager.size().
		tsv.setNum(listViewPager.size());
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		tvInfoTwo.setOnClickListener(this);
		tvKeFu.setOnClickListener(this);
		tvAdd.setOnClickListener(this);
		tvBuy.setOnClickListener(this);
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// The modulo keeps the index within 0 to 2; with getCount equal to the list size,
				// arg0 is already in that range.
				tsv.setIndex(arg0 % listViewPager.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_share:
			SmallTools.oneKeyShare(this, info.name, info.content);
			break;
		case R.id.tv_shangpininfoone_infotwo:
			intent = new Intent(this, ShangPinInfoTwoActivity.class);
			intent.putExtra("content", info.content);
			startActivity(intent);
			break;
		case R.id.tv_shangpininfoone_kefu:
			Out.println("phone:" + info.phone);
			SmallTools.call(this, info.phone);
			break;
		case R.id.tv_shangpininfoone_add:
			// Once the item is known to be in the cart, this path only shows a toast and sends no
			// request.
			if (isAlreadyAdd) {
				Toast.makeText(this, "已添加购物车", Toast.LENGTH_SHORT).show();
				return;
			}
			getShoppingCart();
			break;
		case R.id.tv_shangpininfoone_buy:
			// 判断是否登录
			if (MyApp.user.getId() == null || MyApp.user.getId().length() < 1) {
				SmallTools.startLogin(this);
				return;
			}
			// 判断是否需要绑定手机号码
			if (MyApp.user.getPhone() == null
					|| MyApp.user.getPhone().length() < 1) {
				SmallTools.startPhoneBinding(this);
				return;
			}
			// 跳转到订单界面
			listSelect.clear();
			// The order screen receives a one-element list holding only this item.
			listSelect.add(info);
			intent = new Intent(this, ShangPinOrderActivity.class);
			intent.putExtra("info", listSelect);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the add-to-cart chain. An empty or null user id sends the user to login instead, and
	 * no dialog is shown.
	 */
	private void getShoppingCart() {
		if (MyApp.user.getId() == null || MyApp.user.getId().length() < 1) {
			SmallTools.startLogin(this);
			return;
		}
		pd = ProgressDialog.show(this, "", "加载中...");
		String url = HttpTool.GET_SHOPPING_CART;
		// The cart URL is a format string whose single placeholder is filled with the user id.
		String ss = String.format(url, MyApp.user.getId());
		HttpUriRequest req = HttpTool.getHttpUriRequest(ss, null, null, "get");
		HttpTool.request(this, req, new ResultInterface() {
			@Override
			public void success(final String data) {
				// Posting moves parsing and toasts onto the main thread through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealGetShoppingCart(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On failure only the dialog is closed; no message is shown and
						// isAlreadyAdd stays false, so the user can try again.
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}
				});
			}
		});
	}

	/**
	 * Parses the cart reply. It either stops because the item is already there, stops with the
	 * server message, or rebuilds listShoppingCar and goes on to addShoppingCart with the dialog
	 * still open.
	 */
	private void dealGetShoppingCart(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");

			// getJSONObject throws when returnList is missing, even if returnFlag is not 1; the
			// catch block then closes the dialog without showing returnMsg.
			JSONObject returnList = json.getJSONObject("returnList");
			// When returnFlag is not 1, the dialog is closed and the server's message shown after
			// this block.
			if (returnFlag == 1) {

				listShoppingCar.clear();

				// Cart entries arrive as numbered keys: element0 and element1 present with
				// element2 absent gives two passes. The first missing index ends the loop.
				for (int i = 0; returnList.has("element" + i); i++) {
					JSONObject element = returnList.getJSONObject("element" + i);
					JSONObject commodity = element.getJSONObject("commodity");
					ShangChengInfo item = new ShangChengInfo();
					item.id = commodity.getString("id");

					// Stops at the first match, so the remaining entries are not parsed and
					// nothing is posted.
					if (item.id.equals(info.id)) {
						isAlreadyAdd = true;
						Toast.makeText(this, "已添加购物车", Toast.LENGTH_SHORT).show();
						if (pd != null && pd.isShowing())
							pd.dismiss();
						return;
					}

					item.name = commodity.getString("name");
					item.price = commodity.getString("price");
					item.originalPrice = commodity.getString("originalPrice");
					item.inventory = commodity.getString("inventory");
					item.shelf = commodity.getString("shelf");
					item.deductionPoints = commodity
							.getString("deductionPoints");
					item.accessPoints = commodity.getString("accessPoints");
					item.phone = commodity.getString("phone");
					item.type = commodity.getString("type");
					item.playPic = commodity.getString("playPic");
					item.logo = commodity.getString("logo");
					item.pic1 = commodity.getString("pic1");
					item.pic2 = commodity.getString("pic2");
					item.pic3 = commodity.getString("pic3");
					item.content = commodity.getString("content");
					// coltime and num come from the cart entry itself, while the other fields come
					// from its nested commodity object.
					item.coltime = element.getString("coltime");
					item.num = element.getInt("num");
					listShoppingCar.add(item);
				}

				// The dialog stays open here; dealAddShoppingCart or the failure callback closes
				// it.
				addShoppingCart();
				return;
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
			e.printStackTrace();
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Posts the full cart back to the server as one string, with this item appended to it.
	 */
	private void addShoppingCart() {
		// 调用接口进行相应的操作.
		String url = HttpTool.ADD_SHOPPING_CART;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();

		String userId = MyApp.user.getId();
		paramMap.put("userId", userId);
		
		// listShoppingCar was cleared and refilled just before this call, so after this line it
		// holds the fetched cart followed by this item.
		listShoppingCar.add(info);

		int len = listShoppingCar.size();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < len; i++) {
			// This local shadows the field, so each pass reads that cart entry rather than the
			// shown item.
			ShangChengInfo info = listShoppingCar.get(i);
			if (i > 0)
				sb.append(",");

			String ss = "{userInfo:{id:'%s'},commodity:{id:'%s'},num:%s}";
			// For example, user 7, commodity 12 and num 2 give
			// {userInfo:{id:'7'},commodity:{id:'12'},num:2}; entries are comma-joined inside
			// brackets.
			ss = String.format(ss, userId, info.id, info.num);

			sb.append(ss);
		}
		sb.append("]");
		// The whole list is sent as a single string value under the key "infos".
		paramMap.put("infos", sb.toString());

		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap,
				"post");
		HttpTool.request(this, req, new ResultInterface() {
			@Override
			public void success(final String data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealAddShoppingCart(data);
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

	/**
	 * Sets isAlreadyAdd before parsing, so any reply, even an unparsable one, blocks further add
	 * requests from this screen.
	 */
	private void dealAddShoppingCart(String data) {
		Out.println("data:" + data);

		isAlreadyAdd = true;

		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Builds one ImageView per page and keeps it in map by position, so destroyItem removes the
	 * same view that instantiateItem added.
	 */
	private class MyPageViewAdapter extends PagerAdapter {
		private Map<Integer, View> map = new HashMap<Integer, View>();

		public MyPageViewAdapter() {

		}

		@Override
		public int getCount() {
			return listViewPager.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so notifyDataSetChanged rebuilds all pages rather
			// than keeping the old views.
			return POSITION_NONE;
		}

		public Object instantiateItem(View arg0, int position) {
			Out.println("arg1:" + position);

			// position is below getCount, which equals the list size, so the modulo leaves it
			// unchanged (e.g. 2 % 3 = 2).
			String pic = (String) listViewPager.get(position
					% listViewPager.size());

			ImageView iv = new ImageView(arg0.getContext());
			iv.setScaleType(ScaleType.CENTER_CROP);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Both branches leave map holding the new view for this position, replacing any
			// earlier view stored there.
			if (map.containsKey(position)) {
				map.remove(position);
				map.put(position, iv);
			} else {
				map.put(position, iv);
			}
			ImageUtil.DisplayImage(pic, iv);

			ViewPager vp = (ViewPager) arg0;
			vp.addView(iv);
			return iv;
		}

		/**
		 * Looks up the view by position rather than using arg2, then drops the map entry.
		 */
		public void destroyItem(View arg0, int position, Object arg2) {
			ViewPager vp = (ViewPager) arg0;
			vp.removeView(map.get(position));
			map.remove(position);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closing the dialog here keeps a showing dialog from outliving the activity's window, and
		// clearing the field makes the null checks in late callbacks skip it.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = null;
	}
}
