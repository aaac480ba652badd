/*
 * An about screen whose only logic is the back icon, which closes it with a left-slide animation.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.os.Bundle;
import android.view.View;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			// overridePendingTransition is called right after finish so this exit animation
			// replaces the default one.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}
}
