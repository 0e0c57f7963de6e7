/*
 * Sets a TextView's text with an IndentSpan that spans the whole string. The span is sized by how
 * many text lines fit in a companion view's measured height and by that view's measured width. The
 * text view's RIGHT_OF layout rule is then cleared. Support is decided once, when the class loads,
 * and on an older SDK clampText does nothing, not even setting the text.
 */
package unnamed;

import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextClamper {

    private static boolean sdkSupported = false;

    static {
        // Build.VERSION.SDK is a string, so it is parsed before being compared with FROYO.
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            sdkSupported = true;
        }
    }

    public static void clampText(String text, View accompanyingView, TextView textView, Display display) {
        if (sdkSupported) {
            accompanyingView.measure(display.getWidth(), display.getHeight());
            int height = accompanyingView.getMeasuredHeight();
            int width = accompanyingView.getMeasuredWidth();
            float textSize = textView.getPaint().getTextSize();
            // The line count is the height divided by the text size, rounded. For example, a
            // height of 100 px with 30 px text gives 3.33, which rounds to 3.
            int lines = Math.round(height / textSize);
            SpannableString newString = new SpannableString(text);
            newString.setSpan(new IndentSpan(lines, width), 0, newString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(newString);
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) textView.getLayoutParams();
            int[] rules = params.getRules();
            // This changes the rules array of the existing layout params in place and removes the
            // text view's placement to the right of another view.
            rules[RelativeLayout.RIGHT_OF] = 0;
        }
    }
}
