/*
 * An XListView with an extra TextView header below the refresh header. getGridView hands that
 * TextView to callers so they can fill in the total.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 积分明细列表，头是总积分
 */
public class XCreditListView extends XListView {

	private TextView tvTotal;

	public XCreditListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHead(context);
	}

	private void initHead(Context context) {
		tvTotal = new TextView(context);
		tvTotal.setTextSize(16);
		tvTotal.setTextColor(Color.DKGRAY);
		tvTotal.setPadding(dp(15), dp(15), dp(15), dp(15));
		// Passing false for isSelectable keeps taps on this header from reaching the item click
		// listener.
		addHeaderView(tvTotal, null, false);
	}

	public TextView getGridView() {
		return tvTotal;
	}
}
