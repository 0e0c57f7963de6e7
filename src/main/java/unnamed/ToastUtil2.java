/*
 * Shows custom toasts built from the view_toast layout, with an optional icon, duration and
 * gravity. Every overload funnels into show(String, int, int, int), and the resource-id overloads
 * first resolve their text through the application context. The static lastToastText and
 * lastToastTime are shared across all calls and suppress a repeat of the same text within two
 * seconds.
 */
package unnamed;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;

/**
 *  统一Toast显示
 * Toast通用处理
 * 底部弹出, 2秒钟以内重复的时候不再弹出
 *
 */
public class ToastUtil2 {


    /**
     * Starts empty, and lastToastTime starts at zero, so the first non-empty toast always shows.
     */
    private static String lastToastText = "";

    private static long lastToastTime;


    /**
     * 显示Toast
     *
     * @param resId :弹出的文字
     */
    public static void show(int resId) {

        show(resId, Toast.LENGTH_LONG, 0);
    }

    /**
     * 显示Toast
     *
     * @param resId :弹出的文字
     */
    public static void show(int resId,
                            int drawableId) {

        show(resId, Toast.LENGTH_LONG, drawableId);
    }

    public static void show(int resId,
                            int duration,
                            int drawableId) {

        show(resId, duration, drawableId, Gravity.BOTTOM);

    }


    public static void show(int resId,
                            int duration,
                            int drawableId, int gravity) {

        show(LorvifenApplication.getInstance().getString(resId), duration, drawableId, gravity);

    }


    public static void show(int resId,
                            int duration,
                            int drawableId, int gravity, Object... args) {

        show(LorvifenApplication.getInstance().getString(resId, args), duration, drawableId, gravity);

    }

    /**
     * 显示Toast
     *
     * @param resId :弹出的文字
     */
    public static void show(int resId, Object... args) {

        // Duration 0 is Toast.LENGTH_SHORT, unlike the single-argument overloads, which use
        // LENGTH_LONG.
        show(resId, 0, 0, Gravity.BOTTOM, args);
    }

    /**
     * 显示Toast
     *
     * @param text :弹出的文字
     */
    public static void show(String text) {

        show(text, Toast.LENGTH_LONG, 0, Gravity.BOTTOM);
    }

    public static void show(String text, int drawableId) {

        show(text, Toast.LENGTH_LONG, drawableId, Gravity.BOTTOM);

    }

    public static void show(String text, int duration, int drawableId) {

        show(text, duration, drawableId, Gravity.BOTTOM);

    }

    public static void show(String text, int duration, int drawableId, int gravity) {

        // Null or empty text shows nothing and leaves the repeat state untouched.
        if (text == null || text.equalsIgnoreCase("")) {

            return;
        }
        long currentTime = System.currentTimeMillis();

        long timeD = currentTime - lastToastTime;

        // The text comparison ignores case, so "OK" right after "ok" counts as a repeat. For
        // example, the same text 1500 ms after the last toast is dropped, while at 2500 ms it
        // shows. Math.abs also lets it through when the clock has moved back by more than two
        // seconds.
        if (!text.equalsIgnoreCase(lastToastText) || Math.abs(timeD) > 2000) {

            View view = LayoutInflater.from(LorvifenApplication.getInstance()).inflate(R.layout.view_toast, null);
            TextView title = (TextView) view.findViewById(R.id.title_tv);

            title.setText(text);

            // The icon view is made visible only when a drawable is given; with 0, it keeps
            // whatever visibility the layout sets.
            if (drawableId != 0) {

                ImageView iconView = (ImageView) view.findViewById(R.id.icon_iv);
                iconView.setImageResource(drawableId);
                iconView.setVisibility(View.VISIBLE);
            }

            Toast toast = new Toast(LorvifenApplication.getInstance());
            toast.setView(view);

            // Centered toasts get no offset; any other gravity is shifted 100 px in y from that
            // edge.
            if (gravity == Gravity.CENTER) {

                toast.setGravity(gravity, 0, 0);
            } else {

                toast.setGravity(gravity, 0, 100);
            }

            toast.setDuration(duration);

            toast.show();
            lastToastText = text;
            // The repeat state changes only when a toast is actually shown, so suppressed calls
            // never extend the two-second window.
            lastToastTime = System.currentTimeMillis();
        }
    }

    /**
     * 显示短时Toast
     *
     * @param resId :弹出的文字
     */
    public static void showPlain(int resId) {

        show(resId, 0, 0);
    }

    /**
     * 显示短时Toast
     *
     * @param text :弹出的文字
     */
    public static void showPlain(String text) {

        show(text, 0, 0, Gravity.BOTTOM);

    }




}
