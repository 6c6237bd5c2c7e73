// Stand-in for the map renderer's spatial reference: a well-known id.
package com.esri.core.geometry;

public class SpatialReference {
    public static final int WKID_WGS84 = 4326;
    private final int mId;

    private SpatialReference(int id) {
        mId = id;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return mId;
    }

    /** Web Mercator, under its two ids. */
    boolean isWebMercator() {
        return mId == 3857 || mId == 102100;
    }
}
