package ro.priledex.app;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

import ro.priledex.app.data.AppModule;
import ro.priledex.app.platform.NavCarService_GeneratedInjector;
import ro.priledex.app.platform.NavigationService_GeneratedInjector;

/**
 * The components Hilt declares for PrileDexApplication: the singleton component and the service
 * component below it. Activity, view-model and other components join here as their entry points
 * arrive; DaggerPrileDexApplication_HiltComponents_SingletonC implements them.
 */
public final class PrileDexApplication_HiltComponents {
  private PrileDexApplication_HiltComponents() {
  }

  @Module(subcomponents = ServiceC.class)
  @DisableInstallInCheck
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Component(modules = {AppModule.class, ApplicationContextModule.class, ServiceCBuilderModule.class})
  @Singleton
  public abstract static class SingletonC implements PrileDexApplication_GeneratedInjector,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements NavCarService_GeneratedInjector,
      NavigationService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }
}
