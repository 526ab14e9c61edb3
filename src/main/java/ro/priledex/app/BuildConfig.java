package ro.priledex.app;

// Build constants for this package. The backend's addresses are settings (system properties
// priledex.api and priledex.roads) that default to the backend replacement on this machine.
public final class BuildConfig {
  private BuildConfig() {
  }

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String API_BASE_URL = System.getProperty("priledex.api", "http://127.0.0.1:8787/api/");

  public static final String ROUTE_ROAD_BASE_URL = System.getProperty("priledex.roads", "http://127.0.0.1:8787/roads/");
}
