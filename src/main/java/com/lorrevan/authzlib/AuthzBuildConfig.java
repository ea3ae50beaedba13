/*
 * Holds fixed build constants for the authz library: a release build with debugging off.
 */
package com.lorrevan.authzlib;

public final class AuthzBuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE = "com.lorrevan.authzlib";
  public static final String BUILD_TYPE = "release";
}
