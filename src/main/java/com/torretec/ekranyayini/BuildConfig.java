package com.torretec.ekranyayini;

/**
 * Automatic constants for the active build type and version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torretec.ekranyayini";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10400;
  public static final String VERSION_NAME = "1.4.0";
}
