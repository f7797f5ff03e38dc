/*
 * Wraps an AMap MapView as a Component and keeps two PoiItem lists: annotations grown by
 * addAnnotation, and a single center marker replaced by setCenter. Each change to either list goes
 * through applyTextStyle, which clears all overlays and re-adds one PoiOverlay per non-empty list,
 * so markers are rebuilt rather than patched. Coordinates arrive as degrees (double or String) and
 * are stored in GeoPoint as integer microdegrees. initRealView must run first, because it creates
 * mapView and controller and the other methods use them. getAllAnnotations copies the annotation
 * list into a Lua table.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.location.LocationManagerProxy;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

public class LPAmap extends Component {
    /** 地图视图 */
    private MapView mapView;
    /** 地图控制器 */
    private MapController controller;
    /** 标注 */
    private ArrayList annotations;
    /** 中心标注 */
    private ArrayList centerItems;

    /**
     * Static, so one location proxy, listener and user location are shared by every map instance;
     * all start as null.
     */
    public static LocationManagerProxy locationManager_ = null;
    public static LocationListener locationListener_ = null;
    /** 用户当前的位置 */
    public static Location mLocation = null;

    /** 重新绘制地图上的全部标注 */
    private void applyTextStyle() {
        // 清空Overlays
        mapView.getOverlays().clear();
        // 显示标注
        if (annotations != null && annotations.size() > 0) {
            // Overlays were cleared just above, so the annotation overlay is rebuilt from the
            // whole list on every call; the marker drawable is looked up by resource name each
            // time.
            int markerResId = Utils.getResourcesId(getActivity(), "map_marker_red", "drawable");
            Drawable marker = getActivity().getResources().getDrawable(markerResId);
            PoiOverlay poiOverlay = new PoiOverlay(marker, annotations);
            poiOverlay.addToMap(mapView);
        }
        // 显示中心标注
        if (centerItems != null && centerItems.size() > 0) {
            // The center overlay is added second, after the annotation overlay, and uses its own
            // marker drawable.
            int markerResId = Utils.getResourcesId(getActivity(), "map_marker_center", "drawable");
            Drawable marker = getActivity().getResources().getDrawable(markerResId);
            PoiOverlay poiOverlay = new PoiOverlay(marker, centerItems);
            poiOverlay.addToMap(mapView);
        }
        // 刷新地图
        mapView.postInvalidate();
    }

    /**
     * 设置地图中心点标记
     */
    private void showCenterMarker(double lat, double lng, String subTitle) {
        // Degrees become microdegrees by truncation toward zero, e.g. 39.9087654 gives 39908765.4,
        // stored as 39908765.
        int iLatitude = (int) (lat * 1e6);
        int iLongitude = (int) (lng * 1e6);
        GeoPoint point = new GeoPoint(iLatitude, iLongitude);

        // subTitle is passed as the item's title, with an empty snippet.
        PoiItem pItem = new PoiItem("center", point, subTitle, "");
        // The list holds at most one item: it is cleared rather than appended to, so a new center
        // replaces the previous marker.
        if (centerItems == null) {
            centerItems = new ArrayList();
        } else {
            centerItems.clear();
        }
        // 添加标注
        centerItems.add(pItem);

        applyTextStyle();
    }

    /**
     * 添加标注，lat，lng为实际的经纬度（非微度*100万）
     *
     * @param lat
     *          纬度
     * @param lng
     *          经度
     * @param title
     *          主标题
     * @param subTitle
     *          子标题
     */
    public void addAnnotation(double lat, double lng, String title, String subTitle) {
        // Same truncating degree-to-microdegree conversion as showCenterMarker.
        int iLatitude = (int) (lat * 1e6);
        int iLongitude = (int) (lng * 1e6);
        GeoPoint point = new GeoPoint(iLatitude, iLongitude);

        // Every annotation gets the id "id", and there is no duplicate check, so adding the same
        // point twice draws two markers.
        PoiItem pItem = new PoiItem("id", point, title, subTitle);
        // Created lazily, so annotations stays null until the first add; getAllAnnotations handles
        // that case.
        if (annotations == null) {
            annotations = new ArrayList();
        }
        // 添加标注
        annotations.add(pItem);

        applyTextStyle();
    }

    /** addAnnotation(double, double, String, String)方法的String类型参数版 */
    public void addAnnotation(String str_lat, String str_lng, String title, String subTitle) {
        // A non-numeric string throws NumberFormatException and a null throws
        // NullPointerException; in both cases nothing is added.
        double lat = Double.parseDouble(str_lat);
        double lng = Double.parseDouble(str_lng);

        addAnnotation(lat, lng, title, subTitle);
    }

    /**
     * MapView subclass that links back to its owning LPAmap through composited().
     */
    public class MyLPAmap extends MapView implements CompositedComponent {

        public MyLPAmap(Context context) {
            super(context);
        }

        @Override
        public Component composited() {
            return LPAmap.this;
        }
    }

    /**
     * Builds a Lua array table indexed from 1. Each entry holds lat and lon as integer
     * microdegrees rather than degrees, plus title and subtitle. If no annotation was ever added,
     * the table is empty.
     */
    public LuaObject getAllAnnotations() {
        // The new table is popped and pushed again through its LuaObject, so the stack holds x via
        // that reference.
        LUASTATE.newTable();
        LuaObject x = LUASTATE.getLuaObject(-1);
        LUASTATE.pop(1);
        x.push();
        // The null test runs in the loop condition, so a list that was never created gives zero
        // iterations and an empty table.
        for (int i = 0; annotations != null && i < annotations.size(); i++) {
            PoiItem pItem = (PoiItem) annotations.get(i);
            try {
                // Same pattern for the per-entry table; the stack is now x, y.
                LUASTATE.newTable();
                LuaObject y = LUASTATE.getLuaObject(-1);
                LUASTATE.pop(1);
                y.push();
                LUASTATE.pushObjectValue("lat");
                // Already in microdegrees, e.g. a point added at 39.9 degrees returns 39900000.
                int lat = pItem.getPoint().getLatitudeE6();
                LUASTATE.pushObjectValue(lat);
                // With key and value pushed, y sits at -3; setTable stores y[key] = value and pops
                // both, leaving y on top again.
                LUASTATE.setTable(-3);
                LUASTATE.pushObjectValue("lon");
                int lon = pItem.getPoint().getLongitudeE6();
                LUASTATE.pushObjectValue(lon);
                LUASTATE.setTable(-3);

                LUASTATE.pushObjectValue("title");
                String title = pItem.getTitle();
                // A null title becomes "", so the field is always a string on the Lua side.
                LUASTATE.pushObjectValue(title == null ? "" : title);
                LUASTATE.setTable(-3);

                LUASTATE.pushObjectValue("subtitle");
                String subTitle = pItem.getSnippet();
                LUASTATE.pushObjectValue(subTitle == null ? "" : subTitle);
                LUASTATE.setTable(-3);

                // x is pushed again so the stack reads x, y, x, key, value, and setTable(-3)
                // stores x[i + 1] = y; i + 1 makes the table 1-based.
                x.push();
                LUASTATE.pushObjectValue(i + 1);
                LUASTATE.pushObjectValue(y);
                LUASTATE.setTable(-3);
                // Pops this entry's x and y, so the stack does not grow with the list.
                LUASTATE.pop(2);
            } catch (LuaException e) {
                // A failing entry is logged and the loop moves on, so that index can be missing
                // from the table.
                Utils.printException(e);
            } catch (Exception e) {
                Utils.printException(e);
            }
        }

        return x;
    }

    /** 返回用户当前的位置 */
    public Location getUserLocation() {
        // Returns the shared static location, which may be null.
        return mLocation;
    }

    @Override
    public void initRealView(Activity activity, String type) {
        // The view is created after the base setup; controller can only come from the view, so it
        // is fetched right after.
        super.initRealView(activity, type);

        mapView = new MyLPAmap(activity);
        controller = mapView.getController();

        // Making the map the realView_ lets the base Component treat it as the displayed view.
        realView_ = mapView;
    }

    /**
     * 设置地图中心点
     *
     * @param latitude
     *          纬度
     * @param longitude
     *          经度
     */
    public void setCenter(Object latitude, Object longitude) {
        double doubleLatitude;
        double doubleLongitude;
        // Only String and Double are accepted; any other type, such as Integer, fails the cast
        // with ClassCastException, and null reaches the else branch and throws
        // NullPointerException.
        if (latitude instanceof String) {
            doubleLatitude = Double.parseDouble((String) latitude);
        } else {
            doubleLatitude = ((Double) latitude).doubleValue();
        }

        if (longitude instanceof String) {
            doubleLongitude = Double.parseDouble((String) longitude);
        } else {
            doubleLongitude = ((Double) longitude).doubleValue();
        }

        int iLatitude = (int) (doubleLatitude * 1e6);
        int iLongitude = (int) (doubleLongitude * 1e6);
        GeoPoint point = new GeoPoint(iLatitude, iLongitude);

        // Moves the map and then replaces the center marker with a fixed label at the same point.
        controller.setCenter(point);
        showCenterMarker(doubleLatitude, doubleLongitude, "当前位置");
    }

    /** 设置是否可以拖动 */
    public void setMapScrollEnabled(boolean enabled) {
        mapView.setMapMoveEnable(enabled);
    }

    /** 设置地图的类型：road（标准地图），other（实时） */
    public void setMapType(String type) {
        // An unknown type or null leaves the map unchanged. "road" switches satellite and live
        // traffic off; "other" after "satellite" enables both.
        if (type != null) {
            // Only "road" resets the other layers; "satellite" and "other" each turn one flag on
            // and leave the rest as they were, so their effects add up across calls.
            if (type.equals("road")) {
                // 2D 矢量地图
                mapView.setStreetView(true);
                mapView.setSatellite(false);
                mapView.setTraffic(false);
            } else if (type.equals("satellite")) {
                // 2D 卫星视图
                mapView.setSatellite(true);
            } else if (type.equals("other")) {
                // 实时路况
                mapView.setTraffic(true);
            }
        }
    }

    /** 设置是否允许地图放大缩小 */
    public void setMapZoomEnabled(boolean enabled) {
        mapView.setBuiltInZoomControls(enabled);
        // The zoom controls are asked to show whatever the flag is.
        mapView.displayZoomControls(true);
        if (!enabled) {
            // 保持当前缩放级别
            int zooom = mapView.getZoomLevel();
            controller.setZoom(zooom);
        }
        // Double-tap zooming follows the same flag as the built-in controls.
        mapView.setDoubleClickZooming(enabled);
    }

    /** 设置缩放级别 */
    public void setZoom(int level) {
        // The level is passed to the controller without any check here.
        controller.setZoom(level);
    }
}
