/*
 * Holds one banner page's image address, scale mode, placeholder resources and click listener, set
 * through chained setters that each return this. Subclasses build the page in getView and call
 * bindEventAndShow, which attaches the click and starts a Universal Image Loader request with
 * those settings. The address and placeholders are read only at that call, while the listener is
 * read at tap time.
 */
package com.zaltatia.youkangbaby.view.slideview;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 轮播里的一页：图片地址、缩放方式、占位图和点击
 */
public abstract class BaseSliderView {

	public enum ScaleType {
		Fit
	}

	public interface OnSliderClickListener {
		void onSliderClick(BaseSliderView slider);
	}

	protected Context mContext;
	/**
	 * An empty Bundle for each page, for callers to attach extra data; getBundle hands out this
	 * same instance.
	 */
	private Bundle mBundle = new Bundle();
	private String mUrl;
	private ScaleType mScaleType = ScaleType.Fit;
	private int mEmptyRes;
	private int mErrorRes;
	private OnSliderClickListener mOnSliderClickListener;

	protected BaseSliderView(Context context) {
		mContext = context;
	}

	public BaseSliderView image(String url) {
		mUrl = url;
		return this;
	}

	public BaseSliderView setScaleType(ScaleType type) {
		mScaleType = type;
		return this;
	}

	public BaseSliderView showImageResForEmpty(int resId) {
		mEmptyRes = resId;
		return this;
	}

	public BaseSliderView showImageResForError(int resId) {
		mErrorRes = resId;
		return this;
	}

	public BaseSliderView setOnSliderClickListener(OnSliderClickListener l) {
		mOnSliderClickListener = l;
		return this;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public abstract View getView();

	/**
	 * 加载图片并挂上点击
	 */
	protected void bindEventAndShow(View v, ImageView target) {
		// The listener is looked up when the page is tapped, so one set after binding still fires,
		// and with none set a tap does nothing.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnSliderClickListener != null) {
					mOnSliderClickListener.onSliderClick(BaseSliderView.this);
				}
			}
		});
		if (mScaleType == ScaleType.Fit) {
			target.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// The empty resource shows both while loading and for an empty address, and the error
		// resource shows on failure; the image is cached both in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(mEmptyRes)
				.showImageForEmptyUri(mEmptyRes)
				.showImageOnFail(mErrorRes)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(mUrl, target, options);
	}
}
