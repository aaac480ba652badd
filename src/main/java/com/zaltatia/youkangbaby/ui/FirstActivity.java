/*
 * Shows a splash screen: a one-page ViewPager with one full-screen image. When the handler message
 * posted two seconds after onCreate arrives, the activity opens MainActivity with a slide
 * animation and finishes itself. onCreate must build the handler before it posts that message, and
 * onDestroy removes the message so a splash closed early opens nothing. onResume and onPause
 * report to the analytics agent, whose automatic activity duration tracking is switched off in
 * onCreate.
 */
package com.zaltatia.youkangbaby.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.tools.Out;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 *     开机启动页面
 */
public class FirstActivity extends Activity {

	private ViewPager viewPager;
	private List<Integer> list; // 图片列表
	private MyAdapter adapter;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.activity_first);
		
	    //加密
		AnalyticsConfig.enableEncrypt(true);
		//页面统计，禁止默认
	    MobclickAgent.openActivityDurationTrack(false);

		initHandler();

		initView();

		// Message 10 fires once, two seconds after creation, and is the only thing that leaves
		// this splash screen; the handler must exist before this line, and onDestroy takes it back.
		handler.sendEmptyMessageDelayed(10, 2000);
	}

	private void initHandler() {
		// new Handler() without a Looper binds to the calling thread's Looper, so handleMessage
		// runs on the main thread that ran onCreate.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10:
					startActivity(new Intent(getBaseContext(),
							MainActivity.class));
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					// Finishing takes the splash off the back stack, so Back in MainActivity does
					// not return here.
					finish();
					break;
				}
			}
		};
	}

	private void initView() {
		Out.println("initView...");
		viewPager = (ViewPager) findViewById(R.id.viewpager_first_);

		list = new ArrayList<Integer>();
		// The list holds one resource id, so getCount returns 1 and the pager shows a single page.
		list.add(new Integer(R.drawable.ic_load));

		adapter = new MyAdapter();
		viewPager.setAdapter(adapter);
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches only
			// its own view.
			return (arg0 == arg1);
		}
		
		@Override
		public int getItemPosition(Object object) {  
			// POSITION_NONE marks every page as gone, so any data-set change makes the pager
			// destroy and rebuild all pages.
			return POSITION_NONE; //这里不做判断
		} 

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			Out.println("arg1:" + arg1);
			ImageView iv = new ImageView(arg0.getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setImageResource(list.get(arg1));
			((ViewPager) arg0).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeViewAt(arg1);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(10);
	}

}
