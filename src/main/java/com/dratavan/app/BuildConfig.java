package com.dratavan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.mazga.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mazga";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.8";
  public static final String SHELL_MARKER = "Mazga-Android";
  public static final String WEB_ORIGIN = "https://app-origin.example";
  public static final String WEB_PATH = "/oracle";
  public static final String START_SOURCE = "mazga-app";
  public static final String DISTRIBUTION = "direct";
  public static final String UPDATE_MANIFEST_URL = "https://app-origin.example/app/version.json";
}
