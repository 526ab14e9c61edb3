/*
 * Supplies a NavApi to Dagger. Each get() call pulls a Json, OfflineRouter, LocalStore,
 * OfflinePlaces and Context from their providers and passes them, in that order, to
 * AppModule.INSTANCE.api. The static api method does the same work for callers that already hold
 * the five dependencies. A null result is rejected by Preconditions.checkNotNullFromProvides
 * instead of being returned. The constructor is private, so the factory is obtained only through
 * create.
 */
package ro.priledex.app.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class AppModule_ApiFactory implements Factory<NavApi> {
  private final Provider<Json> jsonProvider;

  private final Provider<OfflineRouter> offlineProvider;

  private final Provider<LocalStore> storeProvider;

  private final Provider<OfflinePlaces> placesProvider;

  private final Provider<Context> contextProvider;

  private AppModule_ApiFactory(Provider<Json> jsonProvider,
      Provider<OfflineRouter> offlineProvider, Provider<LocalStore> storeProvider,
      Provider<OfflinePlaces> placesProvider, Provider<Context> contextProvider) {
    this.jsonProvider = jsonProvider;
    this.offlineProvider = offlineProvider;
    this.storeProvider = storeProvider;
    this.placesProvider = placesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public NavApi get() {
    // Each call resolves all five providers again, because this factory caches nothing itself.
    return api(jsonProvider.get(), offlineProvider.get(), storeProvider.get(), placesProvider.get(), contextProvider.get());
  }

  public static AppModule_ApiFactory create(Provider<Json> jsonProvider,
      Provider<OfflineRouter> offlineProvider, Provider<LocalStore> storeProvider,
      Provider<OfflinePlaces> placesProvider, Provider<Context> contextProvider) {
    return new AppModule_ApiFactory(jsonProvider, offlineProvider, storeProvider, placesProvider, contextProvider);
  }

  public static NavApi api(Json json, OfflineRouter offline, LocalStore store,
      OfflinePlaces places, Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.api(json, offline, store, places, context));
  }
}
