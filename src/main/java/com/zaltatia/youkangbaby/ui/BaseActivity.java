/*
 * Lets subclass activities swap the fragment in their fl_content_ container with one call, so
 * every screen that calls launcher needs a layout with that id.
 */
package com.zaltatia.youkangbaby.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zaltatia.youkangbaby.R;

/**
 * 界面的基类
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * 用 cls 替换布局里 fl_content_ 的 fragment（args 为参数），addToBackStack 为 true 时返回键回到当前的 fragment
	 */
	public void launcher(Class<? extends Fragment> cls, Bundle args,
			boolean addToBackStack) {
		// Fragment.instantiate creates the class by name and attaches args, so each fragment class
		// passed here needs a public no-argument constructor.
		Fragment fragment = Fragment.instantiate(this, cls.getName(), args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fl_content_, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
