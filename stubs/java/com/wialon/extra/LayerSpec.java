// Stand-in for the tracking server's client library: parameters of a messages (track) layer.
package com.wialon.extra;

import com.google.gson.JsonObject;

public class LayerSpec {
    private final JsonObject mJson;

    private LayerSpec(JsonObject json) {
        mJson = json;
    }

    public JsonObject toJson() {
        return mJson.deepCopy();
    }

    public static class Builder {
        private final JsonObject mJson = new JsonObject();

        public Builder layerName(String name) {
            mJson.addProperty("layerName", name);
            return this;
        }

        public Builder annotations(boolean annotations) {
            mJson.addProperty("annotations", annotations);
            return this;
        }

        public Builder arrows(boolean arrows) {
            mJson.addProperty("arrows", arrows);
            return this;
        }

        public Builder itemId(long itemId) {
            mJson.addProperty("itemId", itemId);
            return this;
        }

        public Builder points(boolean points) {
            mJson.addProperty("points", points);
            return this;
        }

        public Builder pointColor(String color) {
            mJson.addProperty("pointColor", color);
            return this;
        }

        public Builder trackWidth(int width) {
            mJson.addProperty("trackWidth", width);
            return this;
        }

        public Builder trackColor(String color) {
            mJson.addProperty("trackColor", color);
            return this;
        }

        // Unix seconds, inclusive.
        public Builder timeFrom(long time) {
            mJson.addProperty("timeFrom", time);
            return this;
        }

        public Builder timeTo(long time) {
            mJson.addProperty("timeTo", time);
            return this;
        }

        public LayerSpec build() {
            return new LayerSpec(mJson.deepCopy());
        }
    }
}
