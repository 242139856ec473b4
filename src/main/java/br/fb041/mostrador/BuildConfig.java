package br.fb041.mostrador;

public final class BuildConfig {
  public static final String APPLICATION_ID = "br.fb041.mostrador";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OTA_URL = "https://ota.example";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6";
}
