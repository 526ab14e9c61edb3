/*
 * Builds an OfflinePlaces for Dagger from a Context and a Json, taken from their providers on each
 * get() and passed to the OfflinePlaces constructor through newInstance. No instance is kept, so
 * every get() returns a new object. The factory is obtained only through create.
 */
package ro.priledex.app.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class OfflinePlaces_Factory implements Factory<OfflinePlaces> {
  private final Provider<Context> contextProvider;

  private final Provider<Json> jsonProvider;

  private OfflinePlaces_Factory(Provider<Context> contextProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public OfflinePlaces get() {
    return newInstance(contextProvider.get(), jsonProvider.get());
  }

  public static OfflinePlaces_Factory create(Provider<Context> contextProvider,
      Provider<Json> jsonProvider) {
    return new OfflinePlaces_Factory(contextProvider, jsonProvider);
  }

  public static OfflinePlaces newInstance(Context context, Json json) {
    return new OfflinePlaces(context, json);
  }
}
