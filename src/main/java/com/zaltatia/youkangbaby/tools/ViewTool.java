/*
 * Arranges up to four pictures across a fixed set of six image views, sizing them from MyApp.dm's
 * screen width and loading each one through ImageUtil. The picture count picks the layout. One
 * picture keeps its aspect ratio at half the screen width. Two or four pictures become
 * quarter-width squares, and three become fifth-width squares. Any other count hides every view.
 * Every branch touches indexes 0 to 5, so the array needs at least six views.
 */
package com.zaltatia.youkangbaby.tools;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.model.PicVo;

import java.util.List;

public class ViewTool {
	public static void layoutImage(ImageView imgContent[], List<PicVo> pic) {
		// Four density-independent pixels, truncated to an int; at density 3.0 this gives 12
		// pixels.
		int margin = (int) (4 * MyApp.dm.density);
		// A null list throws here; an empty list, or more than four pictures, goes to default.
		switch (pic.size()) {
		case 1:
			imgContent[0].setVisibility(View.VISIBLE);
			imgContent[1].setVisibility(View.GONE);
			imgContent[2].setVisibility(View.GONE);
			imgContent[3].setVisibility(View.GONE);
			imgContent[4].setVisibility(View.GONE);
			imgContent[5].setVisibility(View.GONE);

			PicVo p0 = pic.get(0);
			LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) imgContent[0]
					.getLayoutParams();
			// A wider-than-tall picture gets half the screen width, and its height follows the
			// ratio: on a 1080 screen, 800x600 becomes 540x405. Square or taller pictures fix the
			// height instead, so 600x800 becomes 405x540.
			if (p0.width > p0.height) {
				params0.width = MyApp.dm.widthPixels / 2;
				params0.height = params0.width * p0.height / p0.width;
			} else {
				params0.height = MyApp.dm.widthPixels / 2;
				// A picture without sizes (0x0) is shown square.
				params0.width = p0.height == 0 ? params0.height : params0.height * p0.width / p0.height;
			}
			params0.topMargin = margin;
			params0.bottomMargin = margin;
			imgContent[0].setLayoutParams(params0);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(0).pic, imgContent[0]);
			break;
		case 2:
			imgContent[0].setVisibility(View.VISIBLE);
			imgContent[1].setVisibility(View.VISIBLE);
			imgContent[2].setVisibility(View.GONE);
			imgContent[3].setVisibility(View.GONE);
			imgContent[4].setVisibility(View.GONE);
			imgContent[5].setVisibility(View.GONE);

			// Only the left square gets a right margin, which makes the gap; on a 1080 screen at
			// density 3, that is two 270-pixel squares 12 pixels apart.
			int length = MyApp.dm.widthPixels / 4;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgContent[0]
					.getLayoutParams();
			params.width = length;
			params.height = length;
			params.rightMargin = margin;
			params.topMargin = margin;
			params.bottomMargin = margin;
			imgContent[0].setLayoutParams(params);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(0).pic, imgContent[0]);

			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) imgContent[1]
					.getLayoutParams();
			params2.width = length;
			params2.height = length;
			params2.topMargin = margin;
			params2.bottomMargin = margin;
			imgContent[1].setLayoutParams(params2);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(1).pic, imgContent[1]);
			break;
		case 3:
			imgContent[0].setVisibility(View.VISIBLE);
			imgContent[1].setVisibility(View.VISIBLE);
			imgContent[2].setVisibility(View.VISIBLE);
			imgContent[3].setVisibility(View.GONE);
			imgContent[4].setVisibility(View.GONE);
			imgContent[5].setVisibility(View.GONE);

			// On a 1080 screen these are 216-pixel squares; the first two carry right margins as
			// gaps.
			int length3 = MyApp.dm.widthPixels / 5;
			LinearLayout.LayoutParams params3_1 = (LinearLayout.LayoutParams) imgContent[0]
					.getLayoutParams();
			params3_1.width = length3;
			params3_1.height = length3;
			params3_1.rightMargin = margin;
			params3_1.topMargin = margin;
			params3_1.bottomMargin = margin;
			imgContent[0].setLayoutParams(params3_1);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(0).pic, imgContent[0]);

			LinearLayout.LayoutParams params3_2 = (LinearLayout.LayoutParams) imgContent[1]
					.getLayoutParams();
			params3_2.width = length3;
			params3_2.height = length3;
			params3_2.rightMargin = margin;
			params3_2.topMargin = margin;
			params3_2.bottomMargin = margin;
			imgContent[1].setLayoutParams(params3_2);
			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(1).pic, imgContent[1]);

			LinearLayout.LayoutParams params3_3 = (LinearLayout.LayoutParams) imgContent[2]
					.getLayoutParams();
			params3_3.width = length3;
			params3_3.height = length3;
			params3_3.topMargin = margin;
			params3_3.bottomMargin = margin;
			imgContent[2].setLayoutParams(params3_3);
			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(2).pic, imgContent[2]);

			break;
		// Views 0, 1, 3 and 4 are used and view 2 is skipped, so picture 2 goes into view 3 and
		// picture 3 into view 4.
		case 4:
			imgContent[0].setVisibility(View.VISIBLE);
			imgContent[1].setVisibility(View.VISIBLE);
			imgContent[2].setVisibility(View.GONE);
			imgContent[3].setVisibility(View.VISIBLE);
			imgContent[4].setVisibility(View.VISIBLE);
			imgContent[5].setVisibility(View.GONE);

			int length4 = MyApp.dm.widthPixels / 4;
			LinearLayout.LayoutParams params4_1 = (LinearLayout.LayoutParams) imgContent[0]
					.getLayoutParams();
			params4_1.width = length4;
			params4_1.height = length4;
			params4_1.rightMargin = margin;
			params4_1.topMargin = margin;
			params4_1.bottomMargin = margin;
			imgContent[0].setLayoutParams(params4_1);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(0).pic, imgContent[0]);

			LinearLayout.LayoutParams params4_2 = (LinearLayout.LayoutParams) imgContent[1]
					.getLayoutParams();
			params4_2.width = length4;
			params4_2.height = length4;
			params4_2.topMargin = margin;
			params4_2.bottomMargin = margin;
			imgContent[1].setLayoutParams(params4_2);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(1).pic, imgContent[1]);

			// Views 3 and 4 get no top margin; only view 3 gets a right margin, matching the gap
			// between views 0 and 1.
			LinearLayout.LayoutParams params4_3 = (LinearLayout.LayoutParams) imgContent[3]
					.getLayoutParams();
			params4_3.width = length4;
			params4_3.height = length4;
			params4_3.rightMargin = margin;
			params4_3.bottomMargin = margin;
			imgContent[3].setLayoutParams(params4_3);
			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(2).pic, imgContent[3]);

			LinearLayout.LayoutParams params4_4 = (LinearLayout.LayoutParams) imgContent[4]
					.getLayoutParams();
			params4_4.width = length4;
			params4_4.height = length4;
			params4_4.bottomMargin = margin;
			imgContent[4].setLayoutParams(params4_4);

			ImageUtil.DisplayImage("http://203.0.113.10/" + pic.get(3).pic, imgContent[4]);
			break;
		// With zero pictures or more than four, all six views are hidden and nothing is loaded.
		default:
			imgContent[0].setVisibility(View.GONE);
			imgContent[1].setVisibility(View.GONE);
			imgContent[2].setVisibility(View.GONE);
			imgContent[3].setVisibility(View.GONE);
			imgContent[4].setVisibility(View.GONE);
			imgContent[5].setVisibility(View.GONE);

			break;
		}

	}
}
