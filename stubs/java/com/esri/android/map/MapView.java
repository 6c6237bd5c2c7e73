// Stand-in for the map renderer's map view: a plain View that keeps its layers, extent, centre and
// marker graphics in Web Mercator. It draws no map.
package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapView extends View {
    private OnStatusChangedListener mStatusListener;
    private final List<TiledServiceLayer> mLayers = new ArrayList<TiledServiceLayer>();
    private final Map<Integer, Marker> mMarkers = new LinkedHashMap<Integer, Marker>();
    private Envelope mExtent;
    private Point mCenter;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        mStatusListener = listener;
    }

    /** The map is ready once it has its first layer, and says so on the main thread. */
    public void addLayer(TiledServiceLayer layer) {
        mLayers.add(layer);
        if (mLayers.size() == 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mStatusListener != null) {
                        mStatusListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
                    }
                }
            });
        }
    }

    public void removeLayer(TiledServiceLayer layer) {
        mLayers.remove(layer);
    }

    public void setExtent(Envelope extent) {
        setExtent(extent, 0, false);
    }

    /**
     * This stub ignores padding and animated, unlike the real MapView, which leaves that padding
     * around the extent and can animate the change.
     */
    public void setExtent(Envelope extent, int padding, boolean animated) {
        mExtent = extent;
        mCenter = extent.getCenter();
    }

    public void centerAt(double lat, double lon, boolean animated) {
        mCenter = (Point) GeometryEngine.project(new Point(lon, lat), SpatialReference.create(4326),
                SpatialReference.create(3857));
    }

    public List<TiledServiceLayer> getLayers() {
        return mLayers;
    }

    public Map<Integer, Marker> getMarkers() {
        return mMarkers;
    }

    public Envelope getExtent() {
        return mExtent;
    }

    public Point getCenter() {
        return mCenter;
    }

    /** A marker graphic: its projected point, title and drawable. */
    public static class Marker {
        public final Point mPoint;
        public final String mTitle;
        public final Drawable mDrawable;

        public Marker(Point point, String title, Drawable drawable) {
            mPoint = point;
            mTitle = title;
            mDrawable = drawable;
        }
    }
}
