package com.example.feishunet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.feishunet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260224;
  public static final String VERSION_NAME = "1.1.2";
  public static final String BASE_URL = "https://api.service.example";
}
