package com.lantavia.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lantavia.common";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_BASE_VERSION = "1.4.1.1";
  public static final boolean SDK_ADMOB_SUFFIX_ENABLED = true;
  public static final String SDK_API_BASE_URL = "https://api.example/";
  public static final String SDK_API_BASE_TEST_URL = "https://test-api.example/";
}
