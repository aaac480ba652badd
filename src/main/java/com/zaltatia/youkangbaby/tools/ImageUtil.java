/*
 * Loads a remote image into an ImageView through the shared image loader. One placeholder drawable
 * is shown while loading, for an empty URI and on failure, and the image is cached in memory and
 * on disk.
 */
package com.zaltatia.youkangbaby.tools;

import android.os.Handler;
import android.widget.ImageView;

import com.zaltatia.youkangbaby.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageUtil {
	public static void DisplayImage(String imgUrl, ImageView imageView) {
		 if (imgUrl != null && imgUrl.length() >= 1) { 
	           if (imgUrl.startsWith("http://") == false) { 
	                imgUrl = "http://203.0.113.10/" + imgUrl;
	           }
	           String realImageUrl = imgUrl;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.picholder_huge)
					.showImageForEmptyUri(R.drawable.picholder_huge)
					.showImageOnFail(R.drawable.picholder_huge)
					.handler(new Handler())

					.cacheInMemory(true)
					.cacheOnDisk(true).build();

			ImageLoader.getInstance().displayImage(realImageUrl, imageView,
					options);
	       }
	}
}
