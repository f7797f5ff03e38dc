/*
 * Converts between geographic points and screen pixels for the map view, handing the maths to
 * GridMapNamingDirectory together with the view's current state. One shared instance is handed
 * out, and setMapView must be called before any conversion because each conversion reads that
 * view's state.
 */
package com.veltebex.lingtumap.map;

import android.graphics.Point;

import com.veltebex.mapapi.GeoPoint;
import com.veltebex.mapapi.MapView;
import com.veltebex.mapapi.Projection;

public class ProjectionImpl implements Projection {

	private MapView mapView;
	private static ProjectionImpl instance = null;

	private ProjectionImpl() {
	}

	public static synchronized ProjectionImpl getInstance(MapView mapView) {
		if (ProjectionImpl.instance == null) {
			ProjectionImpl.instance = new ProjectionImpl();
		}
		return ProjectionImpl.instance;
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		int[] latLon = GridMapNamingDirectory.pels2LatLonM(x,
				y, this.mapView.state);
		return new GeoPoint(latLon[1], latLon[0]);
	}

	@Override
	public float metersToEquatorPixels(float meters) {
		double d1 = GridMapNamingDirectory
				.getLatLonEachPngM(this.mapView.state.mScale);
		// Pixels come from GRID_DIA_LENGTH_PELS over the metres one tile covers at this scale. If
		// GRID_DIA_LENGTH_PELS were 256 and a tile covered 1000 m, then 500 m would give 128
		// pixels.
		return (float) (MapView.GRID_DIA_LENGTH_PELS * meters / d1);
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public Point toPixels(GeoPoint geoPoint, Point outPoint) {
		int[] pels = GridMapNamingDirectory.latLon2PelsM(
				geoPoint.getLongitudeE5(), geoPoint.getLatitudeE5(),
				this.mapView.state.mWidth / 2, this.mapView.state.mHeight / 2,
				this.mapView.state);
		// The caller's Point is filled in and returned, and no new Point is created.
		outPoint.x = pels[0];
		outPoint.y = pels[1];
		return outPoint;
	}
}
