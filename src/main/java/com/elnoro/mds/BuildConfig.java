package com.elnoro.mds;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnoro.mds";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.10.0";
  public static final String MDS_COMMIT = "8b39b87";
  public static final String MDS_VERSION = "1.10-10-g8b39b87";
}
