/*
 * Dagger factory that builds a new LocationSource from a Context. get asks the provider for a
 * Context and passes it to newInstance, and create only wraps the provider, so each get returns a
 * fresh object.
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
public final class LocationSource_Factory implements Factory<LocationSource> {
  // Read on every get call, not once at construction.
  private final Provider<Context> contextProvider;

  private LocationSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationSource get() {
    return newInstance(contextProvider.get());
  }

  public static LocationSource_Factory create(Provider<Context> contextProvider) {
    return new LocationSource_Factory(contextProvider);
  }

  public static LocationSource newInstance(Context context) {
    return new LocationSource(context);
  }
}
