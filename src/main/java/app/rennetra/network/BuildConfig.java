package app.rennetra.network;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.rennetra.network";
  public static final String BUILD_TYPE = "release";
  public static final String UPDATE_MANIFEST_URL = "https://storage.googleapis.com/example-media/releases/network/latest.json";
  public static final String VERSION_NAME = "0.6.1";
  public static final String CONTENT_URL = "https://content.api.example";
  public static final String DEVICES_URL = "https://devices.api.example";
  public static final String STUDIO_HOST = "studio.example";
  public static final int VERSION_CODE = 7;
}
