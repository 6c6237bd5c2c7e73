// Stand-in for the map renderer's graphics layer: the app only names the type.
package com.esri.android.map;

public class GraphicsLayer {
}
