package com.lanvifen.hostedvoice;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvifen.hostedvoice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3303;
  public static final String VERSION_NAME = "2.0";
}
