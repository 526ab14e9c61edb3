/*
 * Dagger factory that builds a new ConnectionSource from a Context. get asks the provider for a
 * Context and hands it to newInstance, and create only wraps the provider, so each get call
 * returns a fresh object.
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
public final class ConnectionSource_Factory implements Factory<ConnectionSource> {
  // Read on every get call, not once at construction.
  private final Provider<Context> contextProvider;

  private ConnectionSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectionSource get() {
    return newInstance(contextProvider.get());
  }

  public static ConnectionSource_Factory create(Provider<Context> contextProvider) {
    return new ConnectionSource_Factory(contextProvider);
  }

  public static ConnectionSource newInstance(Context context) {
    return new ConnectionSource(context);
  }
}
