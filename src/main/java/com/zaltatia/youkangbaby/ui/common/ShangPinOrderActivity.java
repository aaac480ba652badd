/*
 * Runs the checkout screen for the products passed in the launching Intent under "info". The user
 * can change quantities, pick a delivery address and a coupon, and add an ID card number when
 * needed; the order is then submitted and Alipay is started if money is still owed. onCreate must
 * call initHandler before initView, because initView starts the shipping-fee request, and that
 * request's callback and every later network result are posted through handler. Shared fields
 * (listShangPin, baoYouInfo, couponInfo, status, card) feed totalMoney, which recomputes the sum
 * shown in tvSumPrice after each change.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.pay.demo.PayResult;
import com.alipay.sdk.pay.demo.PayTools;
import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.AddressInfo;
import com.zaltatia.youkangbaby.common.CouponInfo;
import com.zaltatia.youkangbaby.common.ExpressTypeInfo;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.MyCouponActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品订单页面
 */
public class ShangPinOrderActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code for MyCouponActivity; onActivityResult uses it to route the returned CouponInfo
	 * to setCoupon.
	 */
	public static final int GET_COUPON = 222;
	/**
	 * 获取地址 标记
	 */
	public static final int GET_ADDRESS = 111;
	private XListView xlv;
	/**
	 * 商品数据
	 */
	private ArrayList<ShangChengInfo> listShangPin = new ArrayList<ShangChengInfo>();
	private ImageView ivBack, ivAlipay, ivSelect;
	private LinearLayout llInfo, llType;
	private TextView tvName, tvPhone, tvAddress, tvSumPrice, tvOk,
			tvSelectInfo;
	private TextView tvCard;
	private View viewCard;
	private AddressInfo addressInfo = new AddressInfo();
	private MyAdapter adapter;
	private Intent intent;
	private Handler handler;
	/**
	 * 运费显示
	 */
	private TextView tv;
	/**
	 * Set to 4 when any item's promotion status is 4; that status shows the ID card row, makes a
	 * card number required before submitting, and sends it as idCard.
	 */
	private int status = 0;
	/**
	 * Loaded from shared preferences "idCard" in setCardData; it stays empty when no card is
	 * stored.
	 */
	private String card = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again on return from SetCardActivity, so a newly saved card
		// number is shown without restarting this screen.
		setCardData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_shangpinorder);
		initHandler();
		initView();
		setListener();
		totalMoney();
	}

	/**
	 * 
	 * @Description: 监听返回键
	 * @param keyCode
	 * @param event
	 * @return
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Plays the same slide-out animation as the back icon in onClick.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * @Description: 初始化handler
	 * @return void
	 */
	private void initHandler() {
		// Created with no Looper argument, so it binds to the thread running onCreate, and posted
		// Runnables run on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Out.println("what:" + msg.what);
				switch (msg.what) {
				// This handler is passed to PayTools in dealOrderData; a message with this code
				// carries the payment result string in obj, which PayResult parses.
				case SDK_PAY_FLAG: {
					Out.println("what:" + msg.what + "  obj:"
							+ msg.obj.toString());
					PayResult payResult = new PayResult((String) msg.obj);

					// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
					payResult.getResult();

					String resultStatus = payResult.getResultStatus();

					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						intent = new Intent(ShangPinOrderActivity.this,
								MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance
						// and removes this screen and any others above it, instead of stacking a
						// new main screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(ShangPinOrderActivity.this,
									"支付结果确认中", Toast.LENGTH_SHORT).show();

						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							Toast.makeText(ShangPinOrderActivity.this, "支付失败",
									Toast.LENGTH_SHORT).show();

						}
					}
					break;
				}
				case SDK_CHECK_FLAG: {
					Toast.makeText(ShangPinOrderActivity.this,
							"检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();

					break;
				}
				default:
					break;
				}
			};
		};

	}

	/**
	 * Progress dialog shown while an order is submitted; it is dismissed on success, on failure
	 * and in onDestroy.
	 */
	private ProgressDialog pd;

	/**
	 * 
	 * @Description: 初始化布局
	 * @return void
	 */
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);

		llInfo = (LinearLayout) findViewById(R.id.ll_shangpinOrder_info);
		tvName = (TextView) findViewById(R.id.tv_shangpinOrder_name);
		tvPhone = (TextView) findViewById(R.id.tv_shangpinOrder_phone);
		tvAddress = (TextView) findViewById(R.id.tv_shangpinOrder_address);
		tvCard = (TextView) findViewById(R.id.tv_shangpinorder_card);
		viewCard = findViewById(R.id.view_shangpinorder_card);
		xlv = (XListView) findViewById(R.id.xlv_shangpinOrder_);
		llType = (LinearLayout) findViewById(R.id.ll_shangpinOrder_type);
		tvSumPrice = (TextView) findViewById(R.id.tv_shangpinOrder_sumPrice);
		tvOk = (TextView) findViewById(R.id.tv_shangpinOrder_ok);

		ivAlipay = (ImageView) findViewById(R.id.iv_shangpinOrder_alipay);
		ivAlipay.setImageResource(R.drawable.ic_select_p);

		ivSelect = (ImageView) findViewById(R.id.iv_shangpinOrder_coupon);
		ivSelect.setOnClickListener(this);

		tvSelectInfo = (TextView) findViewById(R.id.tv_select_coupon);

		tv = (TextView) findViewById(R.id.tv_post);
		// 处理ListView
		xlv.setPullRefreshEnable(false);
		xlv.setPullLoadEnable(false);

		// The "info" extra must be a serializable ArrayList of ShangChengInfo; the loop then stops
		// at the first item whose promotion status is 4.
		listShangPin
				.addAll((ArrayList<ShangChengInfo>) getIntent()
						.getSerializableExtra("info"));
		for (int i = 0; i < listShangPin.size(); i++) {
			if (listShangPin.get(i).commodityPromotion != null
					&& listShangPin.get(i).commodityPromotion.getStatus() == 4) {
				status = 4;
				break;
			}
		}
		adapter = new MyAdapter(listShangPin);
		xlv.setAdapter(adapter);
		// The list gets a fixed height of 171 density units per row, because pull refresh and load
		// are off; for example, density 2 with 3 items gives 1026 pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (ConfigPhone.getDensity(this) * 171 * listShangPin.size()));
		xlv.setLayoutParams(params);

		// The last used address comes from shared preferences with "" defaults, so a first visit
		// has an empty name and setAddress shows the prompt.
		addressInfo.id = ConfigPhone.getSp(this).getString("addressId", "");
		addressInfo.name = ConfigPhone.getSp(this).getString("name", "");
		addressInfo.phone = ConfigPhone.getSp(this).getString("phone", "");
		addressInfo.address = ConfigPhone.getSp(this).getString("address", "");
		setAddress();
		// 结算时自动请求
		getExpressTypeData();

	}

	/**
	 * 
	 * @Description: 设置事件监听
	 * @return void
	 */
	private void setListener() {
		ivBack.setOnClickListener(this);
		llInfo.setOnClickListener(this);
		tvCard.setOnClickListener(this);
		tvOk.setOnClickListener(this);

	}

	/**
	 * 
	 * @Description: 设置收货地址
	 * @return void
	 */
	private void setAddress() {
		// An empty name is what marks "no address chosen"; the submit check in onClick tests the
		// same condition.
		if (addressInfo.name.length() > 0) {
			tvName.setText("收件人：" + addressInfo.name);
			tvPhone.setText("" + addressInfo.phone);
			tvAddress.setText("" + addressInfo.address);
		} else {
			tvName.setText("请选择收货地址");
			tvPhone.setText("");
			tvAddress.setText("");
		}
	}

	/**
	 * 设置身份证号
	 */
	private void setCardData() {
		if (status == 4) {// 显示身份证
			tvCard.setVisibility(View.VISIBLE);
			viewCard.setVisibility(View.VISIBLE);
			card = ConfigPhone.getSp(this).getString("idCard", "");
			if (card.length() < 1) {
				tvCard.setText("请点击添加您的身份证号码（海外购商品必须）");
				tvCard.setTextColor(0xfff44280);
			} else {
				tvCard.setText("您的身份证号码：" + card);
				tvCard.setTextColor(0xff888888);
			}
		} else {
			tvCard.setVisibility(View.GONE);
			viewCard.setVisibility(View.GONE);
		}
	}

	/**
	 * 优惠券的显示
	 */
	private void setCoupon() {
		if (couponInfo != null) {
			// Shows the coupon as threshold and discount, with both numbers passed through
			// StringUtils.subZeroAndDot. isYH flips so the next tap on ivSelect clears the coupon
			// instead of opening the picker.
			tvSelectInfo.setText("满"
					+ StringUtils.subZeroAndDot(couponInfo.coupon.standard + "")
					+ "减"
					+ StringUtils.subZeroAndDot(couponInfo.coupon.value + ""));
			ivSelect.setImageResource(R.drawable.ic_select_p);
			isYH = true;
			totalMoney();
		}
	}

	private void setData() {
		// Builds the shipping note; for example, fee "10" and free-shipping threshold "99" give
		// "（邮费:10  满99包邮）".
		String info = "";
		if (baoYouInfo != null) {
			info = info + "（邮费:" + baoYouInfo.value;
		}
		if (baoYouInfo.postage != null) {
			info = info + "  满" + baoYouInfo.postage.value + "包邮";
		}
		info = info + "）";
		tv.setText(info);
		totalMoney();
	}

	private class MyAdapter extends BaseAdapter {
		private List<Object> list;

		/**
		 * Stores the caller's list by reference, so it is not copied, and item edits are shared
		 * with the activity.
		 */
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
		public View getView(int position, View view, ViewGroup parent) {
			// Uses the view-holder pattern: views are looked up once per inflated row and reused
			// through the tag on recycled rows.
			final ShangChengInfo item = (ShangChengInfo) list.get(position);
			HolderView hv;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_shangpinorder_xlv, null);
				hv = new HolderView();
				hv.iv = (ImageView) view.findViewById(R.id.iv_shangpinOrder_);
				hv.tvDescription = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_discription);
				hv.tvPrice = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_price);
				hv.tvYouHui = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_youhui);
				hv.llPoints = (LinearLayout) view
						.findViewById(R.id.ll_shangpinOrder_points);
				hv.tvPoints = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_points);
				hv.tvSub = (TextView) view.findViewById(R.id.tv_shangpinOrder_sub);
				hv.tvSum = (TextView) view.findViewById(R.id.tv_shangpinOrder_sum);
				hv.tvAdd = (TextView) view.findViewById(R.id.tv_shangpinOrder_add);
				hv.tvProperty=(TextView) view.findViewById(R.id.order_property);
				view.setTag(hv);
			} else {
				hv = (HolderView) view.getTag();
			}
			ImageUtil.DisplayImage(item.logo, hv.iv);
			hv.tvDescription.setText("" + item.name);
			String integral="";
			// The commodity type's integral flag, when present, takes precedence over the item's
			// own integral field; "1" marks an item paid for in points.
			if (item.getCommodityType()!=null) {
				integral=""+item.getCommodityType().getIntegral();
			}else{
				integral=item.integral;
			}
			if ("1".equals(integral)) {
				hv.tvPrice.setVisibility(View.GONE);
				hv.tvYouHui.setVisibility(View.GONE);
				hv.llPoints.setVisibility(View.VISIBLE);
				hv.tvPoints.setText(item.deductionPoints + "积分");
			} else {
				hv.tvPrice.setVisibility(View.VISIBLE);
				hv.tvYouHui.setVisibility(View.VISIBLE);
				hv.llPoints.setVisibility(View.GONE);
				hv.tvPrice.setText("¥" + item.price);
				hv.tvYouHui.setText(" 购买可获得" + item.accessPoints + "积分");
			}
			// Listeners are set again on every bind, because a recycled row must act on the item
			// now shown and not on the one it showed before.
			hv.tvSub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The quantity never drops below 1; the subtract button does nothing at 1.
					if (item.num > 1) {
						item.num--;
						totalMoney();
						notifyDataSetChanged();
					}
				}
			});
			hv.tvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.num++;
					totalMoney();
					notifyDataSetChanged();
				}
			});
			hv.tvSum.setText("" + item.num);
			if (item.commodityInventories!=null) {
				// Only the first inventory entry is shown, matching the property id sent in
				// postOrderData.
				hv.tvProperty.setText(item.commodityInventories.get(0).getPropertyName());
			}
			return view;
		}

		private class HolderView {
			public LinearLayout llPoints;
			public TextView tvPoints, tvPrice, tvYouHui,
					tvDescription, tvSub, tvSum, tvAdd,tvProperty;
			public ImageView iv;
		}
	}

	/**
	 * Points total of points-only items, rebuilt from zero by totalMoney.
	 */
	private float point = 0;
	/**
	 * Cash total including shipping, minus any coupon and any free-shipping credit; it is
	 * recomputed on each totalMoney call.
	 */
	private float moneys = 0;
	private boolean isYH = false;// 是否使用了优惠券
	private float ordermoneys = 0;// 用于判断包邮和优惠券的商品金额

	/**
	 * 计算合计积分和金额
	 */
	private void totalMoney() {
		// Example: item A costs "30" with quantity 2 and promotion status 2, and item B has
		// integral "1", deductionPoints "100" and quantity 1. That gives points 100, money 60 and
		// ordermoneys 60. Fee "10" makes 70, a coupon worth 5 makes 65, and a threshold of "50" is
		// met (60 ≥ 50), so the fee comes off again: the label shows 100.0 points and 55.0 yuan.
		int len = listShangPin.size();
		point = 0;
		moneys = 0;
		ordermoneys = 0;
		for (int i = 0; i < len; i++) {
			ShangChengInfo info = listShangPin.get(i);
			String integral;
			if (info.getCommodityType()!=null) {
				integral=info.getCommodityType().getIntegral()+"";
			}else{
				integral=info.integral;
			}
			// A price or deductionPoints that is not numeric makes Float.parseFloat throw
			// NumberFormatException, which nothing here catches.
			if ("1".equals(integral)) {
				point = point
						+ (Float.parseFloat(info.deductionPoints) * (info.num));
			} else {
				moneys = moneys + (Float.parseFloat(info.price) * (info.num));
				// Only priced items with a non-null promotion whose status is not 1 count toward
				// ordermoneys, the amount checked against the free-shipping threshold and passed
				// to the coupon picker.
				if (info.commodityPromotion != null
						&& info.commodityPromotion.getStatus() != 1) {// 促销状态为1的商品不计入
					ordermoneys = ordermoneys
							+ (Float.parseFloat(info.price) * (info.num));
				}
			}

		}
		// 加上邮费的钱
		if (baoYouInfo != null) {
			moneys = moneys + Float.parseFloat(baoYouInfo.value);
		}

		if (couponInfo != null) {
			moneys = moneys - couponInfo.coupon.value;
		}

		// 包邮 处理
		if (baoYouInfo != null && baoYouInfo.postage != null) {
			if (ordermoneys >= Float.parseFloat(baoYouInfo.postage.value)) {

				moneys = moneys - Float.parseFloat(baoYouInfo.value);
			}
		}
		// When the total is zero or below, the label is not updated and keeps its previous text.
		if (moneys > 0) {
			tvSumPrice.setText("合计：" + point + "积分，" + moneys + "元");
		}
	}

	private CouponInfo couponInfo;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.ll_shangpinOrder_info:
			intent = new Intent(this, AddressChooseActivity.class);
			startActivityForResult(intent, GET_ADDRESS);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.tv_shangpinorder_card:
			startActivity(new Intent(this, SetCardActivity.class));
			break;
		case R.id.iv_shangpinOrder_coupon:
			if (isYH == false) {
				intent = new Intent(this, MyCouponActivity.class);
				intent.putExtra("select", true);
				// The coupon picker receives the eligible amount as a float extra "total", so the
				// coupons it offers depend on ordermoneys.
				intent.putExtra("total", ordermoneys);
				startActivityForResult(intent, GET_COUPON);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else {
				ivSelect.setImageResource(R.drawable.ic_select_d);
				tvSelectInfo.setText("选择优惠券");
				couponInfo = null;
				totalMoney();
				isYH = false;
			}
			break;
		case R.id.tv_shangpinOrder_ok:
			// Checks run in order: the address first, then the ID card, and only when both pass is
			// the order sent.
			if (addressInfo.name.length() < 1) {
				Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			} else {
				if (status == 4 && card.length() < 1) {
					ToastUtils.showMsg("请添加身份证信息");
				} else {
					postOrderData();
				}

			}

			break;

		default:
			// Other clicks are treated as choices in listView: the view id minus 0x00010000 gives
			// the position that gets the selected radio icon, and every other entry is reset.
			index = view.getId() - 0x00010000;
			int len = listView.size();
			for (int i = 0; i < len; i++) {
				TextView tv = listView.get(i);
				if (index == i) {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_radio_p, 0, 0, 0);
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_radio_d, 0, 0, 0);
				}
			}
			totalMoney();
			break;
		}
	}

	private List<TextView> listView = new ArrayList<TextView>();
	private int index = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the current address or coupon stays as it
		// was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GET_ADDRESS:
				addressInfo = (AddressInfo) data.getSerializableExtra("info");
				setAddress();
				break;
			case GET_COUPON:
				couponInfo = (CouponInfo) data.getSerializableExtra("info");
				setCoupon();
				break;
			default:
				break;
			}

		}
	}

	private ExpressTypeInfo baoYouInfo;

	// 运费请求
	private void getExpressTypeData() {

		// The URL template is filled with the logged-in user's id and fetched with GET. A failure
		// is ignored, so baoYouInfo stays null and totals leave out shipping.
		String url = HttpTool.GET_EXPRESS_TYPE;
		HttpUriRequest req = HttpTool.getHttpUriRequest(
				String.format(url, MyApp.user.getId()),
				null, null, "get");
		HttpTool.request(this, req, new ResultInterface() {
			@Override
			public void success(final String data) {
				// Parsing is moved onto the handler's thread, because dealExpressTypeData shows
				// toasts and touches views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealExpressTypeData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {

			}
		});

	}

	/**
	 * 处理运费数据
	 * 
	 * @param data
	 */
	private void dealExpressTypeData(String data) {
		Out.println("data:" + data);

		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			// A returnFlag of 0 shows the server message and leaves baoYouInfo unset.
			if (returnFlag == 0) {
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			} else {
				baoYouInfo = new ExpressTypeInfo();
				JSONObject express = json.getJSONObject("express");
				baoYouInfo.value = express.getString("value");
				baoYouInfo.id = express.getString("id");
				baoYouInfo.keyword = express.getString("keyword");
				baoYouInfo.desc = express.getString("desc");
				baoYouInfo.type = express.getString("type");
				// The "postage" key is found by searching the whole JSON text. If the text
				// contains the word but the key is missing or not an object, getJSONObject throws,
				// and the catch below leaves postage null.
				if (json.toString().contains("postage")) {
					JSONObject postage = json.getJSONObject("postage");
					if (postage != null) {
						baoYouInfo.postage = new ExpressTypeInfo();
						baoYouInfo.postage.id = postage.getString("id");
						baoYouInfo.postage.keyword = postage
								.getString("keyword");
						baoYouInfo.postage.desc = postage.getString("desc");
						baoYouInfo.postage.type = postage.getString("type");
						baoYouInfo.postage.value = postage.getString("value");
					}

				}
				// Queues setData behind the current message; setData writes the note and
				// recomputes the total now that shipping is known.
				handler.post(new Runnable() {

					@Override
					public void run() {
						setData();
					}
				});

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交订单
	 */
	private void postOrderData() {
		// The dialog stays up until dealOrderData or the failure callback dismisses it.
		pd = ProgressDialog.show(this, "", "加载中...");
		String url = HttpTool.POST_ORDER;
		String userId = MyApp.user.getId();
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("userId", userId);
		paramMap.put("addrId", addressInfo.id);
		if (status == 4) {
			paramMap.put("idCard", card);
		}
		if (couponInfo != null) {
			paramMap.put("myCouponId", couponInfo.id);
		}
		int len = listShangPin.size();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < len; i++) {
			ShangChengInfo info = listShangPin.get(i);
			if (i > 0) {
				sb.append(",");
			}
			// Each item becomes an object literal with single quotes. For example, user "u1", item
			// "c9", quantity 2 and no inventories give
			// {userInfo:{id:'u1'},commodity:{id:'c9'},num:2,property:{id:''}}. Entries are
			// comma-joined inside brackets.
			String ss = "{userInfo:{id:'%s'},commodity:{id:'%s'},num:%s,property:{id:'%s'}}";
			ss = String.format(ss, userId, info.id, info.num,info.commodityInventories == null ? "" : info.commodityInventories.get(0).getId() );
			sb.append(ss);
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
						dealOrderData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				// On failure the dialog is only dismissed; no message is shown.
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
	 * 处理下单结果，需要付款时调起支付宝
	 * 
	 * @param data
	 */
	private void dealOrderData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			// On success the point fields are read but not kept; getString throws when any of them
			// is missing, so a reply without them goes to the catch and no payment starts.
			if (returnFlag == 1) {
				final String orderNo = json.getString("orderNo");
				json.getString("validPoints");
				json.getString("needPoints");
				json.getString("acquirePoints");
				final String needMoney = json.getString("needMoney");
				String finishOrderUrl = json.getString("finishOrderUrl");
				// The server returns a relative path, and a fixed server base is put in front of
				// it to form the notify URL passed to the payment call.
				finishOrderUrl = "http://203.0.113.10/" + finishOrderUrl;

				// Converts yuan to whole cents by truncation: "12.5" gives 1250, while "0.00" or
				// "0.001" gives 0 and takes the no-payment branch.
				int money = (int) (Float.parseFloat(needMoney) * 100);

				if (money > 0) {// 有钱支付
					PayTools pay = new PayTools(ShangPinOrderActivity.this,
							handler);
					pay.pay(orderNo, needMoney, finishOrderUrl);
				} else {// 无需付款，下单即完成
					Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(this, MainActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					finish();
				}
			} else {
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after every path, including a JSON error, so the dialog never stays on screen once
		// a reply has arrived.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window; clearing pd
		// also makes later dismiss checks skip it.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = null;
	}

	/**************************************************** 支付宝支付 ********************************************************************/

	/** 支付宝 */
	public static final int SDK_PAY_FLAG = 1;
	/**
	 * Message code for a check result, shown as a toast by the handler.
	 */
	public static final int SDK_CHECK_FLAG = 2;

}
