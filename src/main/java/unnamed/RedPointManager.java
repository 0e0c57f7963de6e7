/*
 * A lazily created singleton that hands out a fresh RedPoint on every call. A point holds only its
 * key, so two points with the same key read and write the same preference flag. Every setter ends
 * in setShown, which commits the flag and sends a local broadcast. Some aliases invert their
 * argument, so true can show or hide a point depending on the method called.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvifen.homework.application.LorvifenApplication;

/**
 * The red points ("little points") that mark something new, by key (e.g. "LITTLE_POINT_MESSAGE").
 * Each is a flag in the preferences; a change is broadcast so the home screen redraws its points.
 */
public class RedPointManager {
    public static final String ACTION_RED_POINT = "com.lorvifen.homework.utils.redpoint";
    private static RedPointManager instance;

    public static synchronized RedPointManager getInstance() {
        if (instance == null) {
            instance = new RedPointManager();
        }
        return instance;
    }

    public RedPoint getPoint(String key) {
        return new RedPoint(key);
    }

    /**
     * An alias of getPoint.
     */
    public RedPoint getTask(String key) {
        return getPoint(key);
    }

    /**
     * An alias of getPoint.
     */
    public RedPoint getRedPoint(String key) {
        return getPoint(key);
    }

    public static class RedPoint {
        private final String key;

        RedPoint(String key) {
            this.key = key;
        }

        public boolean isShow() {
            // A key never written reads as false, so a point that was never set stays hidden.
            return PrefsHelper.getInstance().getFirstBoolean(key, false);
        }

        public boolean isShown() {
            return isShow();
        }

        public void setShown(boolean shown) {
            // The write is committed before the broadcast goes out, so a receiver that rereads the
            // flag sees the new value.
            PrefsHelper.getInstance().putFirstBoolean(key, shown).commit();
            LocalBroadcastManager.getInstance(LorvifenApplication.getInstance())
                    .sendBroadcast(new Intent(ACTION_RED_POINT));
        }

        public void setVisible(boolean visible) {
            setShown(visible);
        }

        /** The point goes out (e.g. on logout). */
        public void reset() {
            setShown(false);
        }

        /** Checked: the user has seen what the point marks, so it goes out; unchecked shows it. */
        public void setChecked(boolean checked) {
            // Inverts the argument: setChecked(true) stores false.
            setShown(!checked);
        }

        /** True: what the point marks was brought up to date on screen, so it goes out (messages). */
        public void setUpdated(boolean updated) {
            // The same inversion applies, and setValue passes straight through here, so
            // setValue(true) hides the point as well.
            setChecked(updated);
        }

        public void setValue(boolean value) {
            setUpdated(value);
        }

        /** The user opened what the point marks, so it goes out. */
        public void setClicked(boolean clicked) {
            // Passing false does nothing, so this method never turns a point on.
            if (clicked) {
                setShown(false);
            }
        }
    }
}
