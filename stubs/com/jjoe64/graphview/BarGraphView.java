// Part of the replacement for the GraphView 3.x chart library (see GraphView.java): a bar chart.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public class BarGraphView extends GraphView {

	public BarGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected boolean fromZero() {
		return true;
	}

	/** The points in range share the width in equal slots, in x order; several series split each slot. */
	@Override
	protected void drawSeries(Canvas canvas, List<GraphViewData> points, int color, int index, int count) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		float slot = (right - left) / Math.max(1, points.size());
		float width = slot * 0.8f / count;
		for (int i = 0; i < points.size(); i++) {
			double y = points.get(i).valueY;
			if (Double.isNaN(y) || Double.isInfinite(y)) continue;
			float x = left + slot * i + slot * 0.1f + width * index;
			canvas.drawRect(x, Math.min(screenY(y), screenY(0)), x + width, Math.max(screenY(y), screenY(0)), paint);
		}
	}

	/** A label under each bar of the first series, at most maxLabels of them. */
	@Override
	protected void drawXLabels(Canvas canvas, float text) {
		if (series.isEmpty()) return;
		List<GraphViewData> points = visible(series.get(0));
		float slot = (right - left) / Math.max(1, points.size());
		int step = (points.size() + maxLabels - 1) / maxLabels;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.DKGRAY);
		for (int i = 0; i < points.size(); i += Math.max(1, step))
			canvas.drawText(formatX(points.get(i).valueX), left + slot * (i + 0.5f), bottom + text * 1.2f, paint);
	}
}
