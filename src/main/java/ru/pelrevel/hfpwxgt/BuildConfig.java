package ru.pelrevel.hfpwxgt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelrevel.hfpwxgt.nogg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nogg";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "1.31";
  public static final String flavorId = "ru.pelrevel.hfpwxgt.nogg";
  public static final String sid = "F/Bn/XLBGpThSfTrRDlqrqkyNiQ=";
}
