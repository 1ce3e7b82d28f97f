package com.galsavel.calendar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsavel.calendar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.0.26";
  public static final boolean AI_ENABLED = true;
  public static final String DISTRIBUTION_CHANNEL = "standard";
  public static final String AD_PROVIDER = "pangle";
  public static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
  public static final String PANGLE_SPLASH_ID = "YOUR_PANGLE_SPLASH_ID";
  public static final String PANGLE_FEED_NATIVE_ID = "YOUR_PANGLE_FEED_NATIVE_ID";
  public static final String PANGLE_REWARDED_ID = "YOUR_PANGLE_REWARDED_ID";
  public static final String PANGLE_REWARDED_RELATION_ID = "YOUR_PANGLE_REWARDED_RELATION_ID";
  public static final String PANGLE_INTERSTITIAL_ID = "YOUR_PANGLE_INTERSTITIAL_ID";
  public static final String PANGLE_INTERSTITIAL_CALENDAR_ID = "YOUR_PANGLE_INTERSTITIAL_CALENDAR_ID";
  public static final String PANGLE_INTERSTITIAL_ACTION_DATE_ID = "YOUR_PANGLE_INTERSTITIAL_ACTION_DATE_ID";
  public static final String PANGLE_INTERSTITIAL_OUTLOOK_YEAR_ID = "YOUR_PANGLE_INTERSTITIAL_OUTLOOK_YEAR_ID";
  public static final String PANGLE_BANNER_ID = "";
  public static final boolean AD_TEST_MODE = false;
}
