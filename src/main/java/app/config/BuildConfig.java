package app.config;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE = "com.lorrevan.mylibrary";
  public static final String BUILD_TYPE = "release";
}
