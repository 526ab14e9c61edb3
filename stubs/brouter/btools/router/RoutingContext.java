// Stand-in for BRouter's routing context (BRouter is not served by a registry): holds the settings OfflineRouter sets.
package btools.router;

import java.util.Map;

public class RoutingContext {
  public String localFunction;
  public int memoryclass;
  public int turnInstructionMode;
  public Map<String, String> keyValues;
}
