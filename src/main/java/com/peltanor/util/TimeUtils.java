/*
 * Static helpers build android.text.format.Time values for now, a week back or a given epoch in
 * milliseconds, and format epoch milliseconds as text with one of three SimpleDateFormat patterns.
 */
package com.peltanor.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static Time now() {
        Time timeObj = new Time();
        timeObj.setToNow();
        return timeObj;
    }

    public static long nowMillis() {
        return now().toMillis(true);
    }

    public static Time weekAgo() {
        Time timeObj = new Time();
        timeObj.setToNow();

        // Only the day-of-month field drops by seven, so on the 3rd it holds -4 until a later
        // toMillis or normalize call rolls it into the previous month.
        timeObj.monthDay -= 7;
        return timeObj;
    }

    public static Time fromMillis(long millis) {
        Time timeObj = new Time();
        timeObj.set(millis); // set() in ms, like toMillis()
        return timeObj;
    }

    public static String formatDate(Long epoch, int formatOption) {
        if (epoch != null) {
            SimpleDateFormat simpleDateFormat = null;
            // Option 0 is full date and time with milliseconds and AM/PM, 1 is 12-hour hours and
            // minutes, 2 is short month, day and year.
            switch (formatOption) {
                case 0:
                    simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
                    break;

                case 1:
                    simpleDateFormat = new SimpleDateFormat("hh:mm");
                    break;

                case 2:
                    simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                    break;
            }

            Date date = new Date(epoch);
            return simpleDateFormat.format(date);
        } else {
            return "null";
        }
    }

    public static String formatDateDefault(Long epoch) {
        return formatDate(epoch, 0);
    }
}
