// Stand-in for the tracking server's client library: receiver of item events.
package com.wialon.core;

public interface EventHandler {
    void onEvent(Enum aEventType, Object aSender, Object aBeginMessage, Object aMessage);
}
