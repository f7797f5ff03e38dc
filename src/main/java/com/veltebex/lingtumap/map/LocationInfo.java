package com.veltebex.lingtumap.map;

/**
 * One GPS fix; longitude and latitude are ints, presumably degrees times 1e5 as in the Mercator
 * conversions.
 */
public class LocationInfo {
    public int nGpsLon = 0;    //gps经度
    public int nGpsLat = 0;    //gps纬度
    public float fAccuracy = 0;    //gps 精度
    public float nHeading = 0;    //gps 航向
    public float mSpeed = 0f; //瞬时速度
}
