/*
 * Formats byte counts with unit labels from string resources, and ratios as percentages in the
 * default locale.
 */
package com.evlalix.sync.util;

import android.content.Context;

import com.evlalix.sync.R;

import java.text.NumberFormat;
import java.util.Locale;

public class SizeFormatter {
    
    /**
     * The index is the power of 1024, so index n labels multiples of 1024^n.
     */
    private static int[] unitLabelIds = { R.string.unit_B, R.string.unit_KB,
            R.string.unit_MB, R.string.unit_GB,
            R.string.unit_TB, R.string.unit_PB,
            R.string.unit_EB };

    public static String formatPercent(final long main,
            final long base) {
        NumberFormat percentFormat = NumberFormat
                .getPercentInstance(Locale.getDefault());
        percentFormat.setMinimumFractionDigits(2);
        // Dividing by 1.0 forces floating-point division, so 1 of 3 gives 33.33%. A base of 0
        // yields infinity or NaN.
        return percentFormat.format(main / 1.0
                / base);
    }

    public static String formatSize(final Context context, final long bytes) {

        if ((bytes < 1024)) {
            return new StringBuilder().append(bytes).append(" ")
                    .append(context.getString(unitLabelIds[0])).toString();
        } else {
            // exp is the floor of log base 1024. For 1536 bytes, exp is 1, which gives "1.50 KB".
            // Long.MAX_VALUE reaches exp 6, the last label.
            final int exp = (int) (Math.log(bytes) / Math.log(1024));

            return String.format("%.2f %s", bytes
                    / Math.pow(1024, exp),
                    context.getString(unitLabelIds[exp]));
        }
    }
}
