/*
 * Holds the singleton component and its child components. Builder.build() creates SingletonCImpl,
 * which builds every application-wide provider once in initialize(). Each child builder receives
 * the parent implementations it needs: ActivityRetainedCImpl hands itself to the activity
 * builders, ActivityCImpl creates view-model builders, and ServiceCImpl and ViewModelCImpl read
 * the singleton's package-private provider fields directly. So services and view models get the
 * same singleton instances, while unscoped bindings are built again for each consumer.
 */
package ro.priledex.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;

import kotlinx.serialization.json.Json;

import ro.priledex.app.data.AppModule_ApiFactory;
import ro.priledex.app.data.AppModule_DaoFactory;
import ro.priledex.app.data.AppModule_DatabaseFactory;
import ro.priledex.app.data.AppModule_JsonFactory;
import ro.priledex.app.data.LocalStore;
import ro.priledex.app.data.LocalStore_Factory;
import ro.priledex.app.data.NavApi;
import ro.priledex.app.data.NavDatabase;
import ro.priledex.app.data.OfflinePlaces;
import ro.priledex.app.data.OfflinePlaces_Factory;
import ro.priledex.app.data.OfflineRouter;
import ro.priledex.app.data.OfflineRouter_Factory;
import ro.priledex.app.data.RecordDao;
import ro.priledex.app.platform.ConnectionSource;
import ro.priledex.app.platform.ConnectionSource_Factory;
import ro.priledex.app.platform.LocationSource;
import ro.priledex.app.platform.LocationSource_Factory;
import ro.priledex.app.platform.NavCarService;
import ro.priledex.app.platform.NavCarService_MembersInjector;
import ro.priledex.app.platform.NavigationRuntime;
import ro.priledex.app.platform.NavigationRuntime_Factory;
import ro.priledex.app.platform.NavigationService;
import ro.priledex.app.platform.NavigationService_MembersInjector;
import ro.priledex.app.platform.OfflineMaps;
import ro.priledex.app.platform.OfflineMaps_Factory;
import ro.priledex.app.ui.NavViewModel;
import ro.priledex.app.ui.NavViewModel_Factory;
import ro.priledex.app.ui.NavViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ro.priledex.app.ui.NavViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ro.priledex.app.ui.NavViewModel_HiltModules_KeyModule_ProvideFactory;

/**
 * The singleton component: @Singleton bindings are wrapped in DoubleCheck, so each is built once
 * per application; unscoped ones (dao, ConnectionSource) are built on every request.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerPrileDexApplication_HiltComponents_SingletonC {
  private DaggerPrileDexApplication_HiltComponents_SingletonC() {
  }

  public static Builder builder() {
    return new Builder();
  }

  // applicationContextModule must be set before build(). checkNotNull rejects null at set time,
  // and checkBuilderRequirement fails at build time if the module was never set.
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public PrileDexApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // One builder per retained component request. build() refuses to run until a
  // SavedStateHandleHolder has been supplied.
  private static final class ActivityRetainedCBuilder implements PrileDexApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PrileDexApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Each ActivityCImpl it builds shares the same singleton and retained parents, so all activities
  // under one retained component see the same retained-scoped state.
  private static final class ActivityCBuilder implements PrileDexApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PrileDexApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Both savedStateHandle and viewModelLifecycle must be set before build(), or
  // checkBuilderRequirement throws.
  private static final class ViewModelCBuilder implements PrileDexApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public PrileDexApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl);
    }
  }

  // A new ViewModelCImpl is built for each view model Hilt creates, and each builds its own
  // NavViewModel factory on top of the shared singleton providers.
  private static final class ViewModelCImpl extends PrileDexApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    // NavViewModel is unscoped: the factory builds a new one each time the map asks for it.
    Provider<NavViewModel> navViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      // Every argument except the application and ConnectionSource is a DoubleCheck provider. So
      // two NavViewModels share one NavApi, LocalStore and NavigationRuntime, but each gets a
      // fresh ConnectionSource.
      this.navViewModelProvider = NavViewModel_Factory.create(ApplicationContextModule_ProvideApplicationFactory.create(singletonCImpl.applicationContextModule), singletonCImpl.apiProvider, singletonCImpl.localStoreProvider, singletonCImpl.offlineRouterProvider, singletonCImpl.offlinePlacesProvider, singletonCImpl.offlineMapsProvider, singletonCImpl.locationSourceProvider, singletonCImpl.connectionSourceProvider, singletonCImpl.navigationRuntimeProvider);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The map is keyed by class name and resolves Class keys only on lookup. The raw cast lets a
      // Provider<NavViewModel> stand in for a Provider<ViewModel>.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(Collections.<String, javax.inject.Provider<ViewModel>>singletonMap(NavViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, (Provider) navViewModelProvider));
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // The empty map means no view model here is created through assisted injection.
      return Collections.<Class<?>, Object>emptyMap();
    }
  }

  private static final class ActivityCImpl extends PrileDexApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Every call pairs the key set with a new ViewModelCBuilder, so each view model is created
      // in a fresh ViewModelC.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    // The key set names the view models Hilt may build; classes load only when looked up.
    Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(Collections.<String, Boolean>singletonMap(NavViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NavViewModel_HiltModules_KeyModule_ProvideFactory.provide()));
    }
  }

  // Holds one ActivityRetainedLifecycle for as long as this component is kept, shared by every
  // activity component built under it.
  private static final class ActivityRetainedCImpl extends PrileDexApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    // One lifecycle per retained component, so its onCleared reaches every listener once.
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl, SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // A new builder on each call, so every activity instance gets its own ActivityCImpl under
      // this same retained component.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }
  }

  private static final class ServiceCBuilder implements PrileDexApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PrileDexApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // The service scope adds no bindings of its own. Both inject methods fill fields from the
  // singleton's providers.
  private static final class ServiceCImpl extends PrileDexApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectNavCarService(NavCarService navCarService) {
      injectNavCarService2(navCarService);
    }

    @Override
    public void injectNavigationService(NavigationService navigationService) {
      injectNavigationService2(navigationService);
    }

    /**
     * NavCarService receives the very same NavigationRuntime, LocalStore, NavApi and
     * LocationSource instances as NavigationService, because those providers are
     * DoubleCheck-wrapped.
     */
    private NavCarService injectNavCarService2(NavCarService instance) {
      NavCarService_MembersInjector.injectRuntime(instance, singletonCImpl.navigationRuntimeProvider.get());
      NavCarService_MembersInjector.injectStore(instance, singletonCImpl.localStoreProvider.get());
      NavCarService_MembersInjector.injectApi(instance, singletonCImpl.apiProvider.get());
      NavCarService_MembersInjector.injectLocations(instance, singletonCImpl.locationSourceProvider.get());
      return instance;
    }

    /**
     * connectionSourceProvider is unscoped, so each injected NavigationService gets its own
     * ConnectionSource while its other fields are shared singletons.
     */
    private NavigationService injectNavigationService2(NavigationService instance) {
      NavigationService_MembersInjector.injectLocations(instance, singletonCImpl.locationSourceProvider.get());
      NavigationService_MembersInjector.injectStore(instance, singletonCImpl.localStoreProvider.get());
      NavigationService_MembersInjector.injectRuntime(instance, singletonCImpl.navigationRuntimeProvider.get());
      NavigationService_MembersInjector.injectApi(instance, singletonCImpl.apiProvider.get());
      NavigationService_MembersInjector.injectConnection(instance, singletonCImpl.connectionSourceProvider.get());
      return instance;
    }
  }

  // The provider fields are package-private so that the child components can read them directly.
  private static final class SingletonCImpl extends PrileDexApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    Provider<Context> provideContextProvider;

    Provider<Json> jsonProvider;

    Provider<NavDatabase> databaseProvider;

    /**
     * Unscoped: each get() calls the DAO factory again against the single shared NavDatabase.
     */
    Provider<RecordDao> daoProvider;

    Provider<LocalStore> localStoreProvider;

    Provider<OfflineRouter> offlineRouterProvider;

    Provider<OfflinePlaces> offlinePlacesProvider;

    Provider<NavApi> apiProvider;

    Provider<LocationSource> locationSourceProvider;

    Provider<NavigationRuntime> navigationRuntimeProvider;

    Provider<ConnectionSource> connectionSourceProvider;

    Provider<OfflineMaps> offlineMapsProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
    }

    /**
     * For example, LocalStore's factory is given daoProvider and jsonProvider. Creating it before
     * those two assignments would hand it null providers.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // A provider is built only after the providers it takes, in dependency order.
      this.provideContextProvider = ApplicationContextModule_ProvideContextFactory.create(applicationContextModuleParam);
      this.jsonProvider = DoubleCheck.provider(AppModule_JsonFactory.create());
      this.databaseProvider = DoubleCheck.provider(AppModule_DatabaseFactory.create(provideContextProvider));
      this.daoProvider = AppModule_DaoFactory.create(databaseProvider);
      this.localStoreProvider = DoubleCheck.provider(LocalStore_Factory.create(provideContextProvider, daoProvider, jsonProvider));
      this.offlineRouterProvider = DoubleCheck.provider(OfflineRouter_Factory.create(provideContextProvider));
      this.offlinePlacesProvider = DoubleCheck.provider(OfflinePlaces_Factory.create(provideContextProvider, jsonProvider));
      // NavApi depends on five other providers, so it must stay after all of them.
      this.apiProvider = DoubleCheck.provider(AppModule_ApiFactory.create(jsonProvider, offlineRouterProvider, localStoreProvider, offlinePlacesProvider, provideContextProvider));
      this.locationSourceProvider = DoubleCheck.provider(LocationSource_Factory.create(provideContextProvider));
      this.navigationRuntimeProvider = DoubleCheck.provider(NavigationRuntime_Factory.create());
      this.connectionSourceProvider = ConnectionSource_Factory.create(provideContextProvider);
      this.offlineMapsProvider = DoubleCheck.provider(OfflineMaps_Factory.create(provideContextProvider));
    }

    @Override
    public void injectPrileDexApplication(PrileDexApplication prileDexApplication) {
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // The retained builder gets this singleton instance so that every child component reads the
      // same providers.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }
  }
}
