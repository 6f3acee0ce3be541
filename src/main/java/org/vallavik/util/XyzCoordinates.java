/*
 * XyzCoordinates: a plain x, y, z point.
 */
package org.vallavik.util;

/** A point in space, printed as "(x, y, z)". */
public class XyzCoordinates {
	public float x, y, z;

	public XyzCoordinates() {
	}

	public XyzCoordinates(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
