// Stand-in for the map renderer's point: x and y in the units of its spatial reference.
package com.esri.core.geometry;

public class Point extends Geometry {
    private final double mX;
    private final double mY;

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
