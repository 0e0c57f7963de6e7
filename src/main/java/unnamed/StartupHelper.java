/*
 * Runs the start-up work that is deferred to the home screen, in this order: services and sync,
 * then the user's database, then the splash-page loader.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.UserInfo;

/** The start-up work that waits for the home screen: services, sync and stored events. */
public class StartupHelper {

    public static void init() {
        AppFirstRunManager.getInstance().startServicesAndSync();
        // The splash pages: fetched from the server and their pictures downloaded, into the user's database.
        LocalDatabase.open(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID);
        // Only the constructor is run; no reference to the loader is kept.
        new LoadingPageLoader();
    }
}
