// Stand-in for the tracking server's client library: callbacks of a layer request.
package com.wialon.remote.handlers;

import com.wialon.render.Layer;

public class LayerResponseHandler extends ResponseHandler {

    public void onSuccessLayer(Layer layer) {
    }
}
