// Stand-in for BRouter's parameter parser (BRouter is not served by a registry): reads "lon,lat|lon,lat".
package btools.router;

import java.util.ArrayList;
import java.util.List;

public class RoutingParamCollector {
  public List<OsmNodeNamed> getWayPointList(String lonLats) {
    List<OsmNodeNamed> points = new ArrayList<>();
    for (String pair : lonLats.split("\\|")) {
      String[] parts = pair.split(",");
      points.add(new OsmNodeNamed(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
    }
    return points;
  }
}
