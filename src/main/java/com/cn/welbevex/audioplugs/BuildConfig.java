package com.cn.welbevex.audioplugs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.cn.welbevex.audioplugs";
  public static final String BUILD_TYPE = "debug";
}
