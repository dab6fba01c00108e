package com.belredor.tempo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belredor.tempo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.2.2";
  public static final String DB_URL = "https://database.example";
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final String WEB_BASE = "https://web.example";
}
