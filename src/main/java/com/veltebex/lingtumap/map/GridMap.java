/*
 * Holds one map tile: its URL, cache key, pixel position and scale, with the image data, traffic
 * data and timestamp starting null.
 */
package com.veltebex.lingtumap.map;

public class GridMap {
    public byte mapType = 0;

    public int iViewSymbol;

    public String url = null;

    public int xIndex;

    public int yIndex;

    public byte[] data = null;

    public byte[] trafficdata = null;

    public Long timestamp = null;

    public Long key;

    public int scale;

    public GridMap(String u, int x, int y, Long key, int scale) {
        url = u;
        xIndex = x;
        yIndex = y;
        this.key = key;
        this.scale = scale;
    }
}
