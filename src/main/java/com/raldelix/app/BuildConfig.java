package com.raldelix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.raldelix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String ORIGIN_SERVER_URL = "http://example.com:8080";
  public static final String ORIGIN_USERNAME = "";
  public static final String ORIGIN_PASSWORD = "";
}
