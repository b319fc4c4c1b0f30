/*
 * Helpers for the countdown view that convert dp and sp to pixels and zero-pad time fields for
 * display.
 */
package in.bririria.gold.util.customviews.customCountdownView;

import android.content.Context;

final class Utils {

    public static int dp2px(Context context, float dp) {

        if (dp <= 0) {

            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * scale + 0.5f);
    }

    public static float sp2px(Context context, float sp) {

        if (sp <= 0) {

            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;

        return sp * scale;
    }

    public static String formatNum(int num) {
        return num < 10 ? ("0" + num) : String.valueOf(num);
    }

    public static String formatMillisecond(int millisecond) {

        // Keeps two digits: 345 becomes "34", 7 becomes "07", and 42 stays "42".
        return millisecond > 99 ? String.valueOf(millisecond / 10) : (millisecond <= 9 ? ("0" + millisecond) : String.valueOf(millisecond));
    }

}
