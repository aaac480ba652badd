/*
 * Runs the app's main screen: a FragmentTabHost with four fragment tabs whose built-in tab bar is
 * hidden, switched by four TextViews that act as a custom bottom bar. A click resets every label
 * to the plain look, selects the tab by index and highlights the chosen label. The personal tab
 * needs MyApp.isLogin; otherwise PersonalActivity is opened for a result, and onActivityResult
 * clicks the personal label again after a successful login. Public static maps and lists hold data
 * shared with the fragments and are emptied in both onCreate and onDestroy. Leaving needs two Back
 * presses within 2.5 seconds.
 */
package com.zaltatia.youkangbaby.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.HotInfo;
import com.zaltatia.youkangbaby.common.PagerInfo;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.common.ZiXunTypeInfo;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.fragment.PersonalFragment;
import com.zaltatia.youkangbaby.ui.fragment.ShangChengFragment;
import com.zaltatia.youkangbaby.ui.fragment.XiuXiuFragment;
import com.zaltatia.youkangbaby.ui.fragment.ZiXunFragment;
import com.zaltatia.youkangbaby.ui.fragment.ZiXunOneFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.personal.UserFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	public FragmentTabHost mTabHost;
	private FragmentManager fm;
	private FragmentTransaction ft;

	private TextView tvWenZhang, tvShangCheng, tvXiuXiu, tvPersonal;

	private LinearLayout llTab;
	/**
	 * Index of the last selected tab, 0 to 3, matching the addTab order; onResume reads it to
	 * restore the highlight.
	 */
	public int currentIndex = 0;

	/**
	 * These static containers outlive any one MainActivity, so they are emptied at creation and
	 * destruction and a new instance never sees data from an old one.
	 */
	public static final Map<String, PagerInfo> pagerInfoMap = new HashMap<String, PagerInfo>();
	public static final Map<String, List<ZiXunInfo>> ziXunMapImage = new HashMap<String, List<ZiXunInfo>>();
	public static final Map<String, List<ZiXunInfo>> ziXunMapItem = new HashMap<String, List<ZiXunInfo>>();
	public static final List<ZiXunTypeInfo> ziXunListType = new ArrayList<ZiXunTypeInfo>();
	public static int indexShangCheng = 1;
	public static boolean isLoadShangCheng = false;
	public static final List<ShangChengInfo> listViewPager = new ArrayList<ShangChengInfo>();
	public static final List<HotInfo> listPromotions = new ArrayList<HotInfo>();
	public static final List<HotInfo> listHot = new ArrayList<HotInfo>();
	public static final ArrayList<ZiXunOneFragment> listFragment = new ArrayList<ZiXunOneFragment>();

	/**
	 * True only during the 2.5 seconds after a first Back press.
	 */
	private boolean isExit = false;

	@Override
	public void onBackPressed() {
		// Trace: the first press sets isExit and posts message 10 for 2500 ms later, and that
		// message clears the flag; a second press before then finishes the activity.
		if (isExit) {
			finish();
		} else {
			isExit = true;
			handler.sendEmptyMessageDelayed(10, 2500);
			ToastUtils.showMsg("再按一次退出");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 透明状态栏
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_main);

		mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup ties the host to the support fragment manager and the fl_main_ container, and it
		// has to run before any addTab.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.fl_main_);

		// The order of addTab calls fixes the indices used by setCurrentTab: this tab is 0, then
		// ZiXun 1, XiuXiu 2 and Personal 3. Each tag is the fragment's class name.
		mTabHost.addTab(mTabHost.newTabSpec(ShangChengFragment.class.getName())
				.setIndicator(ShangChengFragment.class.getName()),
				ShangChengFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(ZiXunFragment.class.getName())
				.setIndicator(ZiXunFragment.class.getName()),
				ZiXunFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(XiuXiuFragment.class.getName())
				.setIndicator(XiuXiuFragment.class.getName()),
				XiuXiuFragment.class, null);
		mTabHost.addTab(mTabHost
				.newTabSpec(PersonalFragment.class.getName()).setIndicator(PersonalFragment.class.getName()),
				PersonalFragment.class , null);
		// With the built-in widget gone, tabs change only through the TextView clicks in onClick
		// and the restore in onResume.
		mTabHost.getTabWidget().setVisibility(View.GONE);

		findViewById(R.id.tv_main_wenZhang).setOnClickListener(this);
		findViewById(R.id.tv_main_shangCheng).setOnClickListener(this);
		findViewById(R.id.tv_main_xiuXiu).setOnClickListener(this);
		findViewById(R.id.tv_main_personal).setOnClickListener(this);

		// 重置数据
		isLoadShangCheng = false;
		pagerInfoMap.clear();
		ziXunMapImage.clear();
		ziXunMapItem.clear();
		ziXunListType.clear();

		indexShangCheng = 1;
		isLoadShangCheng = false;
		listViewPager.clear();
		listPromotions.clear();
		listHot.clear();
		listFragment.clear();

		initView();
		setListener();
		initData();

	}

	private void initView() {
		tvWenZhang = (TextView) findViewById(R.id.tv_main_wenZhang);
		tvShangCheng = (TextView) findViewById(R.id.tv_main_shangCheng);
		tvXiuXiu = (TextView) findViewById(R.id.tv_main_xiuXiu);
		tvPersonal = (TextView) findViewById(R.id.tv_main_personal);

	}

	private void setListener() {
		tvWenZhang.setOnClickListener(this);
		tvShangCheng.setOnClickListener(this);
		tvXiuXiu.setOnClickListener(this);
		tvPersonal.setOnClickListener(this);
	}

	private void initData() {
		fm = getSupportFragmentManager();
	}

	/**
	 * Puts all four labels in the unselected look (white text, "_d" icons); callers then give the
	 * chosen label 0xfff0769e text and its "_p" icon.
	 */
	private void setBackground() {

		tvWenZhang.setTextColor(0xffffffff);
		tvShangCheng.setTextColor(0xffffffff);
		tvXiuXiu.setTextColor(0xffffffff);
		tvPersonal.setTextColor(0xffffffff);

		tvWenZhang.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_main_zixun_d, 0, 0);
		tvShangCheng.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_main_shangcheng_d, 0, 0);
		tvXiuXiu.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_main_xiuxiu_d, 0, 0);
		tvPersonal.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_main_personal_d, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Pops the top fragment back-stack entry, if any, before the tab switch; the transaction
		// opened next is committed at the end on every branch.
		fm.popBackStack();
		ft = fm.beginTransaction();
		switch (v.getId()) {
		case R.id.tv_main_shangCheng:
			setBackground();

			currentIndex = 0;
			mTabHost.setCurrentTab(currentIndex);

			tvShangCheng.setTextColor(0xfff0769e);
			tvShangCheng.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_main_shangcheng_p, 0, 0);
			break;

		case R.id.tv_main_wenZhang:
			setBackground();

			currentIndex = 1;
			mTabHost.setCurrentTab(currentIndex);

			tvWenZhang.setTextColor(0xfff0769e);
			tvWenZhang.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_main_zixun_p, 0, 0);
			break;

		case R.id.tv_main_xiuXiu:
			setBackground();

			currentIndex = 2;
			mTabHost.setCurrentTab(currentIndex);

			tvXiuXiu.setTextColor(0xfff0769e);
			tvXiuXiu.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_main_xiuxiu_p, 0, 0);
			break;

		case R.id.tv_main_personal:
			// A logged-out user leaves currentIndex and the highlight unchanged and gets the login
			// screen instead.
			if (MyApp.isLogin) {
				setBackground();

				currentIndex = 3;
				mTabHost.setCurrentTab(currentIndex);

				tvPersonal.setTextColor(0xfff0769e);
				tvPersonal.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_main_personal_p, 0, 0);
			} else {
				login();
			}
			break;
		}
		ft.commit();
	}

	/**
	 * Request code 0 marks a login request; onActivityResult answers RESULT_OK for it by clicking
	 * the personal label.
	 */
	public void login() {
		Intent personal = new Intent(getBaseContext(), PersonalActivity.class);
		startActivityForResult(personal, 0);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Request code 1 opens PersonalActivity with UserFragment's class as an extra keyed by
	 * PersonalActivity's class name; a cancel for it while logged out reopens login.
	 */
	public void user() {
		Intent personal = new Intent(getBaseContext(), PersonalActivity.class);
		personal.putExtra(PersonalActivity.class.getName(),
				UserFragment.class);
		startActivityForResult(personal, 1);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Example: login returns RESULT_OK with code 0 and isLogin true, so performClick runs
		// onClick and selects tab 3; with isLogin false nothing changes.
		if (RESULT_OK == resultCode) {// 登录
			if (requestCode == 0) {
				if (MyApp.isLogin) {
					tvPersonal.performClick();
				}
			}
		} else if (RESULT_CANCELED == resultCode) {// 退出登录
			if (requestCode == 1) {
				if (!MyApp.isLogin) {
					login();
				}
			}
		}
	}

	/**
	 * Built during field initialisation on the main thread; message 10 only clears isExit.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Out.println("MainActivity.what:" + msg.what);
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:

				isExit = false;

				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("~~~~~~~~~~~~~~~~~~首页");
		MobclickAgent.onResume(this);

		// Only logged-out users get the highlight restored here. currentIndex 3 falls to the last
		// branch and becomes tab 0, so after a logout from the user screen the first tab is shown.
		if (!MyApp.isLogin) {
			setBackground();

			if (currentIndex == 0) {
				currentIndex = 0;
				mTabHost.setCurrentTab(0);

				tvShangCheng.setTextColor(0xfff0769e);
				tvShangCheng.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_main_shangcheng_p, 0, 0);
			} else if (currentIndex == 1) {
				currentIndex = 1;
				mTabHost.setCurrentTab(currentIndex);

				tvWenZhang.setTextColor(0xfff0769e);
				tvWenZhang.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_main_zixun_p, 0, 0);
			} else if (currentIndex == 2) {
				currentIndex = 2;
				mTabHost.setCurrentTab(currentIndex);

				tvXiuXiu.setTextColor(0xfff0769e);
				tvXiuXiu.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_main_xiuxiu_p, 0, 0);
			} else {
				currentIndex = 0;
				mTabHost.setCurrentTab(0);

				tvShangCheng.setTextColor(0xfff0769e);
				tvShangCheng.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_main_shangcheng_p, 0, 0);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 重置数据
		isLoadShangCheng = false;
		pagerInfoMap.clear();
		ziXunMapImage.clear();
		ziXunMapItem.clear();
		ziXunListType.clear();

		indexShangCheng = 1;
		isLoadShangCheng = false;
		listViewPager.clear();
		listPromotions.clear();
		listHot.clear();
		listFragment.clear();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

}
