// Stand-in for the tracking server's client library: an item (unit, user) of the server.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.EventProvider;

import java.util.HashMap;
import java.util.Map;

public class Item extends EventProvider {

    public enum ItemType { avl_unit, user }

    // Bits of the data flags asked of the server; item types add their own from 0x100.
    public enum dataFlag {
        base(0x1), image(0x2);

        private final long mValue;

        dataFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    private final long mId;
    private final String mName;
    private final Map<String, String> mCustomProperties = new HashMap<String, String>();

    // Built from the server's JSON: {"id", "nm", "prp": {name: value}}.
    public Item(JsonObject json) {
        mId = json.get("id").getAsLong();
        mName = json.has("nm") ? json.get("nm").getAsString() : null;
        if (json.has("prp")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("prp").entrySet()) {
                mCustomProperties.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCustomProperty(String name, String defaultValue) {
        String value = mCustomProperties.get(name);
        return value != null ? value : defaultValue;
    }
}
