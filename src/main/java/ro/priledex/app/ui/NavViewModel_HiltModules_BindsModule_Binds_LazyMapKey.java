/*
 * Holds NavViewModel's class name as the ViewModel map key string, plus a static
 * NavViewModel-typed field.
 */
package ro.priledex.app.ui;

public final class NavViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ro.priledex.app.ui.NavViewModel";

  static NavViewModel keepFieldType;
}
