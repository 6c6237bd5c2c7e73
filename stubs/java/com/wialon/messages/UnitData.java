// Stand-in for the tracking server's client library: unit message data.
package com.wialon.messages;

import com.google.gson.JsonObject;

public class UnitData {

    // One reported position; time in unix seconds, speed in km/h, altitude in m.
    public static class Position {
        private final double mLatitude;
        private final double mLongitude;
        private final int mSpeed;
        private final int mAltitude;
        private final int mCourse;
        private final long mTime;

        public Position(JsonObject json) {
            mLatitude = json.get("lat").getAsDouble();
            mLongitude = json.get("lon").getAsDouble();
            mSpeed = json.get("speed").getAsInt();
            mAltitude = json.get("altitude").getAsInt();
            mCourse = json.get("course").getAsInt();
            mTime = json.get("time").getAsLong();
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public int getSpeed() {
            return mSpeed;
        }

        public int getAltitude() {
            return mAltitude;
        }

        public int getCourse() {
            return mCourse;
        }

        public long getTime() {
            return mTime;
        }
    }
}
