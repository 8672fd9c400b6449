package at.brirono.android.r2mail2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.brirono.android.r2mail2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "r2mail2";
  public static final int VERSION_CODE = 305;
  public static final String VERSION_NAME = "2.54.305";
}
