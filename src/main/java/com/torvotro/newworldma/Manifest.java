/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.torvotro.newworldma;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.torvotro.newworldma.permission.C2D_MESSAGE";
  }
}
