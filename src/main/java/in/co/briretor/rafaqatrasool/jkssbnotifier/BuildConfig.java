package in.co.briretor.rafaqatrasool.jkssbnotifier;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.co.briretor.rafaqatrasool.jkssbnotifier";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "2.4.0";
}
