// Stand-in for the tracking server's client library: a layer rendered by the server.
package com.wialon.render;

public class Layer {
    private final String mName;
    private final double[] mBounds;

    Layer(String name, double[] bounds) {
        mName = name;
        mBounds = bounds;
    }

    public String getName() {
        return mName;
    }

    // {min lat, min lon, max lat, max lon}
    public double[] getBounds() {
        return mBounds.clone();
    }
}
