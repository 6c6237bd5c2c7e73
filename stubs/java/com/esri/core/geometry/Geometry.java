// Stand-in for the map renderer's geometry base type.
package com.esri.core.geometry;

public abstract class Geometry {
}
