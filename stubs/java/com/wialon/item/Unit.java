// Stand-in for the tracking server's client library: a tracked unit with its last position.
package com.wialon.item;

import com.google.gson.JsonObject;
import com.wialon.core.Session;
import com.wialon.messages.UnitData;

public class Unit extends Item {

    public enum dataFlag {
        lastMessage(0x100), restricted(0x200);

        private final long mValue;

        dataFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    private final String mIconPath;
    private volatile UnitData.Position mPosition;

    // Adds to the item JSON: "icon" (path on the server) and "pos" (last message or null).
    public Unit(JsonObject json) {
        super(json);
        mIconPath = json.has("icon") ? json.get("icon").getAsString() : null;
        if (json.has("pos") && json.get("pos").isJsonObject()) {
            mPosition = new UnitData.Position(json.getAsJsonObject("pos"));
        }
    }

    public UnitData.Position getPosition() {
        return mPosition;
    }

    public String getIconUrl(int size) {
        return mIconPath == null ? null
                : Session.getInstance().getBaseUrl() + mIconPath + "?size=" + size;
    }

    // Called by the session's poll thread; tells the listeners (old, new position).
    public void updatePosition(UnitData.Position position) {
        UnitData.Position old = mPosition;
        mPosition = position;
        fireEvent(events.changePosition, old, position);
    }
}
