/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms:play-services-maps, not on Maven Central).
 * It draws nothing; only the members the map library and the app call.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Keeps the camera (target, zoom) and map type of a MapView; its projection follows them. */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private static final float MAX_ZOOM = 21f;

	private final View view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;

	GoogleMap(View view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		// Fixed at 21 here; the real map reports a maximum that depends on the map type and camera
		// position.
		return MAX_ZOOM;
	}

	public Projection getProjection() {
		return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		update.move.apply(this);
	}

	public void setBuildingsEnabled(boolean enabled) {
		// no 3D buildings are drawn
	}

	public boolean setIndoorEnabled(boolean enabled) {
		// Always false here, so indoor maps never come on; the real method returns true when
		// indoor maps could be enabled.
		return false;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void stopAnimation() {
		// camera moves are immediate: nothing to stop
	}

	public void snapshot(SnapshotReadyCallback callback) {
		int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
		// The callback runs at once with a blank bitmap of the view's size, at least 1×1; the real
		// map later delivers a rendered image.
		callback.onSnapshotReady(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	void setCamera(LatLng target, float zoom) {
		double lat = Math.max(-85.05112878, Math.min(85.05112878, target.latitude));
		double lng = ((target.longitude + 180) % 360 + 360) % 360 - 180;
		camera = new CameraPosition(new LatLng(lat, lng), Math.max(0f, Math.min(MAX_ZOOM, zoom)));
	}

	void scrollBy(float dx, float dy) {
		Projection p = getProjection();
		setCamera(p.fromScreen(view.getWidth() / 2.0 + dx, view.getHeight() / 2.0 + dy), camera.zoom);
	}

	void zoomBy(float amount, Point focus) {
		if (focus == null) {
			setCamera(camera.target, camera.zoom + amount);
			return;
		}
		// the point under the focus stays where it is
		LatLng fixed = getProjection().fromScreen(focus.x, focus.y);
		setCamera(camera.target, camera.zoom + amount);
		Point moved = getProjection().toScreenLocation(fixed);
		scrollBy(moved.x - focus.x, moved.y - focus.y);
	}

	void fitBounds(LatLngBounds bounds, int padding) {
		double w = Math.max(1, view.getWidth() - 2 * padding), h = Math.max(1, view.getHeight() - 2 * padding);
		double dx = Projection.worldX(bounds.northeast.longitude, 256) - Projection.worldX(bounds.southwest.longitude, 256);
		double dy = Projection.worldY(bounds.southwest.latitude, 256) - Projection.worldY(bounds.northeast.latitude, 256);
		double zoom = Math.log(Math.min(w / Math.max(dx, 1e-9), h / Math.max(dy, 1e-9))) / Math.log(2);
		double cx = (Projection.worldX(bounds.northeast.longitude, 256) + Projection.worldX(bounds.southwest.longitude, 256)) / 2;
		double cy = (Projection.worldY(bounds.southwest.latitude, 256) + Projection.worldY(bounds.northeast.latitude, 256)) / 2;
		setCamera(Projection.fromWorld(cx, cy, 256), (float) zoom);
	}
}
