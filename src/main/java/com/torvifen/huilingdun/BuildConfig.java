package com.torvifen.huilingdun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torvifen.huilingdun";
  public static final String BUILD_TYPE = "release";

  // Fields from the variant
  public static final String VERSION_NAME = "V1.0.1";
  public static final int VERSION_CODE = 2;
}
