/*
 * Map view contract: clear the drawn layer, move the camera, show a layer.
 */
package com.orange.client.ui;

import com.wialon.render.Layer;

public interface BaseMap {
    String WATCH_SHARED_PREFERENCES = "watch_shared_preferences";

    void clearLayer();

    void changeCamera(double longitude, double latitude);
    void showLayer(Layer layer);
}
