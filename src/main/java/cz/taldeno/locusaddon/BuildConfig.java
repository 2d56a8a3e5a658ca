package cz.taldeno.locusaddon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.taldeno.locusaddon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taldeno";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "1.30";
  // Field from the product flavor: taldeno
  public static final int addonMode = 1;
}
