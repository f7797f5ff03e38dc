/*
 * Read access to integer coordinates and whether a location exists.
 */
package com.zalnolia.CGBMap;

public interface LPMapPointInterface {
    public boolean hasLocation();
    public int lat();
    public int lon();
}
