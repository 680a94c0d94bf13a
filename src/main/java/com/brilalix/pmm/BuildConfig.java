package com.brilalix.pmm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.brilalix.pmm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 252;
  public static final String VERSION_NAME = "2.2.22";
  // Fields from build type: release
  public static final String OAK = "YOUR_OFFLINE_APP_KEY";
  public static final String UTSVersion = "31454439414231";
}
