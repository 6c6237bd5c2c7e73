// Stand-in for the map renderer's runtime: the client id is kept as given, with no check.
package com.esri.android.runtime;

public class ArcGISRuntime {
    private static String sClientId;

    public static void setClientId(String clientId) {
        sClientId = clientId;
    }
}
