/*
 * Hosts one fragment chosen by the Class in the intent and passes all extras to it as arguments.
 * Both the system back key and the back icon go through onBackPressed, so a DetailFragment can
 * take the key first.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 咻咻：显示 intent 里 XiuxiuActivity.class.getName() 指定的 fragment（评论、详情、我的）
 */
public class XiuxiuActivity extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiuxiu);
		findViewById(R.id.iv_back).setOnClickListener(this);
		// There is no default here, so callers must supply the class; launcher calls cls.getName()
		// on it.
		Class<? extends Fragment> cls = (Class<? extends Fragment>) getIntent()
				.getSerializableExtra(XiuxiuActivity.class.getName());
		// intent 的 extras 作为 fragment 的参数
		launcher(cls, getIntent().getExtras(), false);
	}

	@Override
	public void onBackPressed() {
		// 详情页正在回复评论时，返回键先取消回复
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fl_content_);
		// If DetailFragment.onBackPressed returns true, it has handled the key and the activity
		// stays open.
		if (fragment instanceof DetailFragment
				&& ((DetailFragment) fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Sends the icon through the same path as the system back key, so the reply-cancel
			// check applies to it too.
			onBackPressed();
			break;
		}
	}
}
