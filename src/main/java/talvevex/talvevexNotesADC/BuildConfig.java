package talvevex.talvevexNotesADC;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "talvevex.talvevexNotesADC";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "3.3.12";
  public static final String SERVER_URL = "https://api.notes-service.example";
  public static final String WEB_URL = "https://notes-service.example";
}
