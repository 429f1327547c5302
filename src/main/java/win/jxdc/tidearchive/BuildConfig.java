package win.jxdc.tidearchive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "win.jxdc.tidearchive";
  public static final String BUILD_TYPE = "release";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.0.0";
}
