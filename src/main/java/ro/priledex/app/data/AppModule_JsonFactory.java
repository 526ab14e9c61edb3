/*
 * Dagger factory for the shared kotlinx.serialization Json configuration, read from
 * AppModule.INSTANCE.json on each get() or json() call.
 */
package ro.priledex.app.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

/**
 * Supplies the Json configuration from AppModule.INSTANCE.json. It takes no inputs, so one factory
 * instance serves every caller.
 */
public final class AppModule_JsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return json();
  }

  public static AppModule_JsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json json() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.json());
  }

  /**
   * The single factory is created when create() first touches this class, and class initialisation
   * keeps it to one instance.
   */
  private static final class InstanceHolder {
    private static final AppModule_JsonFactory INSTANCE = new AppModule_JsonFactory();
  }
}
