package com.calvovo.dss;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calvovo.dss.firstkookje";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "firstkookje";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.0.01";
}
