/*
 * Component hook through which Hilt fills the injected fields of the application.
 */
package ro.priledex.app;

/**
 * Component hook that fills the injected fields of the application. PrileDexApplication has none,
 * but Hilt_PrileDexApplication still calls it once before onCreate.
 */
public interface PrileDexApplication_GeneratedInjector {
  void injectPrileDexApplication(PrileDexApplication prileDexApplication);
}
