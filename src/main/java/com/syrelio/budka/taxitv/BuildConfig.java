package com.syrelio.budka.taxitv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syrelio.budka.taxitv";
  public static final String BUILD_TYPE = "prodRelease";
  public static final String VERSION_NAME = "1.16.2";
  public static final String GEOSCREEN_SERVICE_DOMAIN = "geoscreen.tv";
  public static final int VERSION_CODE = 99;
  public static final String GEOSCREEN_BASIC_AUTH = "";
}
