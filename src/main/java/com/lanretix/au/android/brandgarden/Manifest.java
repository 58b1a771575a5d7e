/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.lanretix.au.android.brandgarden;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lanretix.au.android.brandgarden.permission.C2D_MESSAGE";
  }
}
