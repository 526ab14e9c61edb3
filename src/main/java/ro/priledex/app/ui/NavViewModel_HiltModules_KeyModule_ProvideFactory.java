/*
 * Supplies KeyModule's constant true as a boxed Boolean through one shared, stateless factory.
 * create returns the single instance from InstanceHolder, which the JVM initializes on first
 * access.
 */
package ro.priledex.app.ui;

import dagger.internal.Factory;

public final class NavViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NavViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NavViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NavViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NavViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
