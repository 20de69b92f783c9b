/*
 * Gives one shared CalendarUtils instance, created on the first request, and a static factory for
 * calendars.
 */
package com.selmero.iot_libs.engine;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarUtils {


    private static CalendarUtils instance;

    public static CalendarUtils getInstance() {
        if (instance == null) {
            instance = new CalendarUtils();
        }
        return instance;
    }

    public static Calendar newCalendar() {
        // Each call returns a new calendar in the current default zone and locale.
        return new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
    }
}
