/*
 * Starts the message polling service and performs each poll for it. start hands PullMessageService
 * a deadline one hour ahead. pollMessages reads the newest stored ids of both message kinds from
 * the signed-in user's database, asks the server for newer ones, saves both lists, and on any
 * addition lights the message red point and broadcasts locally. It relies on UserInfo's user id
 * being set, because the database is opened per user.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.service.PullMessageService;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;

/** The background work of a signed-in app: the service that fetches new messages. */
public class TaskManager {
    /** How long the message service keeps polling after a start. */
    private static final long POLL_PERIOD_MS = 60 * 60 * 1000L;
    /**
     * Lazily created by getInstance; holds no state of its own.
     */
    private static TaskManager instance;

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Each call sends a fresh deadline, e.g. a call at time t gives DEADLINE t + 3,600,000 ms, so
     * calling again extends the polling window.
     */
    public void start() {
        Context context = LorvifenApplication.getInstance();
        try {
            // The service polls (at once, then every two minutes) until the DEADLINE.
            context.startService(new Intent(context, PullMessageService.class)
                    .putExtra("DEADLINE", System.currentTimeMillis() + POLL_PERIOD_MS));
        } catch (RuntimeException e) {
            // A refused service start is logged and swallowed, so start never throws it to the
            // caller.
            LogUtil.e("TaskManager", "starting message service, error " + e);
        }
    }

    /**
     * Fetches the messages newer than the stored ones (/image_search/get_message/) into the user's
     * database; when there are new ones, the message red point goes on and the screens are told
     * (local broadcast MESSAGEUTIL_HAS_NEW_MESSAGE).
     */
    public void pollMessages() {
        final Context context = LorvifenApplication.getInstance();
        // The database is opened by name and user id, so each signed-in user's messages are stored
        // apart.
        final DatabaseFactory db = DatabaseFactory.getDatabase(context,
                context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
        // The two ids mark the newest message already stored in each kind (false and true), so
        // only newer messages come back.
        NetworkManager2.getInstance().getMessage(db.getLastMessageId(false), db.getLastMessageId(true),
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // A non-zero status only logs the server's message; nothing is stored and
                        // nobody is told.
                        if (StatusDecoder.getStatus(response) != 0) {
                            LogUtil.w("TaskManager", "get_message: " + StatusDecoder.getMessage(response));
                            return;
                        }
                        int added;
                        try {
                            JSONArray reply = new JSONArray(response);
                            // Element 1 of the reply holds the kind stored with false, element 2
                            // the kind stored with true; added is the sum of both save counts.
                            added = db.saveMessages(reply.optJSONArray(1), false)
                                    + db.saveMessages(reply.optJSONArray(2), true);
                        } catch (org.json.JSONException e) {
                            // An unparsable reply stops the poll before the red point or
                            // broadcast.
                            LogUtil.e("TaskManager", "bad get_message reply: " + e);
                            return;
                        }
                        // Nothing changes in the UI when no message was new, e.g. two polls in a
                        // row with nothing newer.
                        if (added > 0) {
                            RedPointManager.getInstance().getPoint("LITTLE_POINT_MESSAGE").setShown(true);
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("MESSAGEUTIL_HAS_NEW_MESSAGE"));
                        }
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                        // Failures are only logged; the next poll asks again from the same stored
                        // ids.
                        LogUtil.w("TaskManager", "get_message failed: " + error);
                    }
                });
    }
}
