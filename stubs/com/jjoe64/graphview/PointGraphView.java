// Part of the replacement for the GraphView 3.x chart library (see GraphView.java): a scatter chart.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class PointGraphView extends GraphView {

	public PointGraphView(Context context, String title) {
		super(context, title);
	}

	/** A dot at each point; a NaN or infinite y is left out. */
	@Override
	protected void drawSeries(Canvas canvas, List<GraphViewData> points, int color, int index, int count) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		float radius = paint.getTextSize() / 8;
		for (GraphViewData d : points)
			if (!Double.isNaN(d.valueY) && !Double.isInfinite(d.valueY))
				canvas.drawCircle(screenX(d.valueX), screenY(d.valueY), radius, paint);
	}
}
