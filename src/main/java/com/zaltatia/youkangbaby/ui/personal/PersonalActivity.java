/*
 * Hosts the personal-centre fragments. The intent may name a Fragment class to show; otherwise
 * MyApp.isLogin picks the profile or the login fragment. All intent extras are passed to the
 * fragment as its arguments.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 个人中心：显示 intent 里 PersonalActivity.class.getName() 指定的 fragment，没有时已登录显示个人资料，否则显示登录
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		findViewById(R.id.iv_back).setOnClickListener(this);
		// The extra holds a Class object, which can travel as a Serializable extra.
		Class<? extends Fragment> cls = (Class<? extends Fragment>) getIntent()
				.getSerializableExtra(PersonalActivity.class.getName());
		if (cls == null) {
			cls = MyApp.isLogin ? UserFragment.class : LoginFragment.class;
		}
		// intent 的 extras 作为 fragment 的参数
		launcher(cls, getIntent().getExtras(), false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The back icon goes through onBackPressed, so any fragment back stack entries added
			// with addToBackStack are popped before the activity closes.
			onBackPressed();
			break;
		}
	}
}
