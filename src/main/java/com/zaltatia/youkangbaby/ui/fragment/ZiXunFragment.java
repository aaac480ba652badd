/*
 * Shows news categories as a row of tabs over a ViewPager, one ZiXunOneFragment page per category,
 * with categories, pages and per-category data kept in static lists and maps on MainActivity so
 * they outlive this view. When no categories are held yet, onViewCreated shows a progress dialog
 * and requests them; the parsed result goes to initData, which builds the tabs, creates the pages
 * once and sets the adapter. Selecting a page whose item list is empty sends it message 10. While
 * resumed, a Timer sends message 1 every three seconds, which the handler forwards to the current
 * page unless the pager is being dragged.
 */
package com.zaltatia.youkangbaby.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.PagerInfo;
import com.zaltatia.youkangbaby.common.ZiXunTypeInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 资讯的fragment
public class ZiXunFragment extends Fragment implements View.OnClickListener {
	private HorizontalScrollView hsv;
	private LinearLayout ll;
	private View viewLine;// 标示页面滑动到了哪里
	private List<TextView> listTextView;
	private ViewPager vp;
	private MyFragmentPagerAdapter adapter;
	/**
	 * Set in onDestroy and cleared in onCreateView; initData does nothing while it is true.
	 */
	private boolean isStop = false;
	/**
	 * A fresh timer is made in each onResume and cancelled in onPause.
	 */
	private Timer timer;
	/**
	 * False while the pager is dragged or the fragment is paused; the timer task only sends ticks
	 * while it is true.
	 */
	private boolean isScrool = false;
	private TimerTask task;
	private ProgressDialog pd;
	/**
	 * Created in onViewCreated, so it runs on the main thread; it carries timer ticks and the
	 * parsed network result.
	 */
	private Handler handler;
	
	public interface DataExchange {
		public void exchange();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Out.println("ZiXunFragment.onCreateView...");
		isStop = false;
		return inflater.inflate(R.layout.fragment_wenzhang, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Out.println("ZiXunFragment.onViewCreated...len:" + MainActivity.ziXunListType.size());
		
		initHandler();
		initView(view);
		setListener();
		// The category list is static, so a recreated view skips the request and reuses the pages
		// already built.
		if(MainActivity.ziXunListType.size() <= 0) {
			pd = ProgressDialog.show(getActivity(), "", "加载中...");
			getZiXunTypeData();
		} else {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			adapter = new MyFragmentPagerAdapter(MainActivity.listFragment, getChildFragmentManager());
			vp.setAdapter(adapter);
			vp.setCurrentItem(0);
			initData();
		}
	}

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Out.println("ZiXunFragment.waht:" + msg.what);
				super.handleMessage(msg);
				// Timer tick: passes message 1 to the page now shown; the size check avoids
				// indexing an empty page list.
				switch (msg.what) {
				case 1:
					int index = vp.getCurrentItem();
					if(MainActivity.listFragment.size() > 0) {
						ZiXunOneFragment fragment = MainActivity.listFragment.get(index);
						fragment.handler.sendEmptyMessage(1);
					}
					break;
				}
			};
		};
	}
	
	private void initView(View v) {
		hsv = (HorizontalScrollView) v
				.findViewById(R.id.hsv_fragmentZiXun_);
		ll = (LinearLayout) v
				.findViewById(R.id.ll_fragmentWenZhang_);
		viewLine = v.findViewById(R.id.view_fragmentZiXun_line);
		viewLine.setVisibility(View.GONE);
		vp = (ViewPager) v.findViewById(R.id.viewpager_fragmentZiXun_);
	}

	private void setListener() {
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				Out.println("ZiXunFragment.onPageSelected...0");
				int len = MainActivity.ziXunListType.size();
				ZiXunTypeInfo info = MainActivity.ziXunListType.get(position
						% len);
				// initData seeds each category with an empty list, so size 0 means the page has
				// not loaded yet.
				if (MainActivity.ziXunMapItem.get(info.name).size() <= 0) {
					Out.println("ZiXunFragment.onPageSelected...1");
					MainActivity.listFragment.get(position % len).handler.sendEmptyMessage(10);
				}
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Tabs are 70dp wide and the line is 35dp, centred with a 17.5dp inset. With
				// density 2, position 1 and offset 0.5: l = 140 * 1.5 + 35 = 245, r = 315, t = 96,
				// b = 100.
				float density = ConfigPhone.getDensity(getActivity());
				int t = (int) (48 * density);
				int b = (int) (50 * density);
				int l = (int) (70 * density * (position + positionOffset) + 17.5
						* density);
				int r = (int) (l + 35 * density);
				viewLine.layout(l, t, r, b);
			}

			public void onPageScrollStateChanged(int state) {
				// Idle and settling both count as not dragging, so ticks stop only while a finger
				// moves the pager.
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:// 空闲，表示viewpager处于静止状态
					isScrool = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:// 开始触摸，表示正在滑动
					isScrool = false;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:// 触摸结束
					isScrool = true;
					break;
				}
			}
		});
	}

	public void onClick(View v) {
		// Tabs get id 10000 plus their index in initData, so id 10002 selects page 2; the bounds
		// keep other views out.
		if (v.getId() >= 10000
				&& v.getId() < MainActivity.ziXunListType.size() + 10000) {
			vp.setCurrentItem(v.getId() - 10000);
		} else {
			int index = v.getId();
		}
	}

	private void initData() {
		Out.println("ZiXunFragment.initData...:" + isStop);
		// A type response posted before onDestroy may run afterwards; the flag stops it from
		// building views then.
		if (!isStop) {
			listTextView = new ArrayList<TextView>();
			int len = MainActivity.ziXunListType.size();

			// Clearing first keeps repeated calls from doubling the tabs.
			ll.removeAllViews();
			boolean isadd = false;
			// Pages are created only once, so a recreated view reuses the same fragment instances
			// and the page list stays aligned by index with ziXunListType.
			if (MainActivity.listFragment.size() < 1) {
				isadd = true;
			}

			for (int i = 0; i < len; i++) {
				ZiXunTypeInfo info = MainActivity.ziXunListType.get(i % len);
				if (isadd) {
					MainActivity.listFragment.add(new ZiXunOneFragment(info));
				}

				// Seeding empty entries lets onPageSelected and the page-0 check read
				// ziXunMapItem.get(name).size() without a missing key.
				if (!MainActivity.pagerInfoMap.containsKey(info.name)) {
					MainActivity.pagerInfoMap.put(info.name, new PagerInfo());
				}
				if (!MainActivity.ziXunMapImage.containsKey(info.name)) {
					MainActivity.ziXunMapImage.put(info.name,
							new ArrayList<>());
				}
				if (!MainActivity.ziXunMapItem.containsKey(info.name)) {
					MainActivity.ziXunMapItem.put(info.name,
							new ArrayList<>());
				}

				TextView tv = new TextView(getActivity());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTextColor(Color.WHITE);
				tv.setGravity(Gravity.CENTER);
				// The 70dp width must match the 70dp step used in onPageScrolled for the line to
				// sit under the right tab.
				LayoutParams params = new LayoutParams(
						(int) (70 * ConfigPhone.getDensity(getActivity())),
						LayoutParams.MATCH_PARENT);
				tv.setLayoutParams(params);
				tv.setText("" + info.name);
				ll.addView(tv);
				tv.setId(i + 10000);
				tv.setOnClickListener(this);
			}
			// The line was hidden in initView until tabs exist.
			viewLine.setVisibility(View.VISIBLE);

			adapter = new MyFragmentPagerAdapter(MainActivity.listFragment,
					getChildFragmentManager());
			vp.setAdapter(adapter);
			vp.setCurrentItem(0);

			// Page 0 gets no onPageSelected call when the adapter is first set, so its first load
			// is triggered here. With no types from the server there is no page 0 to load.
			ZiXunTypeInfo info = len > 0 ? MainActivity.ziXunListType.get(0) : null;
			if (info != null && MainActivity.ziXunMapItem.get(info.name).size() <= 0) {
				MainActivity.listFragment.get(0).handler.sendEmptyMessage(10);
			}
		}
	}

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<ZiXunOneFragment> list;

		/**
		 * Keeps the given list reference, so pages added to MainActivity.listFragment later are
		 * counted too.
		 */
		public MyFragmentPagerAdapter(List list, FragmentManager fm) {
			super(fm);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the existing shared instance instead of creating a new fragment.
		 */
		public Fragment getItem(int position) {
			Out.println("getItem:" + position);
			return list.get(position);
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}
	
	private void getZiXunTypeData() {
		HttpUriRequest req = HttpTool.getHttpUriRequest(HttpTool.GET_ZI_XUN_TYPE, null, null, "get");
		HttpTool.request(getActivity(), req, new ResultInterface() {
			
			@Override
			public void success(final String data) {
				// Posting to the handler runs parsing and view building on the main thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						dealZiXunTypeData(data);
					}
				});
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				// On failure only the dialog is closed; no tabs or pages are built.
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		});
	}
	
	private void dealZiXunTypeData(String data) {
		Out.println("dealZiXunTypeData.data:" + data);
		try {
			JSONObject jo = new JSONObject(data);
			// Expects {"allTypes": [{"id": ..., "name": ...}]}. If an element fails to parse, the
			// types added before it stay in the shared list and initData is not called.
			JSONArray ja = jo.getJSONArray("allTypes");
			int len = ja.length();
			for(int i = 0; i < len; i++) {
				ZiXunTypeInfo info = new ZiXunTypeInfo();
				JSONObject obj = ja.getJSONObject(i);
				info.id = obj.getString("id");
				info.name = obj.getString("name");
				MainActivity.ziXunListType.add(info);
			}
			initData();
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	@Override
	public void onStop() {
		Out.println("ZiXunFragment.onStop...");
		super.onStop();
	}

	public void onDestroy() {
		Out.println("ZiXunFragment.onDestroy...");
		super.onDestroy();
		// Setting the flag here stops a still-pending type response from building views.
		isStop = true;
		timer.cancel();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onResume() {
		super.onResume();
		isScrool = true;
		MobclickAgent.onPageStart("ZiXunFragment"); // 统计页面
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Out.println("ZiXunFragment.TimerTask.run...:" + isScrool);
				if (isScrool) {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		};
		// First tick after 3 seconds, then every 3 seconds on the timer's own thread; sendMessage
		// hands each tick to the main thread.
		timer.schedule(task, 3000, 3000);
	}

	@Override
	public void onPause() {
		super.onPause();
		timer.cancel();
		// Clearing the flag also stops any tick already running from being forwarded.
		isScrool = false;
		MobclickAgent.onPageEnd("ZiXunFragment"); // 终止页面
	}
}
