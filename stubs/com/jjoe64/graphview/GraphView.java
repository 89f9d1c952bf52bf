// Replacement for the GraphView 3.x chart library (com.jjoe64.graphview), which is not served here
// (only 4.x is, with another API). A small working replacement written from this app's calls, not the
// original library: it draws the series, axis labels and legend in onDraw.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class is a single View that draws the plot, labels and legend itself in onDraw, unlike
 * GraphView 3.x, whose GraphView is a LinearLayout holding separate child views for the graph and
 * its labels.
 */
public abstract class GraphView extends View {

	public enum LegendAlign { TOP, MIDDLE, BOTTOM }

	/** One point; effort is the effort zone of the point (-1 for none). */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;
		public final int effort;

		public GraphViewData(double valueX, double valueY, int effort) {
			this.valueX = valueX;
			this.valueY = valueY;
			this.effort = effort;
		}
	}

	/**
	 * The points are fixed when the series is made: unlike GraphView 3.x, whose series has
	 * appendData and resetData, this series offers no way to add or replace points, so new data
	 * needs a new series.
	 */
	public static class GraphViewSeries {
		public final String description;
		public final int color;
		public final GraphViewData[] values;

		public GraphViewSeries(String description, int color, GraphViewData[] values) {
			this.description = description;
			this.color = color;
			this.values = values;
		}
	}

	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String title;
	private double viewportStart, viewportSize; // size 0: the whole x range of the data
	private boolean scrollable, scalable, showLegend, manualYAxis;
	private boolean verLabelsTime, verLabelsPercent, horLabelsTime, horLabelDate;
	private int datePeriod, bitsPrecision = 1, scaleRatio, drawBackground;
	protected int maxLabels = 5;
	private float textSize = 24, textPixelSize, legendWidth = 300;
	private double scaleFactor = 1, manualMaxY, manualMinY;
	private LegendAlign legendAlign = LegendAlign.MIDDLE;
	// Plot area and ranges of the last drawing
	protected float left, top, right, bottom;
	protected double minX, maxX, minY, maxY;
	private float lastTouchX;
	private final ScaleGestureDetector scaleDetector;

	protected GraphView(Context context, String title) {
		super(context);
		this.title = title;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				double size = (maxX - minX) / detector.getScaleFactor();
				viewportStart = (minX + maxX) / 2 - size / 2;
				viewportSize = size;
				invalidate();
				return true;
			}
		});
	}

	public void addSeries(GraphViewSeries s) { series.add(s); invalidate(); }
	public void setViewPort(double start, double size) { viewportStart = start; viewportSize = size; invalidate(); }
	public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }
	public void setScalable(boolean scalable) { this.scalable = scalable; }
	/** Text size in pixels of a 480 pixels-per-inch screen (see setScaleRatio and setTextPixelSize). */
	public void setTextSize(float textSize) { this.textSize = textSize; invalidate(); }
	/** Factor applied to the x values shown on the labels. */
	public void setScaleFactor(double scaleFactor) { this.scaleFactor = scaleFactor; invalidate(); }
	/** Decimals on the labels. */
	public void setBitsPrecision(int bitsPrecision) { this.bitsPrecision = Math.max(0, bitsPrecision); invalidate(); }
	/** Screen diagonal in pixels. */
	public void setScaleRatio(int diagonalPixels) { scaleRatio = diagonalPixels; invalidate(); }
	/** Screen diagonal in inches. */
	public void setTextPixelSize(float screenInches) { textPixelSize = screenInches; invalidate(); }
	public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; invalidate(); }
	public void setLegendAlign(LegendAlign legendAlign) { this.legendAlign = legendAlign; invalidate(); }
	public void setLegendWidth(float legendWidth) { this.legendWidth = legendWidth; invalidate(); }
	/** y labels as time: the whole part, then the fraction as sixtieths (minutes → m:ss, hours → h:mm). */
	public void setVerLabelsTime(boolean verLabelsTime) { this.verLabelsTime = verLabelsTime; invalidate(); }
	public void setVerLabelsPercent(boolean verLabelsPercent) { this.verLabelsPercent = verLabelsPercent; invalidate(); }
	public void setHorLabelsTime(boolean horLabelsTime) { this.horLabelsTime = horLabelsTime; invalidate(); }
	/** x values are epoch milliseconds, shown as dates of a day (0), week (1), month (2) or year (3). */
	public void setHorLabelDate(boolean horLabelDate, int period) { this.horLabelDate = horLabelDate; datePeriod = period; invalidate(); }
	/** Number of x labels. */
	public void setMaxLabels(int maxLabels) { this.maxLabels = Math.max(1, maxLabels); invalidate(); }
	public void setManualYAxis(boolean manualYAxis) { this.manualYAxis = manualYAxis; invalidate(); }
	public void setManualYAxisBounds(double max, double min) { manualMaxY = max; manualMinY = min; manualYAxis = true; invalidate(); }
	/** Kept for the callers; 0 draws no shading under the lines. */
	public void setDrawBackground(int drawBackground) { this.drawBackground = drawBackground; }

	protected abstract void drawSeries(Canvas canvas, List<GraphViewData> points, int color, int index, int count);

	/** Whether the y range must include 0 (bars). */
	protected boolean fromZero() { return false; }

	/** The points of a series with x in the current range, sorted by x; null entries and a NaN x are left out. */
	protected List<GraphViewData> visible(GraphViewSeries s) {
		List<GraphViewData> list = new ArrayList<GraphViewData>();
		if (s.values != null)
			for (GraphViewData d : s.values)
				if (d != null && d.valueX >= minX && d.valueX <= maxX) list.add(d);
		Collections.sort(list, (a, b) -> Double.compare(a.valueX, b.valueX));
		return list;
	}

	protected float screenX(double x) { return (float) (left + (x - minX) / (maxX - minX) * (right - left)); }
	protected float screenY(double y) { return (float) (bottom - (y - minY) / (maxY - minY) * (bottom - top)); }

	private float scale() {
		return scaleRatio > 0 && textPixelSize > 0 ? scaleRatio / textPixelSize / 480f : 1f;
	}

	private String number(double v) {
		return String.format(Locale.getDefault(), "%." + bitsPrecision + "f", v);
	}

	private static String time(double v) {
		long sixtieths = Math.round(Math.abs(v) * 60);
		return (v < 0 ? "-" : "") + sixtieths / 60 + ":" + String.format(Locale.US, "%02d", sixtieths % 60);
	}

	protected String formatX(double x) {
		if (horLabelDate) {
			String[] patterns = {"d MMM", "d MMM", "MMM yy", "yyyy"};
			return new SimpleDateFormat(patterns[Math.max(0, Math.min(3, datePeriod))], Locale.getDefault()).format(new Date((long) x));
		}
		return horLabelsTime ? time(x * scaleFactor) : number(x * scaleFactor);
	}

	private String formatY(double y) {
		if (verLabelsTime) return time(y);
		return verLabelsPercent ? number(y) + "%" : number(y);
	}

	private void ranges() {
		if (viewportSize != 0) {
			minX = Math.min(viewportStart, viewportStart + viewportSize);
			maxX = Math.max(viewportStart, viewportStart + viewportSize);
		} else {
			minX = Double.POSITIVE_INFINITY;
			maxX = Double.NEGATIVE_INFINITY;
			for (GraphViewSeries s : series)
				if (s.values != null)
					for (GraphViewData d : s.values)
						if (d != null && !Double.isNaN(d.valueX) && !Double.isInfinite(d.valueX)) {
							minX = Math.min(minX, d.valueX);
							maxX = Math.max(maxX, d.valueX);
						}
		}
		if (!(minX < maxX) || Double.isInfinite(maxX - minX)) {
			double mid = Double.isNaN(minX) || Double.isInfinite(minX) ? 0 : minX;
			minX = mid - 1;
			maxX = mid + 1;
		}
		if (manualYAxis) {
			minY = Math.min(manualMinY, manualMaxY);
			maxY = Math.max(manualMinY, manualMaxY);
		} else {
			minY = Double.POSITIVE_INFINITY;
			maxY = Double.NEGATIVE_INFINITY;
			for (GraphViewSeries s : series)
				for (GraphViewData d : visible(s))
					if (!Double.isNaN(d.valueY) && !Double.isInfinite(d.valueY)) {
						minY = Math.min(minY, d.valueY);
						maxY = Math.max(maxY, d.valueY);
					}
			if (fromZero()) {
				minY = Math.min(minY, 0);
				maxY = Math.max(maxY, 0);
			}
		}
		if (!(minY < maxY) || Double.isInfinite(maxY - minY)) {
			double mid = Double.isNaN(minY) || Double.isInfinite(minY) ? 0 : minY;
			minY = mid - 1;
			maxY = mid + 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = scale();
		float text = textSize * scale;
		canvas.drawColor(Color.WHITE);
		paint.setTextSize(text);
		paint.setStrokeWidth(Math.max(1, text / 12));
		ranges();

		String[] yLabels = new String[5];
		float yLabelWidth = 0;
		for (int i = 0; i < 5; i++) {
			yLabels[i] = formatY(minY + (maxY - minY) * i / 4);
			yLabelWidth = Math.max(yLabelWidth, paint.measureText(yLabels[i]));
		}
		left = yLabelWidth + text / 2;
		right = getWidth() - paint.measureText(formatX(maxX)) / 2 - text / 4;
		top = text * (title != null && title.length() > 0 ? 2f : 1f);
		bottom = getHeight() - text * 1.5f;
		if (right <= left || bottom <= top) return;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		if (title != null && title.length() > 0) {
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, (left + right) / 2, text * 1.2f, paint);
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < 5; i++) {
			float y = bottom - (bottom - top) * i / 4;
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(yLabels[i], left - text / 4, y + text / 3, paint);
		}
		drawXLabels(canvas, text);

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < series.size(); i++)
			drawSeries(canvas, visible(series.get(i)), series.get(i).color, i, series.size());
		canvas.restore();

		if (showLegend) drawLegend(canvas, text, legendWidth * scale);
	}

	/** Evenly spaced labels across the x range, with vertical grid lines. */
	protected void drawXLabels(Canvas canvas, float text) {
		paint.setTextAlign(Paint.Align.CENTER);
		int n = Math.max(2, maxLabels);
		for (int i = 0; i < n; i++) {
			float x = left + (right - left) * i / (n - 1);
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(formatX(minX + (maxX - minX) * i / (n - 1)), x, bottom + text * 1.2f, paint);
		}
	}

	private void drawLegend(Canvas canvas, float text, float width) {
		float rowHeight = text * 1.3f;
		float height = rowHeight * series.size() + text / 2;
		float x = right - width - text / 2;
		float y = legendAlign == LegendAlign.TOP ? top + text / 2
				: legendAlign == LegendAlign.BOTTOM ? bottom - height - text / 2
				: (top + bottom - height) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(200, 255, 255, 255));
		canvas.drawRect(x, y, x + width, y + height, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < series.size(); i++) {
			GraphViewSeries s = series.get(i);
			float rowY = y + rowHeight * (i + 1);
			paint.setColor(s.color);
			canvas.drawRect(x + text / 4, rowY - text * 0.6f, x + text, rowY - text * 0.2f, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(s.description == null ? "" : s.description, x + text * 1.25f, rowY, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scalable) scaleDetector.onTouchEvent(event);
		if (!scrollable) return scalable;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && right > left) {
			double shift = (lastTouchX - event.getX()) / (right - left) * (maxX - minX);
			viewportStart = minX + shift;
			viewportSize = maxX - minX;
			invalidate();
		}
		lastTouchX = event.getX();
		return true;
	}
}
