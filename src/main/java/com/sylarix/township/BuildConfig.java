package com.sylarix.township;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylarix.township.chukong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chukongYomob26Arm";
  public static final int VERSION_CODE = 811;
  public static final String VERSION_NAME = "8.1.1";
  public static final String CHANNEL = "000000";
  public static final String FLAVOR_abi = "arm";
  public static final String FLAVOR_store = "chukongYomob26";
}
