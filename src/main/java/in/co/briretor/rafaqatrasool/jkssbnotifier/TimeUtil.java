package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Relative labels for the time a notice was stored.
 */
public class TimeUtil {

    /**
     * A label such as "5 minutes ago", "3 hours ago", "Yesterday" or "4 days ago" for an epoch
     * milliseconds time.
     */
    public static String getTimeAgo(long time, Context context) {
        // MINUTE_IN_MILLIS is the smallest unit, so any time under a minute reads "0 minutes ago".
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
