package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Loads the home screen's data. The latest campaign comes from the configuration the server
 * pushes into the preferences ("LATEST_ACTIVITY", a JSON object); it is posted on the event bus so
 * the home tab shows it.
 */
public class HomePresenter {
    private HomeData homeData;

    public void load() {
        LatestActivity latest = null;
        String json = PrefsHelper.getInstance().getFirstString("LATEST_ACTIVITY", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                latest = new LatestActivity(new JSONObject(json));
            } catch (JSONException e) {
                LogUtil.e("HomePresenter", "bad LATEST_ACTIVITY: " + e);
            }
        }
        homeData = new HomeData(latest);
        if (latest != null) {
            EventBus.getDefault().post(latest);
        }
    }

    public HomeData getHomeData() {
        return homeData;
    }
}
