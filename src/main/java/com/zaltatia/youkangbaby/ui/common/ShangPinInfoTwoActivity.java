/*
 * Shows a product's rich detail page in a WebView, built from the relative path in the "content"
 * extra. The back icon only closes the screen.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 商品的图文详情：extra "content" 是详情网页的相对地址
 */
public class ShangPinInfoTwoActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangpininfotwo);
		findViewById(R.id.iv_back).setOnClickListener(this);
		WebView web = (WebView) findViewById(R.id.wb_shangpininfotwo_);
		// The extra is appended to a fixed server prefix and then passed through
		// HttpTool.toServerUrl. If the extra is absent, the text "null" ends up in the address.
		web.loadUrl(HttpTool.toServerUrl("http://203.0.113.10/" + getIntent().getStringExtra("content")));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
