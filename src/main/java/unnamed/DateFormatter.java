package unnamed;

import java.text.DateFormat;
import java.util.Date;

public final class DateFormatter {
    private DateFormatter() {
    }

    /**
     * The date in the device locale's medium style, e.g. "Jan 5, 2026".
     */
    public static String format(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
