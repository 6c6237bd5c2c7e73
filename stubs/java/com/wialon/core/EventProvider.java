// Stand-in for the tracking server's client library: base of objects that fire events.
package com.wialon.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventProvider {

    public enum events { All, changePosition }

    // Thread-safe: the UI thread registers while the poll thread fires.
    private final List<Object[]> mListeners = new CopyOnWriteArrayList<Object[]>();

    public void addListener(EventHandler handler, events event) {
        mListeners.add(new Object[]{handler, event});
    }

    public void removeListener(EventHandler handler, events event) {
        for (Object[] listener : mListeners) {
            if (listener[0] == handler && listener[1] == event) {
                mListeners.remove(listener);
            }
        }
    }

    protected void fireEvent(events event, Object oldValue, Object newValue) {
        for (Object[] listener : mListeners) {
            if (listener[1] == events.All || listener[1] == event) {
                ((EventHandler) listener[0]).onEvent(event, this, oldValue, newValue);
            }
        }
    }
}
