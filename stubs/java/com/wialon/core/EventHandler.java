// Stand-in for the tracking server's client library: receiver of item events.
package com.wialon.core;

public interface EventHandler {
    void onEvent(Enum event, Object sender, Object oldValue, Object newValue);
}
