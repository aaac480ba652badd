/*
 * Adds, once in the constructor, a single non-selectable header to an XListView: a WebView with
 * wrap-content height over a 16sp dark grey TextView with 10dp padding. Callers load and label
 * them through the getters, and list rows follow below.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 资讯详情：头是网页和评论标题，下面是评论
 */
public class XZiXunInfoListView extends XListView {

	private WebView webView;
	private TextView title;

	public XZiXunInfoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHead(context);
	}

	private void initHead(Context context) {
		LinearLayout head = new LinearLayout(context);
		head.setOrientation(LinearLayout.VERTICAL);
		webView = new WebView(context);
		head.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		title = new TextView(context);
		title.setTextSize(16);
		title.setTextColor(Color.DKGRAY);
		title.setPadding(dp(10), dp(10), dp(10), dp(10));
		head.addView(title);
		// Not selectable, so taps on the header never reach the list's item click.
		addHeaderView(head, null, false);
	}

	public WebView getWebView() {
		return webView;
	}

	public TextView getTitle() {
		return title;
	}
}
