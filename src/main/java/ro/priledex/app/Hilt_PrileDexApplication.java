/*
 * Serves as the base class of PrileDexApplication and owns the application's singleton component.
 * The component is built lazily by the supplier from this application's context, and the
 * application is injected through it once, before onCreate continues.
 */
package ro.priledex.app;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of PrileDexApplication: owns the singleton component, built on first use from this
 * application's context.
 */
public abstract class Hilt_PrileDexApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier runs only when generatedComponent() is first called, so building the singleton
   * providers waits until injection or other first use.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerPrileDexApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PrileDexApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection happens before super.onCreate(), so the subclass's onCreate sees its fields set.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag makes injection run at most once, even if onCreate is reached again.
    if (!injected) {
      injected = true;
      // Safe only because PrileDexApplication is the one subclass.
      ((PrileDexApplication_GeneratedInjector) generatedComponent()).injectPrileDexApplication(UnsafeCasts.<PrileDexApplication>unsafeCast(this));
    }
  }
}
