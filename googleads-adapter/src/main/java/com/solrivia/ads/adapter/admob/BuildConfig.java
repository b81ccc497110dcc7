package com.solrivia.ads.adapter.admob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.solrivia.ads.adapter.admob";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "2.2.4";
}
