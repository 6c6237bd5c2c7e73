// Stand-in for the map renderer's geometry engine: projects points between WGS84 (4326) and Web
// Mercator (3857, also 102100) with the spherical Mercator formulas.
package com.esri.core.geometry;

public class GeometryEngine {
    private static final double EARTH_RADIUS = 6378137.0;

    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        // This stub returns non-point geometries and other reference pairs unprojected, while the
        // real engine projects them.
        if (!(geometry instanceof Point)) {
            return geometry;
        }
        Point point = (Point) geometry;
        if (from.getID() == SpatialReference.WKID_WGS84 && to.isWebMercator()) {
            double x = Math.toRadians(point.getX()) * EARTH_RADIUS;
            double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.getY()) / 2)) * EARTH_RADIUS;
            return new Point(x, y);
        }
        if (from.isWebMercator() && to.getID() == SpatialReference.WKID_WGS84) {
            double lon = Math.toDegrees(point.getX() / EARTH_RADIUS);
            double lat = Math.toDegrees(2 * Math.atan(Math.exp(point.getY() / EARTH_RADIUS)) - Math.PI / 2);
            return new Point(lon, lat);
        }
        return point;
    }
}
