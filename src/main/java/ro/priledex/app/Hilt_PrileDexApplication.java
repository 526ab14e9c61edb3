package ro.priledex.app;

public abstract class Hilt_PrileDexApplication extends android.app.Application {
}
