package com.dalrozo.uniplugin_cashier;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.dalrozo.uniplugin_cashier";
  public static final String BUILD_TYPE = "debug";
}
