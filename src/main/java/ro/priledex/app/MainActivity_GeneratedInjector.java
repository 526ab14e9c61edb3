/*
 * Component hook through which Hilt fills the injected fields of MainActivity.
 */
package ro.priledex.app;

/**
 * Component hook that fills the injected fields of MainActivity. It has none, but
 * Hilt_MainActivity still calls it once when the activity's context becomes available.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
