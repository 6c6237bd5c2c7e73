// Stand-in for the map renderer's toolkit helper: marker graphics kept on the MapView by id.
package com.esri.android.toolkit.map;

import android.graphics.drawable.Drawable;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class MapViewHelper {
    private final MapView mMapView;
    private int mLastId;

    public MapViewHelper(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * This stub drops snippet, uri and the offsets and draws nothing, while the real helper adds a
     * marker to a graphics layer.
     */
    public int addMarkerGraphic(double lat, double lon, String title, String snippet, String uri,
                                Drawable drawable, boolean autoOffset, int offset) {
        Point point = (Point) GeometryEngine.project(new Point(lon, lat), SpatialReference.create(4326),
                SpatialReference.create(3857));
        mMapView.getMarkers().put(++mLastId, new MapView.Marker(point, title, drawable));
        return mLastId;
    }

    public void removeGraphic(int id) {
        mMapView.getMarkers().remove(id);
    }
}
