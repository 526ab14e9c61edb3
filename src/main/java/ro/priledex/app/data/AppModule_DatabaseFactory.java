/*
 * Dagger factory that supplies the NavDatabase built by AppModule.INSTANCE.database. create()
 * wraps a context provider, and get() reads the context from it on every call. database(Context)
 * builds one without a factory instance.
 */
package ro.priledex.app.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Builds NavDatabase through AppModule.INSTANCE.database from the application context provider.
 * Each get() builds a new database; the component scopes it to one instance.
 */
public final class AppModule_DatabaseFactory implements Factory<NavDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NavDatabase get() {
    return database(contextProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_DatabaseFactory(contextProvider);
  }

  public static NavDatabase database(Context context) {
    // checkNotNullFromProvides throws instead of returning null, so a null from the module fails
    // at injection time.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(context));
  }
}
