// Stand-in for the map renderer's envelope: a box given by its corners.
package com.esri.core.geometry;

public class Envelope extends Geometry {
    private final double mXMin;
    private final double mYMin;
    private final double mXMax;
    private final double mYMax;

    /**
     * The corners are fixed once built in this stub; the library's envelope can also be changed
     * after it is built.
     */
    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        mXMin = xmin;
        mYMin = ymin;
        mXMax = xmax;
        mYMax = ymax;
    }

    public double getXMin() {
        return mXMin;
    }

    public double getYMin() {
        return mYMin;
    }

    public double getXMax() {
        return mXMax;
    }

    public double getYMax() {
        return mYMax;
    }

    public Point getCenter() {
        return new Point((mXMin + mXMax) / 2, (mYMin + mYMax) / 2);
    }
}
