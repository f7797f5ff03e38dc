/*
 * Holds one map location as two ints, where Integer.MIN_VALUE in lat_ means no location, plus the
 * name, address, image path and link that LPMapInfoView reads, and a branch type. Coordinates
 * enter through the setPoint overloads, including a text form split at a comma or space, and leave
 * through toString with six decimals. A static helper turns a list of display points into their
 * bounding box, and initRealView backs the component with a TextView and reads its bank property.
 */
package com.zalnolia.CGBMap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Vector;

public class LPMapPoint extends Component {
    int lat_ = Integer.MIN_VALUE;
    int lon_ = Integer.MIN_VALUE;
    String isBank;
    public int lon() { return lon_; }
    public int lat() { return lat_; }
    /**
     * Only the latitude is checked against the sentinel.
     */
    public boolean hasLocation() {
        return (lat_ != Integer.MIN_VALUE);
    }
    int branchType_ = -1;

    String imgsrc_;
    String address_;
    String name_;
    String georsspoint_;
    String href_;

    // Do not throw a NumberFormatException.
    public LPMapPoint() {}
    public LPMapPoint(int lon, int lat){
    	lon_ = lon;
    	lat_ = lat;
    }

    public final void setPoint(int lon, int lat) {
        lat_ = lat; lon_ = lon;
        Utils.printOutToConsole("**********************************lat_ = " + lat_ + "; lon_ = " + lon_);
    }
    public final void setPoint(LPMapPoint p) {
        lat_ = p.lat_; lon_ = p.lon_;
    }
    // Throws a NumberFormatException.
    public final void setPoint(String str) throws NumberFormatException {
        // Splits at the first comma, else the first space; no separator or one at position 0
        // throws. A non-integer part makes parseInt throw, and a latitude equal to the sentinel
        // throws after being stored.
        str = str.trim();
        int i = str.indexOf(",");
        if (i == -1) {
            i = str.indexOf(" ");
        }
        if (i <= 0) {
            throw new NumberFormatException("位置格式错误！");
        }
        String latStr = str.substring(0, i).trim();
        String lonStr = str.substring(i+1).trim();
        setPoint(Integer.parseInt(latStr), Integer.parseInt(lonStr));
        if (!hasLocation()) {
            throw new NumberFormatException("位置无效！");
        }
    }

    /**
     * Returns a squared distance for ranking only; each difference is first divided by 1000,
     * truncating, so gaps under 1000 count as 0. Differences of 3,000,000 and 4,000,000 give
     * 9,000,000 + 16,000,000 = 25,000,000. A sum that overflows negative is clamped to
     * Integer.MAX_VALUE.
     */
    public int distanceTo(int lon, int lat) {
        // Not mathematically pristine, but very fast to compute.
        int dx = (lon - lon_)/1000;
        int dy = (lat - lat_)/1000;
        int d = dx*dx + dy*dy;

        if (d < 0) {
            d = Integer.MAX_VALUE; // Actually a little bigger than this,
            // but this is for practical comparisons only.
        }
        return d;
    }
    /**
     * Box spans every element with a location; others are skipped, and an empty vector or none
     * located gives null.
     */
    public static final LPMapBoundingBox getArea(Vector<LPMapDisplayPoi> poi) {
        LPMapBoundingBox result = null;

        if (poi.size() != 0) {
            int south = Integer.MAX_VALUE;
            int west = Integer.MAX_VALUE;
            int north = Integer.MIN_VALUE;
            int east = Integer.MIN_VALUE;

            boolean any = false;
            for (int i = 0, sz = poi.size(); i < sz; ++i) {
                Object elem = poi.elementAt(i);
                if (elem instanceof LPMapDisplayPoi) {
                    LPMapPointInterface p = (LPMapPointInterface)elem;
                    if (p.hasLocation()) {
                        if (p.lat() < south) {
                            south = p.lat();
                        }
                        if (p.lon() < west) {
                            west = p.lon();
                        }
                        if (p.lat() > north) {
                            north = p.lat();
                        }
                        if (p.lon() > east) {
                            east = p.lon();
                        }
                        any = true;
                    }
                }
            }
            if (any) {
                result = new LPMapBoundingBox(west, south, east, north);
            }
        }
        return result;
    }
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(intToFloatCoord(lat_));
        s.append(',');
        s.append(intToFloatCoord(lon_));
        return s.toString();
    }

    /**
     * Puts a point six characters from the end, so 39904200 prints as 39.904200 and -1234567 as
     * -1.234567.
     */
    private String intToFloatCoord(int coord) {
        StringBuffer sb = new StringBuffer();
        sb.append(coord);
        sb.insert(sb.length()-6, '.'); // A point
        return sb.toString();
    }

    /**
     * The bank property reaches isBank only when exactly 1 or 0; other values leave it unchanged.
     */
    public void initRealView(Activity act, String name) {
        super.initRealView(act, name);
        realView_ = new MyLPMapPoint(act);
        //maps mode isBank
        String bbank = (String) property_.get("bank");
        if (!TextUtils.isEmpty(bbank)) {
        	if (bbank.equals("1")) {// true   
        		isBank="1";
        	}else if (bbank.equals("0")) {// false
        		isBank="0";
        	}
		}
    }
    /**
     * Inner class so composited can hand back the enclosing point.
     */
    public class MyLPMapPoint extends TextView implements CompositedComponent {
        public MyLPMapPoint(Context ctx) {
            super(ctx);
        }
        public Component composited() {
            return LPMapPoint.this;
        }
    }
    public String isBank_() {
		return isBank;
	}
    public String getHref_() {
        return href_;
    }
    
    /**
     * @param href_  跳转路径
     */
    public void setHref_(String href_) {
        this.href_ = href_;
    }

    
    /**
     * @param address_    地址
     */
    public void setAddress_(String address_) {
        this.address_ = address_;
    }
    public String getAddress_() {
        return address_;
    }
    
    /**
     * @param name_     名称
     */
    public void setName_(String name_) {
        this.name_ = name_;
    }

    
    /**
     * @param imgsrc_   图片路径
     */
    public void setImgsrc_(String imgsrc_) {
        this.imgsrc_ = imgsrc_;
    }

    /**
     * @param branchType_ 网点分类 
     */
    public void setBranchType_(int branchType_) {
        this.branchType_ = branchType_;
    }

    public int getBranchType_() {
        return branchType_;
    }

    public void setGeorsspoint_(String georsspoint_) {
        this.georsspoint_ = georsspoint_;
    }

    public String getName_() {
        return name_;
    }
    public String getImgsrc_() {
    	return imgsrc_;
    }
    public String getGeorsspoint_() {
        return georsspoint_;
    }
    
    
}
