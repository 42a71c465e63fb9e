package com.belvifen.cards;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvifen.cards";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "belvifen";
  public static final int VERSION_CODE = 1487;
  public static final String VERSION_NAME = "1.7.5.6";
}
