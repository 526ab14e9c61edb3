/*
 * Base of the navigation service that supplies its dependencies before the service starts.
 * onCreate calls inject(), which asks the service component for the NavigationService injector and
 * fills the subclass's fields, and only then hands on to Service.onCreate(). The component comes
 * from a ServiceComponentManager made lazily, once per service instance.
 */
package ro.priledex.app.platform;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of NavigationService: builds its service component from the application's singleton
 * component and injects the fields in onCreate, before super.onCreate().
 */
public abstract class Hilt_NavigationService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_NavigationService() {
    super();
  }

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // null check inside it stops two threads from each building a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag makes repeat calls do nothing, so the fields are injected once per instance.
    if (!injected) {
      injected = true;
      // Safe only because NavigationService is the one subclass.
      ((NavigationService_GeneratedInjector) this.generatedComponent()).injectNavigationService(UnsafeCasts.<NavigationService>unsafeCast(this));
    }
  }
}
