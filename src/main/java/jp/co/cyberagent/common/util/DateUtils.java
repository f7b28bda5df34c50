/*
 * Two static date helpers: one orders two Dates by calendar day alone, and the other formats
 * today's date from the default Calendar as month/day, optionally prefixed with the year. The
 * private constructor keeps the class from being instantiated.
 */
package jp.co.cyberagent.common.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
	private DateUtils() {
	}

	/**
	 * date1が指定された日よりも前か後かを判定する。
     * @param date1
     * @param date2
     * @return -1 date1がdate2よりも前⇒true
     *          0 date1とdate2が同じ日付⇒false
     *          1 date1がdate2よりも後⇒false
     */
	public static int compareYMD(final Date date1, final Date date2) {
        // Fields are compared in the order year, month, day of month, in the default time zone,
        // and the first difference decides. Hours and minutes are ignored, so 23:00 on one day
        // against 00:10 the next still returns -1. getYear is offset from 1900, which does not
        // change the ordering.
        if (date1.getYear() >= date2.getYear()) {
            if (date1.getYear() > date2.getYear()) {
                return 1;
            }
        } else {
            return -1;
        }
        if (date1.getMonth() >= date2.getMonth()) {
            if (date1.getMonth() > date2.getMonth()) {
                return 1;
            }
        } else {
            return -1;
        }
        if (date1.getDate() >= date2.getDate()) {
            if (date1.getDate() > date2.getDate()) {
                return 1;
            }
        } else {
            return -1;
        }
        return 0;
    }

	/**
	 * 今日の日付を「M/D」または「YYYY/M/D」の文字列にして返却する。
	 * @param isIncludeYear
	 * @return YYYY/M/D または M/D
	 */
	public static String getCurrentDate(final boolean isIncludeYear) {
		Calendar cal = Calendar.getInstance();  // 現在日時
		StringBuilder result = new StringBuilder("");
		if (isIncludeYear) {
			result.append(String.valueOf(cal.get(Calendar.YEAR)) + "/");
		}
		// Calendar.MONTH counts from 0, so the stored 2 for March prints as 3, and no zero padding
		// is added.
		result.append(cal.get(Calendar.MONTH) + 1);
		result.append("/");
		result.append(cal.get(Calendar.DAY_OF_MONTH));
		return result.toString();
	}
}
