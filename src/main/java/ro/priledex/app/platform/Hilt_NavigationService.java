package ro.priledex.app.platform;

public abstract class Hilt_NavigationService extends android.app.Service {
}
