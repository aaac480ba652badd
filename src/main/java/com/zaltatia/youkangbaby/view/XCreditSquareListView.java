/*
 * An XListView whose extra header is a two-column GridView, 90 dp tall, placed after the refresh
 * header. getGridView hands it to callers so they can set its adapter.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * 头里放一个两列的GridView的下拉刷新列表
 */
public class XCreditSquareListView extends XListView {

	private GridView gridView;

	public XCreditSquareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHead(context);
	}

	private void initHead(Context context) {
		LinearLayout head = new LinearLayout(context);
		gridView = new GridView(context);
		gridView.setNumColumns(2);
		head.addView(gridView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(90)));
		// Not selectable, so taps on the header row itself do not fire the list's item click
		// listener.
		addHeaderView(head, null, false);
	}

	public GridView getGridView() {
		return gridView;
	}
}
