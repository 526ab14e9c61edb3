/*
 * Registers NavViewModel in two class-keyed multibinding maps under the same lazy key: BindsModule
 * maps it into the ViewModel map, and KeyModule maps the constant true into a Boolean map.
 */
package ro.priledex.app.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NavViewModel_HiltModules {
  private NavViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the NavViewModel instance as a ViewModel map entry.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NavViewModel.class)
    public abstract ViewModel binds(NavViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Contributes the constant true under the same NavViewModel key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NavViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
