/*
 * Reads a drawable from the current theme and formats millisecond durations as clock text.
 */
package toolkit.downloaderforfacebook.helperclass.VideoPlayer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerUtils
{
    public static Drawable getDrawable(Context context, int styleableId)
    {
        return resolveDrawable(context, styleableId, null);
    }

    /**
     * Resolves one theme attribute by passing a one-element array and reading index 0, falling
     * back to defaultDrawable, which getDrawable passes as null. The TypedArray is recycled in
     * finally even if reading throws.
     */
    private static Drawable resolveDrawable(Context context, int styleableId, Drawable defaultDrawable)
    {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{styleableId});
        try
        {
            Drawable drawable = array.getDrawable(0);
            if (drawable == null) drawable = defaultDrawable;
            return drawable;
        }
        finally
        {
            array.recycle();
        }
    }

    /**
     * Example: 3,725,000 ms gives 1 hour, 62 minutes and 3,725 seconds, printed as "01:02:05";
     * 125,000 ms prints "02:05". The negative flag only adds a leading "-".
     */
    public static String formatTime(long milliseconds, boolean negative)
    {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        if (hours > 0) return String.format(Locale.getDefault(), "%s%02d:%02d:%02d", negative ? "-" : "", hours, minutes - TimeUnit.HOURS.toMinutes(hours), seconds - TimeUnit.MINUTES.toSeconds(minutes));

        return String.format(Locale.getDefault(), "%s%02d:%02d", negative ? "-" : "", minutes, seconds - TimeUnit.MINUTES.toSeconds(minutes));
    }
}
