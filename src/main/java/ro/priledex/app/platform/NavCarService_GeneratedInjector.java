/*
 * Declares the method a Dagger component calls to inject a NavCarService's fields.
 */
package ro.priledex.app.platform;

public interface NavCarService_GeneratedInjector {
  void injectNavCarService(NavCarService navCarService);
}
