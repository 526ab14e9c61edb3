/*
 * Fills the locations, store, runtime, api and connection fields of an already constructed
 * NavigationService from five Dagger providers. injectMembers takes one value from each provider
 * and assigns it through the matching static inject method in that order. Each static method can
 * also set one field on its own. The fields are assigned after the service is constructed, so code
 * that runs before injection sees them unset.
 */
package ro.priledex.app.platform;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ro.priledex.app.data.LocalStore;
import ro.priledex.app.data.NavApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavigationService_MembersInjector implements MembersInjector<NavigationService> {
  // There is one provider per injected field. Each is read on every injectMembers call, so sharing
  // depends on the provider's scope.
  private final Provider<LocationSource> locationsProvider;

  private final Provider<LocalStore> storeProvider;

  private final Provider<NavigationRuntime> runtimeProvider;

  private final Provider<NavApi> apiProvider;

  // ConnectionSource is injected here but not into NavCarService.
  private final Provider<ConnectionSource> connectionProvider;

  private NavigationService_MembersInjector(Provider<LocationSource> locationsProvider,
      Provider<LocalStore> storeProvider, Provider<NavigationRuntime> runtimeProvider,
      Provider<NavApi> apiProvider, Provider<ConnectionSource> connectionProvider) {
    this.locationsProvider = locationsProvider;
    this.storeProvider = storeProvider;
    this.runtimeProvider = runtimeProvider;
    this.apiProvider = apiProvider;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public void injectMembers(NavigationService instance) {
    injectLocations(instance, locationsProvider.get());
    injectStore(instance, storeProvider.get());
    injectRuntime(instance, runtimeProvider.get());
    injectApi(instance, apiProvider.get());
    injectConnection(instance, connectionProvider.get());
  }

  public static MembersInjector<NavigationService> create(
      Provider<LocationSource> locationsProvider, Provider<LocalStore> storeProvider,
      Provider<NavigationRuntime> runtimeProvider, Provider<NavApi> apiProvider,
      Provider<ConnectionSource> connectionProvider) {
    return new NavigationService_MembersInjector(locationsProvider, storeProvider, runtimeProvider, apiProvider, connectionProvider);
  }

  // Plain field assignment, so the field must be reachable from this package.
  public static void injectLocations(NavigationService instance, LocationSource locations) {
    instance.locations = locations;
  }

  public static void injectStore(NavigationService instance, LocalStore store) {
    instance.store = store;
  }

  public static void injectRuntime(NavigationService instance, NavigationRuntime runtime) {
    instance.runtime = runtime;
  }

  public static void injectApi(NavigationService instance, NavApi api) {
    instance.api = api;
  }

  public static void injectConnection(NavigationService instance, ConnectionSource connection) {
    instance.connection = connection;
  }
}
