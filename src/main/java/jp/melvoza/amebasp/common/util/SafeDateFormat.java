/*
 * Wraps SimpleDateFormat, which is not thread-safe. Each thread gets its own instance built lazily
 * from the same pattern, so one SafeDateFormat can be shared across threads.
 */
package jp.melvoza.amebasp.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SafeDateFormat {

    private final String pattern;

    private final ThreadLocal<DateFormat> formatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // Runs on a thread's first get(), after the constructor has set pattern.
            return new SimpleDateFormat(pattern);
        }
    };

    public SafeDateFormat(final String pattern) {
        this.pattern = pattern;
    }

    public String format(final Date date) {
        return formatter.get().format(date);
    }

    public Date parse(final String text) throws ParseException {
        return formatter.get().parse(text);
    }
}
