/*
 * Keeps the ordered display points shown on the map and which one is current. The current one is
 * tracked by display index, not list position, so getCurrentPOI, getPoiIndex, isFirst and isLast
 * search for the element carrying that index.
 */
package com.zalnolia.CGBMap;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;

import java.util.Vector;

public class LPMapPointSelection {
    private Vector<LPMapDisplayPoi> poiSelected_ = new Vector<LPMapDisplayPoi>();
    private int currentIndex_ = -1;
    private int numLocations_ = 0;
    EMPView bv_;
    public LPMapPointSelection(LPMid mid) {
    }
	public final LPMapDisplayPoi addPOI(LPMapPoint p) {
	    LPMapDisplayPoi pp = new LPMapDisplayPoi(p);
	    poiSelected_.addElement(pp);
	    // Counted at add time; a location set later does not change it.
	    if (p.hasLocation()) {
	        ++numLocations_;
	    }
	    return pp;
	}
	public boolean isSelected(LPMapDisplayPoi poi) {
	    return true;
	}
	public final int size() {
	    return poiSelected_ == null ? 0 : poiSelected_.size();
	}
	/**
	 * Null when empty or no element carries the current display index, as after removeAllElements
	 * sets it to -1.
	 */
	public final LPMapDisplayPoi getCurrentPOI() {

	    if (!poiSelected_.isEmpty()) {
	        for (int i = 0, sz = size(); i < sz; ++i) {
	             LPMapDisplayPoi p = (LPMapDisplayPoi)poiSelected_.elementAt(i);
	            if (p.getDisplayIndex() == currentIndex_) {
	                return p;
	            }
	        }
	    }
	    return null;
	}
	public int numLocations() {
		return numLocations_;
	}
	void setCurrentView(EMPView bv) { bv_ = bv; }
	LPMapPoint[] getSelectedPOIs() {
    LPMapPoint[] pois = null;
    if (poiSelected_ != null && poiSelected_.size() > 0) {
        pois = new LPMapPoint[poiSelected_.size()];
        for (int i = 0; i < pois.length; i++) {
            pois[i] = (poiSelected_.elementAt(i)).poi_;
        }
    }
    return pois;
	}
	int getCurrentDisplayIndex() {
	return currentIndex_;
	}
	/**
	 * Maps a display index to a list position, or -1.
	 */
	public final int getPoiIndex(int displayIndex) {
		int idx = -1;
	    int sz = (poiSelected_ == null ? 0 : poiSelected_.size());
	    for (int i = 0; i < sz; ++i) {
	    	LPMapDisplayPoi p = (LPMapDisplayPoi)poiSelected_.elementAt(i);
	        if (p.getDisplayIndex() == displayIndex) {
	            idx = i;
	            break;
	        }
	    }
	    return idx;
	}
	/**
	 * Negative or too-large positions give null rather than throwing.
	 */
	public final LPMapDisplayPoi elementAt(int idx){
	return (poiSelected_ != null && idx >= 0 && poiSelected_.size() > idx ?
	        ((LPMapDisplayPoi)poiSelected_.elementAt(idx)) : null);
	}
	/**
	 * Negative values leave the current index unchanged.
	 */
	public void setCurrentDisplayIndex(int idx) {
	if (idx >= 0 && idx <= poiSelected_.size()) {
	    currentIndex_ = idx;
	}
	}
	void removeAllElements(){
	poiSelected_.removeAllElements();
	currentIndex_ = -1;
	numLocations_ = 0;
	}
	public final LPMapBoundingBox getArea() {
	return LPMapPoint.getArea(poiSelected_);
	}
	public final boolean includeCurDispView() {
    return includeCurDispView_;
	}
	private boolean includeCurDispView_ = true;
	/**
	 * False on an empty list, since elementAt(-1) returns null.
	 */
	public final boolean isLast() {
    LPMapDisplayPoi dp = elementAt(size() - 1);
    return (dp != null && currentIndex_ == dp.getDisplayIndex());
}

public final boolean isFirst() {
    LPMapDisplayPoi dp = elementAt(0);
    return (dp != null && currentIndex_ == dp.getDisplayIndex());
}
}
