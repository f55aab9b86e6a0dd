package ru.norvolin.itstrategy.mobilejournal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.norvolin.itstrategy.mobilejournal";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.9.0";
  public static final int VERSION_CODE = 524;
  public static final boolean USE_RUSTORE_PUSH = false;
}
