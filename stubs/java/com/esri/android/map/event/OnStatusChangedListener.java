// Stand-in for the map renderer's status listener: MapView reports INITIALIZED once it has a layer.
package com.esri.android.map.event;

public interface OnStatusChangedListener {

    void onStatusChanged(Object source, STATUS status);

    enum STATUS {
        INITIALIZED(0),
        INITIALIZATION_FAILED(64529);

        private final int mValue;

        STATUS(int value) {
            mValue = value;
        }

        public static STATUS fromInt(int value) {
            for (STATUS status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return null;
        }
    }
}
