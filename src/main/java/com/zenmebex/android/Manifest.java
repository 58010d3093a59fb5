/*
 * Holds a permission name string as a constant for use elsewhere in the app.
 */
package com.zenmebex.android;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.bose.gd.events.permission.C2D_MESSAGE";
  }

}
