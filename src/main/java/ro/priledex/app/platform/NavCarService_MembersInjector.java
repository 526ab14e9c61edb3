/*
 * Fills the runtime, store, api and locations fields of an already constructed NavCarService from
 * four Dagger providers. injectMembers takes one value from each provider and assigns it through
 * the matching static inject method, in the order runtime, store, api, locations. Each static
 * method can also be called on its own to set one field. Because assignment happens after
 * construction, the service's fields stay unset until injection runs.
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
public final class NavCarService_MembersInjector implements MembersInjector<NavCarService> {
  // Each provider is read on every injectMembers call, so whether instances are shared depends on
  // how that provider is scoped.
  private final Provider<NavigationRuntime> runtimeProvider;

  private final Provider<LocalStore> storeProvider;

  private final Provider<NavApi> apiProvider;

  private final Provider<LocationSource> locationsProvider;

  private NavCarService_MembersInjector(Provider<NavigationRuntime> runtimeProvider,
      Provider<LocalStore> storeProvider, Provider<NavApi> apiProvider,
      Provider<LocationSource> locationsProvider) {
    this.runtimeProvider = runtimeProvider;
    this.storeProvider = storeProvider;
    this.apiProvider = apiProvider;
    this.locationsProvider = locationsProvider;
  }

  @Override
  public void injectMembers(NavCarService instance) {
    injectRuntime(instance, runtimeProvider.get());
    injectStore(instance, storeProvider.get());
    injectApi(instance, apiProvider.get());
    injectLocations(instance, locationsProvider.get());
  }

  public static MembersInjector<NavCarService> create(
      Provider<NavigationRuntime> runtimeProvider, Provider<LocalStore> storeProvider,
      Provider<NavApi> apiProvider, Provider<LocationSource> locationsProvider) {
    return new NavCarService_MembersInjector(runtimeProvider, storeProvider, apiProvider, locationsProvider);
  }

  // Assigns the field directly, so the field must be visible from this package.
  public static void injectRuntime(NavCarService instance, NavigationRuntime runtime) {
    instance.runtime = runtime;
  }

  public static void injectStore(NavCarService instance, LocalStore store) {
    instance.store = store;
  }

  public static void injectApi(NavCarService instance, NavApi api) {
    instance.api = api;
  }

  public static void injectLocations(NavCarService instance, LocationSource locations) {
    instance.locations = locations;
  }
}
