/*
 * A ListView with a pull-down refresh header and a load-more footer, driven by touch and scroll
 * events and reported through IXListViewListener. Dragging at the top grows the header to half the
 * drag distance, and releasing past mHeaderHeight calls setPullDownRefresh, which holds the header
 * open and fires onRefresh until the owner calls stopRefresh. The footer fires onLoadMore when
 * tapped or when scrolling stops on the last row, but only while load-more is enabled and no load
 * is running. The owner ends a load with stopLoadMore or setPullLoadEnable.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的列表。第一行是刷新头，最后一行是加载更多的脚。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private TextView mHeaderText;
	private TextView mFooterText;
	private LinearLayout mFooterView;
	/**
	 * Makes setAdapter add the footer only once, even when it is called again.
	 */
	private boolean mIsFooterReady = false;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	/**
	 * True from setPullDownRefresh until stopRefresh; while it is set, new pull gestures are
	 * ignored.
	 */
	private boolean mPullRefreshing = false;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable(true), so a second
	 * onLoadMore is not fired meanwhile.
	 */
	private boolean mPullLoading = false;
	/**
	 * -1 means no drag baseline has been taken yet.
	 */
	private float mLastY = -1;
	/**
	 * The height of the open header and the release threshold for a refresh, 50 dp.
	 */
	private int mHeaderHeight;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderHeight = dp(50);
		LinearLayout header = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setTextColor(Color.GRAY);
		mHeaderText.setText("下拉刷新");
		// The text starts at height 0, so the header row takes no space until it is pulled or a
		// refresh is shown.
		header.addView(mHeaderText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added in the constructor, before any adapter or subclass header, so it is the first row.
		addHeaderView(header, null, false);

		mFooterView = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setTextColor(Color.GRAY);
		mFooterText.setText("查看更多");
		// The footer text stays hidden until setPullLoadEnable(true); the footer row itself is
		// still present.
		mFooterText.setVisibility(View.GONE);
		mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		// 点击脚加载更多
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setOnScrollListener(this);
	}

	protected int dp(int value) {
		// Truncates to whole pixels: 50 dp at density 1.5 gives 75.
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 脚只加一次，并且在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// The footer goes in before super.setAdapter so the list wraps the adapter with header
			// and footer rows.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Enabling also clears a running load, so the footer is usable again even without
		// stopLoadMore.
		if (enable) {
			mPullLoading = false;
			mFooterText.setText("查看更多");
			mFooterText.setVisibility(View.VISIBLE);
		} else {
			mFooterText.setVisibility(View.GONE);
		}
	}

	public boolean getPullLoadEnable() {
		return mEnablePullLoad;
	}

	/**
	 * 显示刷新状态并开始刷新，关闭下拉时也会刷新
	 */
	public void setPullDownRefresh() {
		mPullRefreshing = true;
		mHeaderText.setText("正在加载...");
		setHeaderHeight(mHeaderHeight);
		// With no listener this only shows the loading state.
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderText.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		// Changes nothing unless a load was running, so calling it after a refresh leaves the
		// footer text alone.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterText.setText("查看更多");
		}
	}

	private void startLoadMore() {
		// Both the footer tap and the scroll-to-bottom path come through here, so these checks
		// stop a disabled or already running load from firing onLoadMore.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterText.setText("正在加载...");
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private void setHeaderHeight(int height) {
		// The cast holds because mHeaderText was added to its LinearLayout with
		// LinearLayout.LayoutParams.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText
				.getLayoutParams();
		lp.height = height;
		mHeaderText.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture can reach onTouchEvent without a DOWN, so the first event seen sets the
		// baseline.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The pull is measured from the baseline, not from the last move, because mLastY is
			// not updated on MOVE.
			float pull = ev.getRawY() - mLastY;
			if (mEnablePullRefresh && !mPullRefreshing
					&& getFirstVisiblePosition() == 0 && pull > 0) {
				// The header grows at half the finger distance, capped at twice mHeaderHeight. At
				// density 1 a 150 px pull gives 75 px, which is past 50 and shows the release
				// text.
				mHeaderText.setText(pull / 2 > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
				setHeaderHeight((int) Math.min(pull / 2, mHeaderHeight * 2));
			}
			break;
		// UP, CANCEL and any other action end the drag. A header opened past mHeaderHeight starts
		// a refresh, and a shorter one collapses.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing
					&& mHeaderText.getLayoutParams().height > 0) {
				if (mHeaderText.getLayoutParams().height > mHeaderHeight) {
					setPullDownRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The event is always passed on, so normal list scrolling goes on during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载更多
		if (scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
