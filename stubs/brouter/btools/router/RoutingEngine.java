// Stand-in for BRouter's routing engine (BRouter is not served by a registry): a track along the straight line
// between two waypoints, timed at the profile's "assign speed = <km/h>", over present segment files only.
package btools.router;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoutingEngine {
  public String errorMessage;
  public OsmTrack foundTrack;
  private final File segmentDir;
  private final List<OsmNodeNamed> waypoints;
  private final RoutingContext context;

  /**
   * The output and log bases are ignored, whereas BRouter writes its files there.
   */
  public RoutingEngine(String outfileBase, String logfileBase, File segmentDir, List<OsmNodeNamed> waypoints, RoutingContext context) {
    this.segmentDir = segmentDir;
    this.waypoints = waypoints;
    this.context = context;
  }

  /**
   * maxRunningTime is ignored, whereas BRouter stops routing once it runs out.
   */
  public void doRun(long maxRunningTime) {
    try {
      Matcher speed = Pattern.compile("assign\\s+speed\\s*=\\s*([0-9.]+)").matcher(Files.readString(new File(context.localFunction).toPath()));
      if (!speed.find()) throw new IllegalArgumentException("profile has no speed: " + context.localFunction);
      // Via points between the first and last waypoint are skipped, unlike BRouter, which routes
      // through each.
      OsmNodeNamed from = waypoints.get(0), to = waypoints.get(waypoints.size() - 1);
      for (OsmNodeNamed node : List.of(from, to)) {
        String tile = tile(node);
        if (!new File(segmentDir, tile).exists()) throw new IllegalStateException("datafile " + tile + " not found");
      }
      double distance = metres(from, to);
      int steps = Math.max(1, (int) Math.ceil(distance / 50));
      List<double[]> points = new ArrayList<>();
      for (int i = 0; i <= steps; i++) {
        double t = (double) i / steps;
        points.add(new double[] {from.lon + (to.lon - from.lon) * t, from.lat + (to.lat - from.lat) * t});
      }
      foundTrack = new OsmTrack(points, distance, distance / (Double.parseDouble(speed.group(1)) / 3.6));
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }
  }

  private static String tile(OsmNodeNamed node) {
    int lon = (int) Math.floor(node.lon / 5) * 5, lat = (int) Math.floor(node.lat / 5) * 5;
    return (lon < 0 ? "W" + -lon : "E" + lon) + "_" + (lat < 0 ? "S" + -lat : "N" + lat) + ".rd5";
  }

  private static double metres(OsmNodeNamed a, OsmNodeNamed b) {
    double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6_371_000 * Math.asin(Math.sqrt(Math.min(1, h)));
  }
}
