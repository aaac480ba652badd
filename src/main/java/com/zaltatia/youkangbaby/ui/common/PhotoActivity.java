/*
 * Full-screen image viewer. onCreate reads the list of image addresses and the start index from
 * the intent, and the adapter then creates one ImageView per address as the pager asks for it,
 * loading the image through ImageUtil. The list field is shared by onCreate and the adapter, so it
 * is made non-null before the adapter is set.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.util.ArrayList;

/**
 * 查看图片：PhotoActivity.class.getName() 是图片地址的列表，Integer.class.getName() 是打开时的位置
 */
public class PhotoActivity extends BaseActivity {

	private ViewPager vp;
	private ArrayList<String> list;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		vp = (ViewPager) findViewById(R.id.vp_photo_);
		list = (ArrayList<String>) getIntent().getSerializableExtra(
				PhotoActivity.class.getName());
		// 评论图片解析失败时没有图片列表
		if (list == null) {
			list = new ArrayList<String>();
		}
		vp.setAdapter(new MyPageViewAdapter());
		// The start index defaults to 0. ViewPager keeps it within bounds, so asking for 5 with
		// three images shows the last one.
		vp.setCurrentItem(getIntent().getIntExtra(Integer.class.getName(), 0));
	}

	private class MyPageViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 相对地址由 ImageUtil 加上服务器地址
			ImageUtil.DisplayImage(list.get(position), iv);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// This undoes the addView in instantiateItem, so only the pages the pager keeps alive
			// stay in the container.
			container.removeView((View) object);
		}
	}
}
