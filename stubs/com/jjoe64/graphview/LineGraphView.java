// Part of the replacement for the GraphView 3.x chart library (see GraphView.java): a line chart.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	/** Joins the points in x order; a NaN or infinite y breaks the line. */
	@Override
	protected void drawSeries(Canvas canvas, List<GraphViewData> points, int color, int index, int count) {
		Path path = new Path();
		boolean open = false;
		for (GraphViewData d : points) {
			if (Double.isNaN(d.valueY) || Double.isInfinite(d.valueY)) {
				open = false;
			} else if (open) {
				path.lineTo(screenX(d.valueX), screenY(d.valueY));
			} else {
				path.moveTo(screenX(d.valueX), screenY(d.valueY));
				open = true;
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
