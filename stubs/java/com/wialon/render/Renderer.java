// Stand-in for the tracking server's client library: server-side rendering of track layers.
package com.wialon.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.extra.LayerSpec;
import com.wialon.remote.handlers.LayerResponseHandler;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Renderer {

    // Layers created in this session and not removed.
    private final List<Layer> mLayers = new CopyOnWriteArrayList<Layer>();

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(mLayers);
    }

    // tzOffset in hours, language as an ISO code.
    public void setLocale(int tzOffset, String language, ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("tzOffset", tzOffset);
        params.addProperty("language", language);
        Session.getInstance().request("render/set_locale", params, handler);
    }

    public void createMessagesLayer(LayerSpec spec, final LayerResponseHandler handler) {
        Session.getInstance().request("render/create_messages_layer", spec.toJson(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                JsonArray array = json.getAsJsonArray("bounds");
                double[] bounds = new double[4];
                for (int i = 0; i < bounds.length; i++) {
                    bounds[i] = array.get(i).getAsDouble();
                }
                Layer layer = new Layer(json.get("name").getAsString(), bounds);
                mLayers.add(layer);
                handler.onSuccessLayer(layer);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                handler.onFailure(code, error);
            }
        });
    }

    public void removeLayer(final Layer layer, final ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("layerName", layer.getName());
        Session.getInstance().request("render/remove_layer", params, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                mLayers.remove(layer);
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                handler.onFailure(code, error);
            }
        });
    }
}
