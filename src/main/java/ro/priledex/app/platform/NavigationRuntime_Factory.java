/*
 * Dagger factory for NavigationRuntime, which takes no dependencies. get builds a new instance on
 * every call, while create always returns the one shared factory object.
 */
package ro.priledex.app.platform;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavigationRuntime_Factory implements Factory<NavigationRuntime> {
  @Override
  public NavigationRuntime get() {
    return newInstance();
  }

  public static NavigationRuntime_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NavigationRuntime newInstance() {
    return new NavigationRuntime();
  }

  // Lazy holder: the shared factory is built when create first touches this class.
  private static final class InstanceHolder {
    private static final NavigationRuntime_Factory INSTANCE = new NavigationRuntime_Factory();
  }
}
