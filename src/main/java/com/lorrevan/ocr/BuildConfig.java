package com.lorrevan.ocr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorrevan.ocr";
  public static final String BUILD_TYPE = "release";
  public static final String MODEL_NAME = "ocr_all_3";
  public static final int VERSION_CODE = 3;
}
