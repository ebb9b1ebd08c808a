package com.beltatia.afk.energy.soccer.game.supernova.football;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltatia.afk.energy.soccer.game.supernova.football";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3228;
  public static final String VERSION_NAME = "1.9.2";
}
