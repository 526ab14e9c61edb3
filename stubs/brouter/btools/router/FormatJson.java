// Stand-in for BRouter's GeoJSON formatter (BRouter is not served by a registry): one LineString feature with
// [lon, lat] coordinates and an empty voicehints list (a straight track has no turns).
package btools.router;

import java.util.Locale;

public class FormatJson {
  /**
   * Ignores the context, so voice hints stay empty even when BRouter's turnInstructionMode would
   * add them.
   */
  public FormatJson(RoutingContext context) {
  }

  public String format(OsmTrack track) {
    StringBuilder coordinates = new StringBuilder();
    for (double[] p : track.points) {
      if (coordinates.length() > 0) coordinates.append(',');
      coordinates.append(String.format(Locale.ROOT, "[%.7f,%.7f]", p[0], p[1]));
    }
    return String.format(Locale.ROOT, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":"
        + "{\"track-length\":\"%d\",\"total-time\":\"%d\",\"voicehints\":[]},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[%s]}}]}",
        Math.round(track.distance), Math.round(track.totalSeconds), coordinates);
  }
}
