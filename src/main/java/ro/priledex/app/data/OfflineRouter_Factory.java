/*
 * Builds an OfflineRouter for Dagger from a Context pulled from its provider, constructing a new
 * OfflineRouter on every get() through newInstance. The private constructor leaves create as the
 * only way to obtain the factory.
 */
package ro.priledex.app.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineRouter_Factory implements Factory<OfflineRouter> {
  private final Provider<Context> contextProvider;

  private OfflineRouter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineRouter get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineRouter_Factory create(Provider<Context> contextProvider) {
    return new OfflineRouter_Factory(contextProvider);
  }

  public static OfflineRouter newInstance(Context context) {
    return new OfflineRouter(context);
  }
}
