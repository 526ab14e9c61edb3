/*
 * Holds NavViewModel's class name as the Boolean map key string, plus a static NavViewModel-typed
 * field.
 */
package ro.priledex.app.ui;

public final class NavViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ro.priledex.app.ui.NavViewModel";

  static NavViewModel keepFieldType;
}
