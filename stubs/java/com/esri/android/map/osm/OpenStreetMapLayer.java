// Stand-in for the map renderer's OpenStreetMap base layer: initialized at once; no tiles fetched.
package com.esri.android.map.osm;

import com.esri.android.map.TiledServiceLayer;

public class OpenStreetMapLayer extends TiledServiceLayer {

    public OpenStreetMapLayer() {
        super(true);
        initLayer();
    }

    @Override
    protected byte[] getTile(int level, int x, int y) {
        return null;
    }
}
