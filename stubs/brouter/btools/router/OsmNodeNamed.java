// Stand-in for BRouter's named waypoint (BRouter is not served by a registry).
package btools.router;

public class OsmNodeNamed {
  public final double lon;
  public final double lat;

  public OsmNodeNamed(double lon, double lat) {
    this.lon = lon;
    this.lat = lat;
  }
}
