/*
 * Banner view: a ViewPager filled from a list of BaseSliderView items, with a TiShiView dot row
 * along the bottom. addSlider appends an item and updates both the pager and the dot count, and
 * the page listener keeps the highlighted dot in step with the page. startAutoScroll schedules a
 * runnable that turns one page every INTERVAL, wrapping to the first page. Detaching from the
 * window cancels it so it can be started again.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zaltatia.youkangbaby.view.slideview.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片，下面有页码圆点
 */
public class InfiniteIndicatorLayout extends RelativeLayout {

	/**
	 * Right_Bottom is the only value; setIndicatorPosition does not read its argument and pins the
	 * dots to the bottom-right corner.
	 */
	public enum IndicatorPosition {
		Right_Bottom
	}

	/**
	 * Milliseconds between automatic page turns.
	 */
	private static final int INTERVAL = 3000;

	private ViewPager viewPager;
	private TiShiView tiShiView;
	private List<BaseSliderView> sliders = new ArrayList<BaseSliderView>();
	private Handler handler = new Handler();
	/**
	 * Keeps startAutoScroll from posting scrollRunnable twice, which would double the speed of the
	 * turns.
	 */
	private boolean isAutoScroll = false;

	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			// With zero or one item nothing moves, but the runnable still reposts itself. With 3
			// items, page 2 goes to (2+1)%3 = 0.
			if (sliders.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % sliders.size());
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public InfiniteIndicatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		tiShiView = new TiShiView(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// By default the dot row spans the full width at the bottom, and TiShiView centres its
		// dots within it.
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(tiShiView, params);
		viewPager.setAdapter(new SliderAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tiShiView.setIndex(position);
			}
		});
	}

	public void addSlider(BaseSliderView slider) {
		sliders.add(slider);
		// Notifies before anything else reads the count, because ViewPager throws if the adapter
		// count changes without a notification.
		viewPager.getAdapter().notifyDataSetChanged();
		tiShiView.setNum(sliders.size());
	}

	public void setIndicatorPosition(IndicatorPosition position) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
		// Replaces the full-width params from the constructor with wrap-content ones, so the dots
		// sit in the corner instead of being centred across the width.
		tiShiView.setLayoutParams(params);
	}

	public void startAutoScroll() {
		if (!isAutoScroll) {
			isAutoScroll = true;
			// The first turn happens one interval after starting.
			handler.postDelayed(scrollRunnable, INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the callback stops the handler from keeping the runnable, and through it this
		// view, after the view is gone. Clearing the flag lets a later startAutoScroll work again.
		handler.removeCallbacks(scrollRunnable);
		isAutoScroll = false;
	}

	private class SliderAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return sliders.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The slider's view is added to the pager as it is, so it must not already have a
			// parent.
			View v = sliders.get(position).getView();
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
