/*
 * Creates a LocalStore for Dagger. Every get() call resolves a Context, a RecordDao and a Json
 * from their providers and passes them to the LocalStore constructor through newInstance. The
 * factory keeps no instance, so each get() builds a new LocalStore. The constructor is private, so
 * the factory is obtained only through create.
 */
package ro.priledex.app.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class LocalStore_Factory implements Factory<LocalStore> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordDao> daoProvider;

  private final Provider<Json> jsonProvider;

  private LocalStore_Factory(Provider<Context> contextProvider, Provider<RecordDao> daoProvider,
      Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public LocalStore get() {
    return newInstance(contextProvider.get(), daoProvider.get(), jsonProvider.get());
  }

  public static LocalStore_Factory create(Provider<Context> contextProvider,
      Provider<RecordDao> daoProvider, Provider<Json> jsonProvider) {
    return new LocalStore_Factory(contextProvider, daoProvider, jsonProvider);
  }

  public static LocalStore newInstance(Context context, RecordDao dao, Json json) {
    return new LocalStore(context, dao, json);
  }
}
