/*
 * Supplies a RecordDao to Dagger by taking a NavDatabase from its provider and asking
 * AppModule.INSTANCE.dao for the DAO. A null result fails in
 * Preconditions.checkNotNullFromProvides instead of being returned.
 */
package ro.priledex.app.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_DaoFactory implements Factory<RecordDao> {
  private final Provider<NavDatabase> dbProvider;

  private AppModule_DaoFactory(Provider<NavDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RecordDao get() {
    return dao(dbProvider.get());
  }

  public static AppModule_DaoFactory create(Provider<NavDatabase> dbProvider) {
    return new AppModule_DaoFactory(dbProvider);
  }

  public static RecordDao dao(NavDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.dao(db));
  }
}
