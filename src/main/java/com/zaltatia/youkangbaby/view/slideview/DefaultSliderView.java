/*
 * A page that is a single ImageView, which is both the click target and the image being loaded;
 * each getView call builds a new one.
 */
package com.zaltatia.youkangbaby.view.slideview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * 只有一张图片的一页
 */
public class DefaultSliderView extends BaseSliderView {

	public DefaultSliderView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		ImageView iv = new ImageView(mContext);
		bindEventAndShow(iv, iv);
		return iv;
	}
}
