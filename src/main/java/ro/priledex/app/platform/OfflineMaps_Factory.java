/*
 * Dagger factory that builds a new OfflineMaps from a Context. get asks the provider for a Context
 * and passes it to newInstance, and create only wraps the provider, so each get returns a fresh
 * object.
 */
package ro.priledex.app.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class OfflineMaps_Factory implements Factory<OfflineMaps> {
  // Read on every get call, not once at construction.
  private final Provider<Context> contextProvider;

  private OfflineMaps_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineMaps get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineMaps_Factory create(Provider<Context> contextProvider) {
    return new OfflineMaps_Factory(contextProvider);
  }

  public static OfflineMaps newInstance(Context context) {
    return new OfflineMaps(context);
  }
}
