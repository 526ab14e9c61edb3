// Stand-in for BRouter's found track (BRouter is not served by a registry): points as [lon, lat], metres, seconds.
package btools.router;

import java.util.List;

public class OsmTrack {
  public final List<double[]> points;
  public final double distance;
  public final double totalSeconds;

  public OsmTrack(List<double[]> points, double distance, double totalSeconds) {
    this.points = points;
    this.distance = distance;
    this.totalSeconds = totalSeconds;
  }
}
