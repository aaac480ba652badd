/*
 * Shows one shop product received through the launching intent's "info" extra: an auto-scrolling
 * picture slider, price and points text, a favourite toggle, a customer-service chat entry, and
 * two tab pages backed by fragments already placed in the layout. onCreate reads the product
 * first, then builds the title, the main-thread handler and the views, and fills them last, so
 * each step can rely on the ones before it. The add-to-cart and buy-now buttons open an in-page
 * popup where one inventory option is picked. Confirming a purchase opens the order screen with
 * that option. Confirming a cart add fetches the whole cart, appends this product and posts the
 * full list back. Request callbacks pass their responses to the handler, so parsing and view
 * updates run on the UI thread, and the shared progress dialog is closed in the failure callbacks
 * and in the parsing methods.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.adapter.GoodCateAdapter;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.commodityComment;
import com.zaltatia.youkangbaby.common.commodityInventories;
import com.zaltatia.youkangbaby.common.commodityRelations;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.common.ShangPinOrderActivity;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.view.InfiniteIndicatorLayout;
import com.zaltatia.youkangbaby.view.slideview.BaseSliderView;
import com.zaltatia.youkangbaby.view.slideview.BaseSliderView.OnSliderClickListener;
import com.zaltatia.youkangbaby.view.slideview.DefaultSliderView;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable view it wires up, and as the slider click
 * listener.
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class GoodsDetailActivity extends FragmentActivity implements
		OnClickListener, OnSliderClickListener {

	private TextView mTitle;
	private ProgressDialog pd;
	private ImageView mBack;
	private Handler handler;

	private TextView mGoodComment, mGoodDetail;
	/**
	 * Holds the detail fragment at index 0 and the comment fragment at index 1; the tab clicks in
	 * onClick rely on that order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	private InfiniteIndicatorLayout mInfiniteIndicatorLayout;

	private LinearLayout mFavorite;
	private ImageView mStar;
	private ImageView mClientService;
	private Button mCar, mBuy;

	private TextView mDesc, mJiage, mYuanjia, mJifen;
	public int height = 0;
	public int detailHeight = 0;

	private ShangChengInfo shangChengInfo;

	/**
	 * Set once the cart is known to contain this product, either from the fetched cart or after an
	 * add request returns; while it is true, confirming the popup in cart mode only shows a toast
	 * and makes no request.
	 */
	private boolean isAlreadyAdd = false;

	/**
	 * Rebuilt by dealGetShoppingCart on every add attempt; addShoppingCart appends this product
	 * and sends the whole list.
	 */
	private List<ShangChengInfo> listShoppingCar = new ArrayList<ShangChengInfo>();

	/**
	 * Relation entries that initData turns into ShangChengInfo objects carrying name, logo, both
	 * prices and id.
	 */
	private List<ShangChengInfo> mRelationGoods;

	/**
	 * Chat token copied from the logged-in user in onCreate; it stays empty when there is no user
	 * or no token.
	 */
	private String Token = "";
	private String goodid = "";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// Read before setContentView and the init calls, because initView and initData both read
		// it.
		shangChengInfo = (ShangChengInfo) getIntent().getSerializableExtra("info");

		setContentView(R.layout.activity_goodsdetail);

		if (MyApp.getUserInfo() != null && MyApp.getUserInfo().getRongToken() != null) {
			Token = MyApp.getUserInfo().getRongToken();
		}

		// The order matters: initView looks up the views that initData then fills, and the handler
		// must exist before any request callback posts to it.
		initTitle();
		initHandler();
		initView();
		initData();
	}

	/**
	 * Each public getter here falls back to an empty list or an empty string, so a caller never
	 * receives null, even when the intent carried no product.
	 */
	public List<commodityRelations> getRelations() {
		if (shangChengInfo != null && shangChengInfo.commodityRelations != null) {
			return shangChengInfo.commodityRelations;
		}
		return new ArrayList<commodityRelations>();
	}

	public ShangChengInfo getShangchengInfo() {
		return shangChengInfo;
	}

	public String getCotentUrl() {
		if (shangChengInfo != null && shangChengInfo.getContent() != null) {
			return shangChengInfo.getContent();
		}

		return "";
	}

	public List<commodityComment> getComments() {
		if (shangChengInfo != null && shangChengInfo.commodityComments != null) {
			return shangChengInfo.commodityComments;
		}
		return new ArrayList<commodityComment>();
	}

	/**
	 * Fills the summary views from the product, or returns without touching them when no product
	 * was passed.
	 */
	private void initData() {
		if (shangChengInfo == null) {
			return;
		}
		mDesc.setText(shangChengInfo.name);
		// 积分有时为空
		if (shangChengInfo.commodityType != null && shangChengInfo.commodityType.getIntegral() == 1) {
			mJiage.setText(shangChengInfo.deductionPoints + "积分");
			mJifen.setVisibility(View.GONE);
		}
		else {
			mJiage.setText("\u00a5" + shangChengInfo.price);
			mJifen.setVisibility(View.VISIBLE);
		}

		mYuanjia.setText("原价：\u00a5" + shangChengInfo.originalPrice);
		// Strikes the original price through so it reads as the old price beside the current one.
		mYuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		mJifen.setText("购买可获得" + shangChengInfo.accessPoints + "积分");

		// An enshrine value of "0" means not favourited and "1" means favourited; any other value
		// leaves the star background as the layout set it.
		if ("0".equals(shangChengInfo.enshrine)) {
			mStar.setBackgroundResource(R.drawable.favorite);
		}
		if ("1".equals(shangChengInfo.enshrine)) {
			mStar.setBackgroundResource(R.drawable.addfavorite);
		}
		mStar.setScaleType(ScaleType.CENTER_INSIDE);

		// 相关商品
		mRelationGoods = new ArrayList<ShangChengInfo>();
		// Each relation becomes a lightweight product with only name, logo, both prices and the
		// relation's own id; with no relations the list stays empty rather than null.
		if (shangChengInfo.commodityRelations != null) {
			for (commodityRelations relation : shangChengInfo.commodityRelations) {
				ShangChengInfo model = new ShangChengInfo();
				model.name = relation.getToCommodityName();
				model.logo = relation.getToCommodityLogo();
				model.price = relation.getToCommodityPrice();
				model.originalPrice = relation.getToCommodityOriginalPrice();
				model.id = relation.getId();

				mRelationGoods.add(model);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.title_img_back:
			GoodsDetailActivity.this.onBackPressed();
			break;
		// Favourite, chat, cart and buy all require login; without it, PersonalActivity is opened
		// on the login fragment with request code 1.
		case R.id.goodsdetail_favorite:
			if (MyApp.isLogin) {
				getFavoriteData();

			} else {
				intent = new Intent(GoodsDetailActivity.this,
						PersonalActivity.class);
				intent.putExtra(PersonalActivity.class.getName(),
						LoginFragment.class);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn_good_detail:
			resetTabBtn();
			// Hiding both fragments before showing one keeps exactly one tab page visible
			// whichever was shown before; resetTabBtn turns both labels black so only the chosen
			// one ends up highlighted.
			getSupportFragmentManager().beginTransaction()
					.hide(mFragments.get(0)).hide(mFragments.get(1))
					.show(mFragments.get(0)).commit();
			mGoodDetail.setTextColor(getResources().getColor(
					R.color.bg_price));
			break;
		case R.id.btn_good_comment:
			resetTabBtn();
			getSupportFragmentManager().beginTransaction()
					.hide(mFragments.get(1)).hide(mFragments.get(0))
					.show(mFragments.get(1)).commit();
			mGoodComment.setTextColor(getResources().getColor(
					R.color.bg_price));
			break;
		case R.id.goodsdetail_clientservice:
			if (MyApp.isLogin) {
				// The image and camera extensions are registered for the customer-service
				// conversation type before the chat starts, so that chat's input bar offers them.
				if (RongIM.getInstance() != null) {
					InputProvider.ExtendProvider[] provider = {
							new ImageInputProvider(RongContext.getInstance()),//图片
							new CameraInputProvider(RongContext.getInstance())//拍照
					};
					RongIM.getInstance(); // 单例初始化一个IMKit
					RongIM.resetInputExtensionProvider(Conversation.ConversationType.CUSTOMER_SERVICE,provider);
					// 启动客服会话，title为会话Title
					RongIM.getInstance().startCustomerServiceChat(GoodsDetailActivity.this, "YOUR_KEFU_ID", "客服");
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			} else {
				intent = new Intent(GoodsDetailActivity.this, PersonalActivity.class);
				intent.putExtra(PersonalActivity.class.getName(), LoginFragment.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		case R.id.goodsdetail_addtocar:
			if (MyApp.isLogin) {

				//选择类型
				mPop.setVisibility(View.VISIBLE);
				// isCar and isBuy are exclusive flags that tell the confirm button which action to
				// run, because both buttons share the same popup.
				isCar = true;
				isBuy = false;

			} else {
				intent = new Intent(GoodsDetailActivity.this,
						PersonalActivity.class);
				intent.putExtra(PersonalActivity.class.getName(),
						LoginFragment.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
		case R.id.goodsdetail_buynow:
			if (MyApp.isLogin) {

				//选择类型
				mPop.setVisibility(View.VISIBLE);
				isCar = false;
				isBuy = true;

			} else {
				intent = new Intent(GoodsDetailActivity.this,
						PersonalActivity.class);
				intent.putExtra(PersonalActivity.class.getName(),
						LoginFragment.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
			
		case R.id.detail_buy_cancel:
			mPop.setVisibility(View.GONE);
			break;
		case R.id.detail_buy_ok:
			// mInventory is only set by tapping a grid cell, so confirming before any tap just
			// asks the user to pick an option.
			if (mInventory == null) {
				ToastUtils.showMsg("请选择商品属性");
			} else {

				if (isCar) {
					// In cart mode, a product already known to be in the cart is not sent again;
					// otherwise the cart is fetched first and the add follows from
					// dealGetShoppingCart.
					if (isAlreadyAdd) {
						Toast.makeText(this, "该商品已在您的购物车内", Toast.LENGTH_SHORT)
								.show();
						if (mPop.isShown()) {
							mPop.setVisibility(View.GONE);
						}
					} else {
						getShoppingCart();
					}
				}
				else if (isBuy) {

					Intent intentBuy = new Intent(GoodsDetailActivity.this, ShangPinOrderActivity.class);

					ArrayList<ShangChengInfo> list = new ArrayList<ShangChengInfo>();

					// The product's inventory list is replaced by the single chosen option, so the
					// order screen gets exactly one option, and the product is sent in a
					// one-element ArrayList as the "info" extra. Because initView gave the product
					// a fresh list, clearing it here leaves the grid's option list intact.
					shangChengInfo.commodityInventories.clear();
					shangChengInfo.commodityInventories.add(mInventory);
					list.add(shangChengInfo);
					intentBuy.putExtra("info", list);
					startActivity(intentBuy);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				}

			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The reverse slide animation is applied after super starts finishing the screen.
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// 幻灯片的点击事件
	@Override
	public void onSliderClick(BaseSliderView slider) {
	}

	/**
	 * Only delegates to the superclass; no extra state is saved or restored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initTitle() {
		mTitle = (TextView) findViewById(R.id.title_text_nav);
		mTitle.setText("商品详情");
		mBack = (ImageView) findViewById(R.id.title_img_back);
		mBack.setOnClickListener(this);
	}

	private void initView() {

		mGoodComment = (TextView) findViewById(R.id.btn_good_comment);
		mGoodDetail = (TextView) findViewById(R.id.btn_good_detail);
		
		mGoodComment.setOnClickListener(this);
		mGoodDetail.setOnClickListener(this);

		// Both fragments are declared in the layout, so they are looked up by id rather than
		// created; at first only the detail page is shown.
		Fragment fragment1 = getSupportFragmentManager().findFragmentById(
				R.id.fragment_gooddetail);
		Fragment fragment2 = getSupportFragmentManager().findFragmentById(
				R.id.fragment_goodcomment);

		mFragments.add(fragment1);
		mFragments.add(fragment2);

		getSupportFragmentManager().beginTransaction()
				.hide(mFragments.get(0)).hide(mFragments.get(1))
				.show(mFragments.get(0)).commit();



		//最上边滚动区域
		mInfiniteIndicatorLayout = (InfiniteIndicatorLayout) findViewById(R.id.infinite_anim_circle);
        // The slider height is 0.66 of the screen width, cut to an int by taking the decimal text
        // before the dot: a width of 1080 px gives about 712.8, so the height becomes 712.
        String height = (0.66 * ConfigPhone.getScreenWidth(this)) + "";
        int h = Integer.parseInt(height.split("\\.")[0]);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, h);
        mInfiniteIndicatorLayout.setLayoutParams(layoutParams);
        // Keys "1" to "3" match the three picture fields; only non-empty paths get an entry, each
        // prefixed with the image server's base URL.
        HashMap<String,String> url_maps = new HashMap<String, String>();

		String pic;
		if (shangChengInfo!= null && shangChengInfo.pic1 != null && !TextUtils.isEmpty(shangChengInfo.pic1)) {
			pic = "http://203.0.113.10/" + shangChengInfo.pic1;
			url_maps.put("1", pic);
		}
		if (shangChengInfo!= null && shangChengInfo.pic2 != null && !TextUtils.isEmpty(shangChengInfo.pic2)) {
			pic = "http://203.0.113.10/" + shangChengInfo.pic2;
			url_maps.put("2", pic);
		}
		if (shangChengInfo!= null && shangChengInfo.pic3 != null && !TextUtils.isEmpty(shangChengInfo.pic3)) {
			pic = "http://203.0.113.10/" + shangChengInfo.pic3;
			url_maps.put("3", pic);
		}

        // Slides are added in the map's iteration order, which a HashMap does not tie to key
        // order. Each slide stores its key under "extra" in its bundle and reports clicks to
        // onSliderClick.
        for (String name : url_maps.keySet()) {
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            textSliderView
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .showImageResForEmpty(R.drawable.picholder_huge2)
                    .showImageResForError(R.drawable.picholder_huge2)
                    .setOnSliderClickListener(this);
            // add your extra information
            textSliderView.getBundle()
                    .putString("extra", name);
            mInfiniteIndicatorLayout.addSlider(textSliderView);
        }

        // When there are no pictures at all, the slider shows the placeholder as its background
        // instead of slides.
        if (url_maps.size() == 0) {
			mInfiniteIndicatorLayout.setBackgroundResource(R.drawable.picholder_huge2);
		}

        mInfiniteIndicatorLayout.setIndicatorPosition(InfiniteIndicatorLayout.IndicatorPosition.Right_Bottom);
        mInfiniteIndicatorLayout.startAutoScroll();

		// 下边按钮区域
		mFavorite = (LinearLayout) findViewById(R.id.goodsdetail_favorite);
		mStar = (ImageView) findViewById(R.id.goodsdetail_star);
		mClientService = (ImageView) findViewById(R.id.goodsdetail_clientservice);
		mCar = (Button) findViewById(R.id.goodsdetail_addtocar);
		mBuy = (Button) findViewById(R.id.goodsdetail_buynow);
		mFavorite.setOnClickListener(this);
		mClientService.setOnClickListener(this);
		mCar.setOnClickListener(this);
		mBuy.setOnClickListener(this);

		// 简介
		mDesc = (TextView) findViewById(R.id.shangpingjianjie);
		mJiage = (TextView) findViewById(R.id.jiage);
		mYuanjia = (TextView) findViewById(R.id.yuanjia);
		mJifen = (TextView) findViewById(R.id.jifen);

		// 如下代码是点击购买，加入到购物车，购买时候的popup
		mPop = (LinearLayout) findViewById(R.id.detail_popup);
		mBtnCancel = (Button) findViewById(R.id.detail_buy_cancel);
		mBtnOk = (Button) findViewById(R.id.detail_buy_ok);
		mGridViewCate = (GridView) findViewById(R.id.detail_gridview_cate);
		// The grid adapter keeps the product's original inventory list in the field list, and the
		// product is then given a new empty list. The buy and add paths fill that new list with
		// the chosen option, while the grid keeps showing every option.
		list = shangChengInfo.commodityInventories;
		mCateAdapter = new GoodCateAdapter(GoodsDetailActivity.this, list);
		mGridViewCate.setAdapter(mCateAdapter);

		shangChengInfo.commodityInventories = new ArrayList<commodityInventories>();
		mGridViewCate.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only one grid cell stays highlighted: the tapped position gets the selected
				// background and every other visible child is reset. Child i shows the position
				// getFirstVisiblePosition() + i. mInventory ends up as the element of "list" at the
				// tapped index.
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
					if (position == parent.getFirstVisiblePosition() + i) {
						v.setBackgroundResource(R.drawable.productropertyselectedimage);
						mInventory = new commodityInventories();
						mInventory = list.get(position);
					} else {
						v.setBackgroundResource(R.drawable.productpropertybackimage);
					}

				}

			}
		});

		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);

	}

	/**
	 * Which action the popup's confirm button performs; set by the add-to-cart and buy-now clicks.
	 */
	private boolean isCar, isBuy;

	// 如下代码是点击购买，加入到购物车，购买时候的popup
	private LinearLayout mPop;
	/**
	 * The option tapped in the grid; it stays null until the first tap and afterwards keeps the
	 * most recent tap.
	 */
	private commodityInventories mInventory;
	private List<commodityInventories> mInventories;
	/**
	 * Every inventory option of the product as it arrived; it backs the grid adapter and is
	 * indexed by tap position.
	 */
	private List<commodityInventories> list;
	private GoodCateAdapter mCateAdapter;
	private GridView mGridViewCate;
	private Button mBtnOk;
	private Button mBtnCancel;
	private String cate;

	private void initHandler() {
		// Created in onCreate on the main thread, so Runnables posted by request callbacks run on
		// the UI thread; handleMessage itself only logs the message code.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Out.println("ShangChengFragment.what:" + msg.what);
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:

					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Sets both tab labels back to black before onClick colours the chosen one.
	 */
	protected void resetTabBtn() {
		mGoodDetail.setTextColor(Color.BLACK);
		mGoodComment.setTextColor(Color.BLACK);
	}

	/**
	 * Requests the product detail by formatting the product id into the detail URL; a success is
	 * parsed on the UI thread and failures are ignored.
	 */
	private void getHotData() {
		String url = HttpTool.GET_COMMODITY_DETAIL;
		HttpUriRequest req = HttpTool.getHttpUriRequest(
				String.format(url, shangChengInfo.id), null, null, "get");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

					@Override
					public void run() {
						dealHotData(data);
					}
				});
			}

			public void failed(int errorCode, String errorMsg) {

			}

		});
	}

	/**
	 * Each key is read with getString or getInt, so a single missing key throws JSONException.
	 * That exception is only printed, and the shared index in MainActivity is then not increased.
	 */
	private void dealHotData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject hot = new JSONObject(data);
			int returnFlag = hot.getInt("returnFlag");
			String returnMsg = hot.getString("returnMsg");
			int pageNo = hot.getInt("pageNo");
			int pageSize = hot.getInt("pageSize");
			int totalPage = hot.getInt("totalPage");
			int totalCount = hot.getInt("totalCount");

			JSONArray returnList = hot.getJSONArray("returnList");
			int len = returnList.length();
			for (int i = 0; i < len; i++) {
				ShangChengInfo info = new ShangChengInfo();
				JSONObject one = returnList.getJSONObject(i);
				info.accessPoints = one.getString("accessPoints");
				info.coltime = one.getString("coltime");
				info.content = one.getString("content");
				info.deductionPoints = one.getString("deductionPoints");
				info.id = one.getString("id");
				info.inventory = one.getString("inventory");
				info.logo = one.getString("logo");
				info.name = one.getString("name");
				info.originalPrice = one.getString("originalPrice");
				info.phone = one.getString("phone");
				info.pic1 = one.getString("pic1");
				info.pic2 = one.getString("pic2");
				info.pic3 = one.getString("pic3");
				info.playPic = one.getString("playPic");
				info.price = one.getString("price");
				info.shelf = one.getString("shelf");
				info.type = one.getString("type");
			}
			MainActivity.indexShangCheng++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 收藏
	private void getFavoriteData() {
		// The dialog is shown before the request and stays up until the response is handled or the
		// failure callback closes it.
		pd = ProgressDialog.show(GoodsDetailActivity.this, "", "加载中...");
		String url = "";
		// The current favourite state picks the endpoint: "0" adds and "1" cancels.
		if ("0".equals(shangChengInfo.enshrine)) {
			url = HttpTool.ADD_FAVORITE;
		} else if ("1".equals(shangChengInfo.enshrine)) {
			url = HttpTool.CANCEL_FAVORITE;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();

		// The body is a single form field named params, whose value is a JSON-like string with
		// unquoted keys and single-quoted values, for example {userId:'7',commodity:{id:'42'}}.
		params.put("params", "{userId:'" + MyApp.user.getId()
				+ "',commodity:{id:'" + shangChengInfo.id + "'}}");

		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params,
				"post");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

					@Override
					public void run() {
						dealFavoriteData(data);
					}
				});
			}

			public void failed(int errorCode, String errorMsg) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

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
	 * On returnFlag 1 the local state flips, "0" to "1" with the filled star and back again, so
	 * the next click calls the opposite endpoint; otherwise the server message is shown. The
	 * dialog is closed on all three paths, including a parse error.
	 */
	private void dealFavoriteData(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				if ("0".equals(shangChengInfo.enshrine)) {
					Toast.makeText(this, "成功加入收藏", Toast.LENGTH_SHORT).show();
					mStar.setBackgroundResource(R.drawable.addfavorite);
					shangChengInfo.enshrine = "1";
				} else if ("1".equals(shangChengInfo.enshrine)) {
					Toast.makeText(this, "成功取消收藏", Toast.LENGTH_SHORT).show();
					mStar.setBackgroundResource(R.drawable.favorite);
					shangChengInfo.enshrine = "0";
				}
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} else {
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	// 加入购物车getShoppingCart
	private void getShoppingCart() {
		// A null or empty user id sends the user to log in instead of requesting the cart.
		if (MyApp.user.getId() == null || MyApp.user.getId().length() < 1) {
			SmallTools.startLogin(GoodsDetailActivity.this);
		} else {
			pd = ProgressDialog.show(GoodsDetailActivity.this, "", "加载中...");
			// The cart is fetched before adding because the add request carries the whole cart,
			// not just this product.
			String url = HttpTool.GET_SHOPPING_CART;
			HttpUriRequest req = HttpTool.getHttpUriRequest(
					String.format(url, MyApp.user.getId()), null, null, "get");
			HttpTool.request(this, req, new ResultInterface() {

				@Override
				public void success(final String data) {
					GoodsDetailActivity.this.handler.post(new Runnable() {

						@Override
						public void run() {
							dealGetShoppingCart(data);
						}
					});
				}

				public void failed(int errorCode, String errorMsg) {
					GoodsDetailActivity.this.handler.post(new Runnable() {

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
	}

	private void dealGetShoppingCart(String data) {
		Out.println("data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			// returnList is read before returnFlag is checked, so a response without that object
			// goes to the catch block, which still closes the dialog.
			JSONObject returnList = json.getJSONObject("returnList");

			if (returnFlag == 1) {

				// Cleared first so that a repeated add attempt does not keep items from an earlier
				// fetch.
				listShoppingCar.clear();
				int i = 0;
				// Cart entries arrive under the keys element0, element1 and so on, and the loop
				// stops at the first missing index. With element0 and element1 present and
				// element2 absent, two items are read, and any keys after a gap are never reached.
				while (true) {
					if (returnList.has("element" + i)) {
						JSONObject element = returnList.getJSONObject("element"
								+ i);
						JSONObject commodity = element
								.getJSONObject("commodity");
						ShangChengInfo item = new ShangChengInfo();
						item.id = commodity.getString("id");
						
						// 已经加入购物车，不再加
						if (item.id.equals(shangChengInfo.id)) {
							// The flag makes later confirms skip the server, and returning here
							// skips addShoppingCart, so the cart is left unchanged.
							isAlreadyAdd = true;
							Toast.makeText(this, "该商品已在您的购物车内", Toast.LENGTH_SHORT).show();
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							if (mPop.isShown()) {
								mPop.setVisibility(View.GONE);
							}
							return;
						}
						
						item.name = commodity.getString("name");
						item.price = commodity.getString("price");
						item.originalPrice = commodity
								.getString("originalPrice");
						item.inventory = commodity.getString("inventory");
						item.shelf = commodity.getString("shelf");
						item.deductionPoints = commodity
								.getString("deductionPoints");
						item.accessPoints = commodity
								.getString("accessPoints");
						item.phone = commodity.getString("phone");
						item.type = commodity.getString("type");
						item.playPic = commodity.getString("playPic");
						item.logo = commodity.getString("logo");
						item.pic1 = commodity.getString("pic1");
						item.pic2 = commodity.getString("pic2");
						item.pic3 = commodity.getString("pic3");
						item.content = commodity.getString("content");
						item.coltime = element.getString("coltime");
						item.num = element.getInt("num");

						// Each cart item keeps its quantity and its chosen property as a
						// one-element inventory list, which is the shape addShoppingCart reads
						// with get(0).
						JSONObject property = element
								.getJSONObject("property");
						commodityInventories inventory = JsonUtil.fromJson(
								property.toString(),
								commodityInventories.class);
						
						List<commodityInventories> list = new ArrayList<commodityInventories>();
						list.add(inventory);
						item.setCommodityInventories(list);

						listShoppingCar.add(item);
						i++;
					} else {
						break;
					}
				}
				// The add request goes out only after the whole cart is read; the dialog stays
				// open until that request finishes.
				addShoppingCart();
			} else {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Sends the entire cart plus this product as one list, so the server receives every existing
	 * item again with its own quantity and property.
	 */
	private void addShoppingCart() {
		String url = HttpTool.ADD_SHOPPING_CART;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();

		String userId = MyApp.user.getId();

		paramMap.put("userId", userId);
		
		// The item goes into the cart with the option chosen in the popup, as the buy branch does.
		shangChengInfo.commodityInventories.clear();
		shangChengInfo.commodityInventories.add(mInventory);
		// listShoppingCar now ends with this product, so the request lists it last.
		listShoppingCar.add(shangChengInfo);

		int len = listShoppingCar.size();
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		for (int i = 0; i < len; i++) {
			ShangChengInfo info = listShoppingCar.get(i);
			if (i > 0) {
				sb.append(",");
			}
			// Each entry looks like
			// {userInfo:{id:'7'},commodity:{id:'42'},num:1,property:{id:'3'}}, and the entries are
			// comma-joined inside brackets; a cart of two items plus this product gives three
			// entries. For this product, num is whatever the passed-in object carried.
			String ss = "{userInfo:{id:'%s'},commodity:{id:'%s'},num:%s,property:{id:'%s'}}";
			ss = String.format(ss, userId, info.id, info.num , info.getCommodityInventories().get(0).getId());
			sb.append(ss);
		}
		sb.append("]");
		paramMap.put("infos", sb.toString());
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap,
				"post");
		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

					@Override
					public void run() {
						dealAddShoppingCart(data);
					}
				});
			}

			public void failed(int errorCode, String errorMsg) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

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
	 * isAlreadyAdd is set before the response is parsed, so any completed add, whatever its
	 * returnFlag, makes further cart confirms show the in-cart toast. The server message is shown,
	 * then the dialog and the popup are closed.
	 */
	private void dealAddShoppingCart(String data) {
		Out.println("data:" + data);
		isAlreadyAdd = true;
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			ToastUtils.showMsg(returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (mPop.isShown()) {
			mPop.setVisibility(View.GONE);
		}
	}

	/**
	 * Searches for the product whose id is in goodid, sent as a commodity.id query parameter on a
	 * POST; failures are ignored.
	 */
	private void getShangpinInfoData() {
		String url = HttpTool.POST_SEARCH_SHANG_PING;
		HttpUriRequest req = HttpTool.getHttpUriRequest(url
				+ "?commodity.id=" + goodid, null, null, "post");

		HttpTool.request(this, req, new ResultInterface() {

			@Override
			public void success(final String data) {
				GoodsDetailActivity.this.handler.post(new Runnable() {

					@Override
					public void run() {
						dealShangpinInfoData(data);
					}
				});
			}

			public void failed(int errorCode, String errorMsg) {

			}

		});
	}

	/**
	 * On returnFlag 1, the first result replaces the current product, or an empty ShangChengInfo
	 * does when nothing came back; only the field changes and the views are not refilled here. Any
	 * other flag shows the server message.
	 */
	private void dealShangpinInfoData(String data2) {
		Out.println("data:" + data2);
		try {
			JSONObject json = new JSONObject(data2);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				JSONArray returnList = json.getJSONArray("returnList");
				List<ShangChengInfo> infos = JsonUtil.fromJsonArray(
						returnList.toString(), ShangChengInfo.class);
				if (infos != null && infos.size() > 0) {
					shangChengInfo = infos.get(0);
				} else {
					shangChengInfo = new ShangChengInfo();
				}
			} else {
				Toast.makeText(GoodsDetailActivity.this, returnMsg,
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
