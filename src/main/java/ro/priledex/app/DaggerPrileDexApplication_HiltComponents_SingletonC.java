package ro.priledex.app;

import android.app.Service;
import android.content.Context;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import ro.priledex.app.data.AppModule_ApiFactory;
import ro.priledex.app.data.AppModule_DaoFactory;
import ro.priledex.app.data.AppModule_DatabaseFactory;
import ro.priledex.app.data.AppModule_JsonFactory;
import ro.priledex.app.data.LocalStore;
import ro.priledex.app.data.LocalStore_Factory;
import ro.priledex.app.data.NavApi;
import ro.priledex.app.data.NavDatabase;
import ro.priledex.app.data.OfflinePlaces;
import ro.priledex.app.data.OfflinePlaces_Factory;
import ro.priledex.app.data.OfflineRouter;
import ro.priledex.app.data.OfflineRouter_Factory;
import ro.priledex.app.data.RecordDao;
import ro.priledex.app.platform.ConnectionSource;
import ro.priledex.app.platform.ConnectionSource_Factory;
import ro.priledex.app.platform.LocationSource;
import ro.priledex.app.platform.LocationSource_Factory;
import ro.priledex.app.platform.NavCarService;
import ro.priledex.app.platform.NavCarService_MembersInjector;
import ro.priledex.app.platform.NavigationRuntime;
import ro.priledex.app.platform.NavigationRuntime_Factory;
import ro.priledex.app.platform.NavigationService;
import ro.priledex.app.platform.NavigationService_MembersInjector;
import ro.priledex.app.platform.OfflineMaps;
import ro.priledex.app.platform.OfflineMaps_Factory;

/**
 * The singleton component: @Singleton bindings are wrapped in DoubleCheck, so each is built once
 * per application; unscoped ones (dao, ConnectionSource) are built on every request.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerPrileDexApplication_HiltComponents_SingletonC {
  private DaggerPrileDexApplication_HiltComponents_SingletonC() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public PrileDexApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  private static final class ServiceCBuilder implements PrileDexApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PrileDexApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  private static final class ServiceCImpl extends PrileDexApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectNavCarService(NavCarService navCarService) {
      injectNavCarService2(navCarService);
    }

    @Override
    public void injectNavigationService(NavigationService navigationService) {
      injectNavigationService2(navigationService);
    }

    private NavCarService injectNavCarService2(NavCarService instance) {
      NavCarService_MembersInjector.injectRuntime(instance, singletonCImpl.navigationRuntimeProvider.get());
      NavCarService_MembersInjector.injectStore(instance, singletonCImpl.localStoreProvider.get());
      NavCarService_MembersInjector.injectApi(instance, singletonCImpl.apiProvider.get());
      NavCarService_MembersInjector.injectLocations(instance, singletonCImpl.locationSourceProvider.get());
      return instance;
    }

    private NavigationService injectNavigationService2(NavigationService instance) {
      NavigationService_MembersInjector.injectLocations(instance, singletonCImpl.locationSourceProvider.get());
      NavigationService_MembersInjector.injectStore(instance, singletonCImpl.localStoreProvider.get());
      NavigationService_MembersInjector.injectRuntime(instance, singletonCImpl.navigationRuntimeProvider.get());
      NavigationService_MembersInjector.injectApi(instance, singletonCImpl.apiProvider.get());
      NavigationService_MembersInjector.injectConnection(instance, singletonCImpl.connectionSourceProvider.get());
      return instance;
    }
  }

  private static final class SingletonCImpl extends PrileDexApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    Provider<Context> provideContextProvider;

    Provider<Json> jsonProvider;

    Provider<NavDatabase> databaseProvider;

    Provider<RecordDao> daoProvider;

    Provider<LocalStore> localStoreProvider;

    Provider<OfflineRouter> offlineRouterProvider;

    Provider<OfflinePlaces> offlinePlacesProvider;

    Provider<NavApi> apiProvider;

    Provider<LocationSource> locationSourceProvider;

    Provider<NavigationRuntime> navigationRuntimeProvider;

    Provider<ConnectionSource> connectionSourceProvider;

    Provider<OfflineMaps> offlineMapsProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
    }

    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // A provider is built only after the providers it takes, in dependency order.
      this.provideContextProvider = ApplicationContextModule_ProvideContextFactory.create(applicationContextModuleParam);
      this.jsonProvider = DoubleCheck.provider(AppModule_JsonFactory.create());
      this.databaseProvider = DoubleCheck.provider(AppModule_DatabaseFactory.create(provideContextProvider));
      this.daoProvider = AppModule_DaoFactory.create(databaseProvider);
      this.localStoreProvider = DoubleCheck.provider(LocalStore_Factory.create(provideContextProvider, daoProvider, jsonProvider));
      this.offlineRouterProvider = DoubleCheck.provider(OfflineRouter_Factory.create(provideContextProvider));
      this.offlinePlacesProvider = DoubleCheck.provider(OfflinePlaces_Factory.create(provideContextProvider, jsonProvider));
      this.apiProvider = DoubleCheck.provider(AppModule_ApiFactory.create(jsonProvider, offlineRouterProvider, localStoreProvider, offlinePlacesProvider, provideContextProvider));
      this.locationSourceProvider = DoubleCheck.provider(LocationSource_Factory.create(provideContextProvider));
      this.navigationRuntimeProvider = DoubleCheck.provider(NavigationRuntime_Factory.create());
      this.connectionSourceProvider = ConnectionSource_Factory.create(provideContextProvider);
      this.offlineMapsProvider = DoubleCheck.provider(OfflineMaps_Factory.create(provideContextProvider));
    }

    @Override
    public void injectPrileDexApplication(PrileDexApplication prileDexApplication) {
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }
  }
}
