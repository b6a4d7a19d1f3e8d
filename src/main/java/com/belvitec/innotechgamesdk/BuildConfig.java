package com.belvitec.innotechgamesdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.belvitec.innotechgamesdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "4.5.4";
  public static final String LIBRARY_PACKAGE_NAME = "com.belvitec.innotechgamesdk";
}
