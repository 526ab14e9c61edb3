package ro.priledex.app.platform;

public abstract class Hilt_NavCarService extends androidx.car.app.CarAppService {
}
