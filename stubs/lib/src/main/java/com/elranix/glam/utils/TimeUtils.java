/* Stand-in: a small working replacement for the outside time utilities, members the project calls only. */
package com.elranix.glam.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getStringFromDate(Date date) {
        return format().format(date);
    }

    public static Date getDateFromString(String text) throws ParseException {
        return format().parse(text);
    }
}
