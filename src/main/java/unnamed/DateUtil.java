/*
 * Date helpers: compareToNow returns 1 only when the given day, month and year is still ahead of
 * now, else -1 (also for null); getTimestamp gives epoch milliseconds as text.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
    public static int compareToNow(Triple date) {
        if (date == null) {
            return -1;
        }

        Calendar currDate = Calendar.getInstance();

        Calendar cmpDate = Calendar.getInstance();
        cmpDate.set(Calendar.YEAR, date.third);
        // Triple.second is a 1-based month; Calendar months start at 0.
        cmpDate.set(Calendar.MONTH, date.second - 1);
        cmpDate.set(Calendar.DAY_OF_MONTH, date.first);

        if (currDate.before(cmpDate)) {
            return 1;
        }
        return -1;
    }

    public static String getTimestamp() {
        Date date = new Date();
        return String.valueOf(date.getTime());
    }
}
