// Stand-in for the tracking server's client library: which items and data to load.
package com.wialon.extra;

import com.google.gson.JsonObject;
import com.wialon.item.Item;

public class UpdateSpec {
    private int mMode;
    private String mType;
    private Item.ItemType mData;
    private long mFlags;

    public void setMode(int mode) {
        mMode = mode;
    }

    // "type": all items of the type given to setData.
    public void setType(String type) {
        mType = type;
    }

    public void setData(Item.ItemType data) {
        mData = data;
    }

    public void setFlags(long flags) {
        mFlags = flags;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("mode", mMode);
        json.addProperty("type", mType);
        json.addProperty("data", mData == null ? null : mData.name());
        json.addProperty("flags", mFlags);
        return json;
    }
}
