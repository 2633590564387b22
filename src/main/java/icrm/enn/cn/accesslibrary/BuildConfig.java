package icrm.enn.cn.accesslibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "icrm.enn.cn.accesslibrary";
  public static final String BUILD_TYPE = "release";
  public static final String HOME_HOST = "http://messages.example/";
  public static final String BASE_URL = "https://portal.example:1443";
}
