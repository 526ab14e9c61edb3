/*
 * Builds NavViewModel instances from nine dependency providers. create wraps the providers in a
 * factory, and each get call pulls one value from every provider and passes them to newInstance in
 * constructor order. newInstance then calls the NavViewModel constructor directly. The factory
 * stores providers rather than resolved values, so each dependency is fetched anew on every get,
 * and whether instances are shared depends only on each provider.
 */
package ro.priledex.app.ui;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ro.priledex.app.data.LocalStore;
import ro.priledex.app.data.NavApi;
import ro.priledex.app.data.OfflinePlaces;
import ro.priledex.app.data.OfflineRouter;
import ro.priledex.app.platform.ConnectionSource;
import ro.priledex.app.platform.LocationSource;
import ro.priledex.app.platform.NavigationRuntime;
import ro.priledex.app.platform.OfflineMaps;

public final class NavViewModel_Factory implements Factory<NavViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<NavApi> apiProvider;

  private final Provider<LocalStore> storeProvider;

  private final Provider<OfflineRouter> offlineRouterProvider;

  private final Provider<OfflinePlaces> offlinePlacesProvider;

  private final Provider<OfflineMaps> offlineMapsProvider;

  private final Provider<LocationSource> locationsProvider;

  private final Provider<ConnectionSource> connectionProvider;

  private final Provider<NavigationRuntime> runtimeProvider;

  /**
   * Private, so outside code obtains a factory only through create; each field keeps its provider
   * unchanged for the factory's lifetime.
   */
  private NavViewModel_Factory(Provider<Application> applicationProvider,
      Provider<NavApi> apiProvider, Provider<LocalStore> storeProvider,
      Provider<OfflineRouter> offlineRouterProvider, Provider<OfflinePlaces> offlinePlacesProvider,
      Provider<OfflineMaps> offlineMapsProvider, Provider<LocationSource> locationsProvider,
      Provider<ConnectionSource> connectionProvider, Provider<NavigationRuntime> runtimeProvider) {
    this.applicationProvider = applicationProvider;
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.offlineRouterProvider = offlineRouterProvider;
    this.offlinePlacesProvider = offlinePlacesProvider;
    this.offlineMapsProvider = offlineMapsProvider;
    this.locationsProvider = locationsProvider;
    this.connectionProvider = connectionProvider;
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public NavViewModel get() {
    // Calls every provider exactly once per get, left to right in parameter order; if any provider
    // throws, no NavViewModel is built.
    return newInstance(applicationProvider.get(), apiProvider.get(), storeProvider.get(), offlineRouterProvider.get(), offlinePlacesProvider.get(), offlineMapsProvider.get(), locationsProvider.get(), connectionProvider.get(), runtimeProvider.get());
  }

  /**
   * Stores the nine providers as given, without null checks and without calling any of them, so
   * nothing is resolved until get runs.
   */
  public static NavViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<NavApi> apiProvider, Provider<LocalStore> storeProvider,
      Provider<OfflineRouter> offlineRouterProvider, Provider<OfflinePlaces> offlinePlacesProvider,
      Provider<OfflineMaps> offlineMapsProvider, Provider<LocationSource> locationsProvider,
      Provider<ConnectionSource> connectionProvider, Provider<NavigationRuntime> runtimeProvider) {
    return new NavViewModel_Factory(applicationProvider, apiProvider, storeProvider, offlineRouterProvider, offlinePlacesProvider, offlineMapsProvider, locationsProvider, connectionProvider, runtimeProvider);
  }

  /**
   * Skips the providers entirely, so callers holding already-resolved dependencies can build a
   * NavViewModel with the same argument order get uses.
   */
  public static NavViewModel newInstance(Application application, NavApi api, LocalStore store,
      OfflineRouter offlineRouter, OfflinePlaces offlinePlaces, OfflineMaps offlineMaps,
      LocationSource locations, ConnectionSource connection, NavigationRuntime runtime) {
    return new NavViewModel(application, api, store, offlineRouter, offlinePlaces, offlineMaps, locations, connection, runtime);
  }
}
