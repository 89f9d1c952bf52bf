// Stand-in for Google Maps (needs Google Play services, which no host here has): it keeps the lines,
// map type and camera it is given and draws the lines plainly on its view, with no map tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public final List<Polyline> polylines = new ArrayList<Polyline>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera;
	private OnCameraChangeListener cameraChangeListener;
	final View view;

	GoogleMap(Context context) {
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				GoogleMap.this.draw(canvas, getWidth(), getHeight());
			}

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				cameraChanged();
			}
		};
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options, polylines, view);
		polylines.add(line);
		view.invalidate();
		return line;
	}

	/** The listener hears of the camera once the view is laid out and after each camera move. */
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
		if (view.getWidth() > 0) cameraChanged();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		view.invalidate();
		cameraChanged();
	}

	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	public int getMapType() {
		return mapType;
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	private void cameraChanged() {
		view.post(() -> {
			if (cameraChangeListener != null) cameraChangeListener.onCameraChange(new CameraPosition(camera == null ? null
					: new LatLng((camera.bounds.southwest.latitude + camera.bounds.northeast.latitude) / 2,
							(camera.bounds.southwest.longitude + camera.bounds.northeast.longitude) / 2)));
		});
	}

	/** Draws the lines within the camera's bounds (or all lines' bounds before any camera move). */
	private void draw(Canvas canvas, int width, int height) {
		canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(60, 80, 60) : Color.rgb(236, 232, 220));
		LatLngBounds bounds;
		int padding = 0;
		if (camera != null) {
			bounds = camera.bounds;
			padding = camera.padding;
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Polyline line : polylines)
				for (LatLng p : line.options.points) builder.include(p);
			try {
				bounds = builder.build();
			} catch (IllegalStateException noPoints) {
				return;
			}
		}
		// East-west degrees are shortened by the cosine of the latitude; one scale for both axes.
		double cos = Math.cos(Math.toRadians((bounds.southwest.latitude + bounds.northeast.latitude) / 2));
		double spanX = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) * cos, 1e-9);
		double spanY = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
		double scale = Math.min((width - 2 * padding) / spanX, (height - 2 * padding) / spanY);
		double centreX = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
		double centreY = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (Polyline line : polylines) {
			Path path = new Path();
			for (LatLng p : line.options.points) {
				float x = (float) (width / 2.0 + (p.longitude - centreX) * cos * scale);
				float y = (float) (height / 2.0 - (p.latitude - centreY) * scale);
				if (path.isEmpty()) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			paint.setColor(line.options.color);
			paint.setStrokeWidth(line.options.width);
			canvas.drawPath(path, paint);
		}
	}
}
