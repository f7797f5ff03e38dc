/*
 * Shows a Google Maps MapView that is centred and zoomed on a point taken from the hosting
 * activity's intent extras, and marks that point with a red pin labelled with a title.
 * initRealView builds the view and then calls setLocation. setLocation fills the latitude,
 * longitude, title and geoPoint fields, which the pin overlay reads each time it draws.
 * getCurrentLocation is separate from the map: it returns the last GPS fix and registers a
 * one-shot listener that writes into the same returned array later.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ImageRepository;

import java.util.List;

/**
 * class LPMapView（地图视图）.
 */
public class LPMapView extends Component {
    
    @Override
    public void initRealView(Activity activity, String type) {
        super.initRealView(activity, type);
        // realView_ must be set before setLocation, because setLocation and getCotroller cast it
        // to MyLPMapView.
        realView_ = new MyLPMapView(activity);
        setLocation();
    }
    
    /**
     * Turns on one mode per call and leaves the others unchanged. Any value other than road or
     * satellite turns on traffic. mapType must not be null.
     */
    protected void setMapType(String mapType) {
        MyLPMapView temp = (MyLPMapView)realView_;
        if (mapType.equalsIgnoreCase("road")) {
            temp.setStreetView(true);
        } else if(mapType.equalsIgnoreCase("satellite")) {
            temp.setSatellite(true);
        } else {
            temp.setTraffic(true);
        }
    }
    
    /**
     * Changes only scrollbar visibility, on both axes together.
     */
    protected void setMapScrollEnabled(boolean isEnabled) {
        MyLPMapView temp = (MyLPMapView)realView_;
        temp.setHorizontalScrollBarEnabled(isEnabled);
        temp.setVerticalScrollBarEnabled(isEnabled);
    }
    
    protected void setLocation() {
        MyLPMapView temp = (MyLPMapView)realView_;
        MapController mapController =  getCotroller();
        Bundle extras = ((Activity)temp.getContext()).getIntent().getExtras();
        // With no extras, the map keeps its default position, geoPoint stays null and no pin is
        // added. latitude and longitude must be decimal strings, or parseDouble throws.
        if (null != extras) {
            latitude = extras.getString("latitude");
            longitude = extras.getString("longitude");
            title = extras.getString("title");
            if (title == null) {
                title = "位置";
            }
            // GeoPoint takes microdegrees, so 31.2304 becomes 31230400. intValue truncates toward
            // zero.
            Double lat = Double.parseDouble(latitude) * 1000000;
            Double lon = Double.parseDouble(longitude) * 1000000;
            geoPoint = new GeoPoint(lat.intValue(), lon.intValue());  
            mapController.setCenter(geoPoint);
            mapController.setZoom(17);
            mapController.animateTo(geoPoint);
            postInvalidate();
            //添加覆盖物
            MyLocationOverlay myLocationOverlay  = new MyLocationOverlay();
            List<Overlay> list = temp.getOverlays();
            list.add(myLocationOverlay);
        }
    }
    
    private MapController getCotroller() {
        MyLPMapView temp = (MyLPMapView)realView_;
        return temp.getController();
    }
    
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public Context getContext() {
        return realView_.getContext();
    }

    /**
     * Index 0 holds latitude and index 1 longitude. Both stay 0 when both providers are off or GPS
     * has no last fix. Only the GPS provider is read, even when only the network provider is on.
     */
    public double[] getCurrentLocation() {
        double[] latAndLon = new double[2];
        LocationManager locationManager = (LocationManager)getContext()
        .getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) 
                && !locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            return latAndLon;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            latAndLon[0] = location.getLatitude();
            latAndLon[1] = location.getLongitude();
        }
        // Define a listener that responds to location updates 
        LocationListener locationListener = new LocationListener() {
            // Runs after the method has returned, so it updates the array the caller already
            // holds, then removes itself after the first fix.
            public void onLocationChanged(Location location) { 
                if (location != null) {
                    latAndLon[0] = location.getLatitude();
                    latAndLon[1] = location.getLongitude();
                }
                locationManager.removeUpdates(this);
            }
        	public void onStatusChanged(String provider, int status, Bundle extras) {};
        	public void onProviderEnabled(String provider) {};
        	public void onProviderDisabled(String provider) {};
        };
        // Register the listener with the Location Manager to receive location updates 
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
        return latAndLon;
    }
    
    class MyLocationOverlay extends Overlay {  
        
        @Override  
        public boolean draw(Canvas canvas, MapView mapView,boolean shadow, long when) {  
            // The bitmap is loaded from assets on every draw. Its top-left corner and the text
            // baseline are both placed at the projected point, and the title uses the red paint.
            super.draw(canvas, mapView, shadow, when);  
            Paint paint = new Paint();  
            paint.setAntiAlias(true);  
            Point myScreenCoords = new Point();  
            // 将经纬度转换成实际屏幕坐标  
            mapView.getProjection().toPixels(geoPoint,myScreenCoords);  
            paint.setStrokeWidth(1);  
            paint.setARGB(255, 255, 0, 0);  
            // 图标  
            Bitmap bmp = ImageRepository.getImageFromAssetFile(getContext(), "map_red_pin.png");  
            canvas.drawBitmap(bmp, myScreenCoords.x, myScreenCoords.y, paint);  
            canvas.drawText(title, myScreenCoords.x, myScreenCoords.y, paint);  
            return true;  
        }  
    }
    
    /**
     * Set by setLocation and read by the overlay's draw.
     */
    String latitude;
    String longitude;
    String title;
    GeoPoint geoPoint;
    
    public class MyLPMapView extends MapView implements Component.CompositedComponent {

        public MyLPMapView(Context context) {
            super(context, "YOUR_MAPS_API_KEY");
            setBuiltInZoomControls(true);
            displayZoomControls(true);
            setEnabled(true);
            setClickable(true);
        }

        @Override
        public Component composited() {
            // Lets code holding the Android view get back to this component.
            return LPMapView.this;
        }
    }
}
