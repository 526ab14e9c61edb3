/*
 * Declares the method a Dagger component calls to inject a NavigationService's fields.
 */
package ro.priledex.app.platform;

public interface NavigationService_GeneratedInjector {
  void injectNavigationService(NavigationService navigationService);
}
