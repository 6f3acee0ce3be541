/*
 * Holds a point's three float coordinates plus a value and two optional strings. The getString and
 * getCoord methods format the coordinates through StringUtilities.round, joined by a caller-chosen
 * delimiter, and toString wraps the comma-joined form in parentheses.
 */
package org.vallavik.util;

/**
 * A point with coordinates, a value and optional text.
 */

public class Foci {
  public float x;
  public float y;
  public float z;
  public float value;
  
  /** Any string associated with the point. */
  public String s = null;
  public String label = null;

  public Foci() {
  }
  
  public Foci(float xV, float yV, float zV) {
    this.x = xV;
    this.y = yV;
    this.z = zV;
  }

  public String toString() {
    return("("+getString(",")+")");
  }

  public String getString(String delim) {
    return getString(delim, -1);
  }

  public String getString(String delim, int precision) {
    String out = getCoord(delim, precision) ;
    // s is appended after its own delimiter only when set; label and value never appear in this
    // output.
    if (s!=null) out += delim+s;
    return(out);
  }

  public String getCoord(String delim, int precision) {
    String out = "";
    out += StringUtilities.round(x,precision);
    out += delim;
    out += StringUtilities.round(y,precision);
    out += delim;
    out += StringUtilities.round(z,precision);
    return(out);
  }
}
