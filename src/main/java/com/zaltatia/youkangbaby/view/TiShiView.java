/*
 * Draws num dots spaced evenly and centred in the view, with the dot at index white and the rest
 * grey. setNum remeasures because the width depends on the count; setIndex only redraws.
 */
package com.zaltatia.youkangbaby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图下面的页码圆点，当前页的点是白色
 */
public class TiShiView extends View {

	private int num = 0;
	private int index = 0;
	private float radius;
	private float space;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TiShiView(Context context) {
		this(context, null);
	}

	public TiShiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp: a 4 dp radius and 14 dp from centre to centre, for example 8 px and 28
		// px at density 2.
		radius = 4 * density;
		space = 14 * density;
	}

	public void setNum(int num) {
		this.num = num;
		requestLayout();
		invalidate();
	}

	public void setIndex(int index) {
		this.index = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted width is one spacing per dot plus one more, so 3 dots at 14 dp give 56 dp.
		// The height is 1.5 spacings, 21 dp.
		setMeasuredDimension(resolveSize((int) (num * space + space), widthMeasureSpec),
				resolveSize((int) (space * 1.5f), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Puts the first dot so the num-1 gaps are centred: width 100, 3 dots and space 14 give x
		// = (100 - 28)/2 = 36.
		float x = (getWidth() - (num - 1) * space) / 2;
		float y = getHeight() / 2;
		for (int i = 0; i < num; i++) {
			paint.setColor(i == index ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * space, y, radius, paint);
		}
	}
}
