/*
 * load() first shows the campaign already stored, then asks the server once with no retry; a reply
 * whose meta status is 0 is stored and the campaign shown again from the preferences, so the
 * screen always shows what is stored rather than the reply itself. Failures and malformed JSON are
 * only logged and leave the stored values as they were.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.fragment.PersonalityFragment;
import com.lorvifen.homework.utils.LejentUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Loads the home screen's data. The latest campaign comes from the configuration the server
 * sends (/system/get_home_data/), kept in the preferences ("LATEST_ACTIVITY", a JSON object); it
 * is posted on the event bus so the home tab shows it. The same reply sets the workbook entry
 * ("HOMEWORK_ENTER") and the Me tab's server-set items ("CONFIG_SP_PERSONALITY").
 */
public class HomePresenter {
    /**
     * Replaced on every showLatestActivity call; null until load() first runs.
     */
    private HomeData homeData;

    public void load() {
        showLatestActivity();
        FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/system/get_home_data/")
                .setRetryCount(0).setListener(new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject reply = new JSONObject(response);
                            // A missing meta or data field throws JSONException, which is logged
                            // below with nothing stored.
                            if (StatusDecoder.getStatus(reply.getString("meta")) == 0) {
                                store(reply.getJSONObject("data"));
                                showLatestActivity();
                            }
                        } catch (JSONException e) {
                            LogUtil.e("HomePresenter", "bad home data: " + e);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.e("HomePresenter", "home data, error " + error);
                    }
                }).build();
        NetworkManager.getInstance().addToRequestQueue(request);
    }

    /** Keeps what the home data sets, and tells the Me tab when its items changed. */
    private void store(JSONObject data) throws JSONException {
        JSONObject latest = data.optJSONObject("latest_activity");
        // A reply without latest_activity stores an empty string, so showLatestActivity then finds
        // no campaign and posts nothing; a missing homework_enter stores 0.
        PrefsHelper.getInstance().putFirstString("LATEST_ACTIVITY", latest == null ? "" : latest.toString())
                .putFirstInt("HOMEWORK_ENTER", data.optInt("homework_enter")).commit();
        JSONObject items = data.optJSONObject("personality");
        if (items == null) {
            // Without a personality object the Me tab's stored items stay as they are.
            return;
        }
        SharedPreferences preferences = PrefsHelper.getPreferences("CONFIG_SP_PERSONALITY");
        Map<String, ?> stored = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = items.get(key);
            // Keys whose value equals the stored one are skipped, and keys the reply lacks are
            // left stored, so only new or changed items are written.
            if (value.equals(stored.get(key))) {
                continue;
            }
            changed = true;
            // The show types are read as ints, every other item key as a string.
            if (value instanceof Number) {
                // intValue truncates a fraction: 2.7 is stored as 2.
                editor.putInt(key, ((Number) value).intValue());
            } else {
                editor.putString(key, value.toString());
            }
        }
        // The Me tab is told only when at least one item was written.
        if (changed) {
            editor.commit();
            LorvifenApplication.getInstance().sendBroadcast(new Intent(PersonalityFragment.ACTION_PERSONALITY));
        }
    }

    private void showLatestActivity() {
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
        // Nothing is posted when no campaign is stored or its JSON fails to parse.
        if (latest != null) {
            EventBus.getDefault().post(latest);
        }
    }

    public HomeData getHomeData() {
        return homeData;
    }
}
