/*
 * Reads the last position the system's network provider has cached and passes its latitude and
 * longitude to AnalyticsFacade.updateLocation, wrapped in a BDLocation. One lazily made instance
 * is shared. start() does one synchronous lookup and registers no listener, so each call reports
 * at most one position.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.lorvifen.homework.application.LorvifenApplication;

/**
 * The device's position for analytics. The Baidu location SDK is not served, so the last position
 * the system's network provider knows is used, handed on as a BDLocation.
 */
public class LocationManager {
    private static LocationManager instance;

    /**
     * Synchronized so that two first calls on different threads cannot each create an instance.
     */
    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /** Throws SecurityException without the location permission; the caller logs it. */
    public void start() {
        android.location.LocationManager manager = (android.location.LocationManager) LorvifenApplication
                .getInstance().getSystemService(Context.LOCATION_SERVICE);
        // getSystemService may return null; start() then has nothing to read and returns quietly.
        if (manager == null) {
            return;
        }
        Location last = manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        // getLastKnownLocation returns null when the provider has no cached fix; no update is sent
        // then.
        if (last != null) {
            BDLocation location = new BDLocation();
            location.setLatitude(last.getLatitude());
            location.setLongitude(last.getLongitude());
            AnalyticsFacade.updateLocation(location);
        }
    }
}
