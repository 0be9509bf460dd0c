/*
 * ImageView that clips its drawing to a centred circle before the normal image drawing runs.
 */
package com.weldetec.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle that fits its bounds; the corners stay empty.
 */
public class CircleImage extends ImageView {
	Path path = new Path();

	public CircleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 裁成圆形再画图片
		path.reset();
		// Example: a 200x120 view gets a circle of radius 60 centred at (100, 60).
		path.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip from affecting anything drawn after this view.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
