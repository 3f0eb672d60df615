package com.zaltavex.home;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavex.catspad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "catspadProd";
  public static final int VERSION_CODE = 20026;
  public static final String VERSION_NAME = "2.0.26";
  public static final String VARIANT = "Catspad prod";
}
