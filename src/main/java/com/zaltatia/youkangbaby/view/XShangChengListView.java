/*
 * Builds, once in the constructor, a single header for an XListView: a ViewPager banner half the
 * screen width tall with a TiShiView pinned to its bottom, a row of four round-icon entries, a
 * 90dp row of four image cells, and a full-width image half the screen width tall. Every view is
 * created in code and kept in a field, and initHead is the only place those fields are set.
 * Callers fill pages, images and click listeners through the getters, or the public ivHaiWaiGou
 * field, after construction. entry and pro each add their cell to the given row with weight 1,
 * which is why every row splits its width into quarters.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 商城首页列表：刷新头之后是第二个头（轮播图、四个入口、四个促销、海外购），再下面是热区
 */
public class XShangChengListView extends XListView {

	/**
	 * Public and set in initHead; FIT_XY stretches whatever image is set to fill the full width by
	 * half the display width.
	 */
	public ImageView ivHaiWaiGou;
	/**
	 * The white vertical container that holds all four sections; getHead returns it so callers can
	 * hide or show them as one.
	 */
	private LinearLayout head;
	private ViewPager viewPager;
	private TiShiView tiShiView;
	private LinearLayout pro1, pro2, pro3, pro4;
	private ImageView proIv1, proIv2, proIv3, proIv4;
	private LinearLayout creditExchange, myCoupon, clientService, cate;

	public XShangChengListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every getter returns null until this has run, because no field is assigned anywhere
		// else.
		initHead(context);
	}

	private void initHead(Context context) {
		// 外面再包一层，head隐藏时这一行不占位置
		LinearLayout wrap = new LinearLayout(context);
		head = new LinearLayout(context);
		head.setOrientation(LinearLayout.VERTICAL);
		head.setBackgroundColor(Color.WHITE);
		wrap.addView(head, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// 轮播图
		RelativeLayout banner = new RelativeLayout(context);
		viewPager = new ViewPager(context);
		banner.addView(viewPager, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		tiShiView = new TiShiView(context);
		RelativeLayout.LayoutParams tsvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pinning the indicator to the banner's bottom overlays it on the pager's lower edge
		// instead of placing it below.
		tsvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		banner.addView(tiShiView, tsvParams);
		// The banner's height is half the display width in pixels, so a 1080 px wide screen gives
		// a 540 px banner, a 2:1 ratio on any screen.
		head.addView(banner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDisplayMetrics().widthPixels / 2));

		// 积分兑换、我的优惠券、客服服务、商品分类
		LinearLayout entries = new LinearLayout(context);
		entries.setPadding(0, dp(8), 0, dp(8));
		// Each call appends one cell to entries, so the order of these four calls is the
		// left-to-right order on screen.
		creditExchange = entry(context, entries, "积分兑换",
				android.R.drawable.btn_star_big_on, 0xFFFF8A65);
		myCoupon = entry(context, entries, "我的优惠券",
				android.R.drawable.ic_menu_agenda, 0xFFFFB74D);
		clientService = entry(context, entries, "客服服务",
				android.R.drawable.ic_menu_call, 0xFF4FC3F7);
		cate = entry(context, entries, "商品分类",
				android.R.drawable.ic_menu_sort_by_size, 0xFF81C784);
		head.addView(entries);

		// 促销商品
		LinearLayout pros = new LinearLayout(context);
		proIv1 = new ImageView(context);
		proIv2 = new ImageView(context);
		proIv3 = new ImageView(context);
		proIv4 = new ImageView(context);
		// pro wraps the given image and attaches the wrapper, so each proIvN ends up inside proN;
		// the images are created first so they can be passed in.
		pro1 = pro(context, pros, proIv1);
		pro2 = pro(context, pros, proIv2);
		pro3 = pro(context, pros, proIv3);
		pro4 = pro(context, pros, proIv4);
		// A fixed 90dp row; each cell takes a quarter of the width, less 2dp padding on every
		// side.
		head.addView(pros, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(90)));

		// 海外购
		LinearLayout haiWaiGou = new LinearLayout(context);
		ivHaiWaiGou = new ImageView(context);
		ivHaiWaiGou.setScaleType(ImageView.ScaleType.FIT_XY);
		haiWaiGou.addView(ivHaiWaiGou, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDisplayMetrics().widthPixels / 2));
		head.addView(haiWaiGou);

		// No data and not selectable, so taps on the header never fire the list's item click; they
		// only reach listeners on its child views.
		addHeaderView(wrap, null, false);
	}

	/**
	 * Builds a vertical cell with a 44dp icon over a 12sp dark grey label and appends it to parent
	 * with width 0 and weight 1, so four calls share the row equally. The icon's background is a
	 * new oval GradientDrawable in the given ARGB colour, and 8dp padding leaves 28dp for the icon
	 * itself. The method returns the whole cell, so a listener set on it covers both icon and
	 * label.
	 */
	private LinearLayout entry(Context context, LinearLayout parent,
			String word, int icon, int color) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView iv = new ImageView(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(color);
		iv.setBackground(bg);
		iv.setImageResource(icon);
		iv.setPadding(dp(8), dp(8), dp(8), dp(8));
		ll.addView(iv, new LinearLayout.LayoutParams(dp(44), dp(44)));
		TextView tv = new TextView(context);
		tv.setText(word);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(12);
		tv.setTextColor(Color.DKGRAY);
		tv.setPadding(0, dp(4), 0, 0);
		ll.addView(tv);
		parent.addView(ll, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return ll;
	}

	/**
	 * Wraps iv, centre-cropped to fill, in a cell with 2dp padding and appends that cell to parent
	 * at weight 1 and full height; it returns the cell, not the image.
	 */
	private LinearLayout pro(Context context, LinearLayout parent, ImageView iv) {
		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(dp(2), dp(2), dp(2), dp(2));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ll.addView(iv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		parent.addView(ll, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return ll;
	}

	/**
	 * Returns the inner container, not the wrapper that was added to the list.
	 */
	public View getHead() {
		return head;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public TiShiView getTiShiView() {
		return tiShiView;
	}

	public LinearLayout getPro1() {
		return pro1;
	}

	public LinearLayout getPro2() {
		return pro2;
	}

	public LinearLayout getPro3() {
		return pro3;
	}

	public LinearLayout getPro4() {
		return pro4;
	}

	public ImageView getProIv1() {
		return proIv1;
	}

	public ImageView getProIv2() {
		return proIv2;
	}

	public ImageView getProIv3() {
		return proIv3;
	}

	public ImageView getProIv4() {
		return proIv4;
	}

	public LinearLayout getCreditExchange() {
		return creditExchange;
	}

	public LinearLayout getMyCoupon() {
		return myCoupon;
	}

	public LinearLayout getClientService() {
		return clientService;
	}

	public LinearLayout getCate() {
		return cate;
	}
}
