/*
 * Holds an axis-aligned box of integer longitude and latitude bounds and maps between it and pixel
 * coordinates. Only the four-int constructor orders each axis so min is at most max; assign, load
 * and the parcel constructor store values as given. Points test half-open on the max edges, while
 * box tests are strict. save, load and the parcel methods all use the order minLon, minLat,
 * maxLon, maxLat.
 */
package com.zalnolia.CGBMap;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LPMapBoundingBox implements Parcelable{

	private int maxLat_;
	private int minLat_;
	private int maxLon_;
	private int minLon_;
	
	
	/**
	 * All four bounds equal Integer.MIN_VALUE, so both spans are zero and isEmpty is true.
	 */
	public LPMapBoundingBox() {
		maxLat_=Integer.MIN_VALUE;
		minLat_=Integer.MIN_VALUE;
		maxLon_=Integer.MIN_VALUE;
		minLon_=Integer.MIN_VALUE;
	}
	
	/**
	 * Longitude comes first; swapped pairs are reordered, e.g. (10, 5, 2, 8) gives lon 2..10 and
	 * lat 5..8.
	 */
	public LPMapBoundingBox(int minlon, int minlat, int maxlon, int maxlat) {
		minLon_=minlon;
		minLat_=minlat;
		maxLon_=maxlon;
		if (minLon_>maxLon_) {
			int tmp=maxLon_;
			maxLon_=minLon_;
			minLon_=tmp;
		}
		
		maxLat_=maxlat;
		if (minLat_>maxLat_) {
			int tmp=maxLat_;
			maxLat_ = minLat_;
			minLat_ =tmp;
		}
		
	}

	/**
	 * Built through the ordering constructor, so the copy always has min at most max on each axis.
	 */
	public LPMapBoundingBox copy() {
		return new LPMapBoundingBox(minLon_, minLat_, maxLon_, maxLat_);
	}
	
	
	@Override
	public String toString() {
		return "("+minLon_+","+minLat_+","+maxLon_+","+maxLat_+")";
	}
	
	public int minLat() { return minLat_; }
	public int minLon() { return minLon_; }
	public int maxLat() { return maxLat_; }
	public int maxLon() { return maxLon_; }
	public int centerLon() { return (maxLon_+minLon_)/2; }
	public int centerLat() { return (maxLat_+minLat_)/2; }
	public int lonLen() { return maxLon_-minLon_; }
	public int latLen() { return maxLat_-minLat_; }
	
	/**
	 * Multiplies before dividing to keep precision, e.g. lonLen 1000, width 200 px and 50 px give
	 * 250.
	 */
	public int pixelsToLon(int numPixels, int widthPixels){
		final int len = lonLen() * numPixels / widthPixels;
		return len;
	}
	public int pixelsToLat(int numPixels, int HeightPixels){
		final int len = latLen() * numPixels / HeightPixels;
		return len;
	}
	
	/**
	 * Both spans must be zero; a box with width but no height is not empty.
	 */
	public boolean isEmpty() {
		return ((maxLon_-minLon_==0) && (maxLat_-minLat_==0));
	}
	
	
	/**
	 * Copies bounds as they are, without reordering.
	 */
	public void assign(LPMapBoundingBox bbox){
		this.minLon_ = bbox.minLon_;
		this.minLat_ = bbox.minLat_;
		this.maxLon_ = bbox.maxLon_;
		this.maxLat_ = bbox.maxLat_;
	}
	
	public void assign(int minLon, int minLat, int maxLon, int maxLat){
		this.minLon_ = minLon;
		this.minLat_ = minLat;
		this.maxLon_ = maxLon;
		this.maxLat_ = maxLat;
	}
	
	/**
	 * Long arithmetic keeps (lon-minLon)*plen from overflowing int; e.g. minLon 0, lonLen 1000,
	 * plen 200 and lon 250 give x 50. A zero lonLen throws ArithmeticException.
	 */
	public int lonToX(int lon, int plen) {
		long marginX=lon-minLon_;
		long multX=marginX*plen;
		long lonlenX=lonLen();
		int retToX = (int) (multX/lonlenX);
		return retToX ;
	}
	
	/**
	 * Y is flipped so higher latitudes get smaller y, and lonlenY/2 rounds to nearest: minLat 0,
	 * latLen 1000, plen 200 and lat 250 give (50000+500)/1000 = 50, so y is 150.
	 */
	public int latToY(int lat, int plen) {
		long marginY=lat-minLat_;
		long lonlenY=latLen();
		long retToY=plen-(plen*marginY+lonlenY/2)/lonlenY;
		return (int)retToY ;
	}
	
	public void merge(LPMapBoundingBox b) {
		if (minLat_>b.minLat_) { minLat_=b.minLat_; }
		if (minLon_>b.minLon_) { minLon_=b.minLon_; }
		if (maxLat_<b.maxLat_) { maxLat_=b.maxLat_; }
		if (maxLon_<b.maxLon_) { maxLon_=b.maxLon_; }		
	}
	
	public boolean isSame(LPMapBoundingBox b) {
		return (minLon_==b.minLon_ && maxLon_==b.maxLon_ && minLat_==b.minLat_ && maxLat_==b.maxLat_);
	}
	
	/**
	 * Comparisons are strict, so boxes that only share an edge do not intersect.
	 */
	public boolean intersects(LPMapBoundingBox bb) {
		return (bb.minLon_ < maxLon_ && bb.maxLon_ > minLon_ && 
				bb.minLat_ < maxLat_ && bb.maxLat_ > minLat_);
	}
	
	public LPMapBoundingBox getIntersection(LPMapBoundingBox bb) {
			if (intersects(bb)) {
				return new LPMapBoundingBox(Math.max(minLon_, bb.minLon_),
						Math.max(minLat_, bb.minLat_), Math.min(maxLon_,bb.maxLon_),
						Math.min(maxLat_,bb.maxLat_));
			} else {
				// Disjoint boxes yield an all-zero box, which isEmpty reports as empty.
				return new LPMapBoundingBox(0, 0, 0, 0);
			}
		}

	/**
	 * Half-open: the min edges are inside, the max edges are not.
	 */
	public boolean contains(int lon, int lat) {
		return ((lon<maxLon_) && (lon>=minLon_) && (lat<maxLat_) && (lat>=minLat_));
	}
	
	public boolean contains(LPMapBoundingBox bbox) {
		// Strictly inside on all four sides, so a box does not contain itself; null gives false.
		return (bbox!=null && bbox.minLat()>minLat_ && bbox.minLon()>minLon_ && bbox.maxLat()<maxLat_ && bbox.maxLon()<maxLon_);
	}
	
	/**
	 * Each scroll moves both bounds of one axis by step, keeping the span unchanged.
	 */
	public void scrollLeft(int step) { minLon_ += step; maxLon_ += step; }
	public void scrollRight(int step) { minLon_ -= step; maxLon_ -= step; }
	public void scrollUp(int step) { minLat_ -= step; maxLat_ -= step; }
	public void scrollDown(int step) { minLat_ += step; maxLat_ += step; }
	
	/**
	 * Moves every edge inward by step/2, so each span shrinks by step.
	 */
	public void zoomIn(int step){
		// step/2 truncates, so step 5 moves each edge by 2 and each span shrinks by 4.
		minLat_+=step/2;
		minLon_+=step/2;
		maxLat_-=step/2;
		maxLon_-=step/2;
	}  
	
	public void zoomOut(int step) {
		// Grows only when both spans exceed step; otherwise the box is left unchanged.
		if (lonLen()>step && latLen()>step) {
		minLat_-=step/2;
		minLon_-=step/2;
		maxLat_+=step/2;
		maxLon_+=step/2;
		}
	}
	
	/**
	 * Same field order as load and writeToParcel, so a saved box reloads unchanged.
	 */
	void save(DataOutputStream dout) throws IOException 
	{
		dout.writeInt(minLon_);
		dout.writeInt(minLat_);
		dout.writeInt(maxLon_);
		dout.writeInt(maxLat_);
	}
	
	void load(DataInputStream din) throws IOException 
	{
		minLon_ = din.readInt();
		minLat_ = din.readInt();
		maxLon_ = din.readInt();
		maxLat_ = din.readInt();
	}
	@Override
	public int describeContents() {
	    // No file descriptors are written, so no content flags are reported.
	    return 0;
	}
	/** save object in parcel */
	public void writeToParcel(Parcel out, int flags) {
	    // The four bounds in the order of save(): minLon, minLat, maxLon, maxLat.
	    out.writeInt(minLon_);
	    out.writeInt(minLat_);
	    out.writeInt(maxLon_);
	    out.writeInt(maxLat_);
	}
	/**
	 * Required by Parcelable to rebuild boxes from a Parcel.
	 */
	public static final Parcelable.Creator<LPMapBoundingBox> CREATOR
	        = new Parcelable.Creator<LPMapBoundingBox>() {
	    public LPMapBoundingBox createFromParcel(Parcel in) {
	        return new LPMapBoundingBox(in);
	    }

	    public LPMapBoundingBox[] newArray(int size) {
	        return new LPMapBoundingBox[size];
	    }
	};
	/** recreate object from parcel */
	private LPMapBoundingBox(Parcel in) {
	    // Reads in the order writeToParcel wrote, without reordering bounds.
	    minLon_ = in.readInt();
	    minLat_ = in.readInt();
	    maxLon_ = in.readInt();
	    maxLat_ = in.readInt();
	}
	private int mData;

}
