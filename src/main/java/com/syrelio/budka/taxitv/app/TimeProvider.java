/*
 * Supplies the current time, falling back to a server-anchored clock when the device clock reads
 * earlier than a fixed cutoff, and formats dates in the set time zone or in UTC. setServerTime
 * pairs the server value with SystemClock.elapsedRealtime(), so the fallback advances with time
 * since boot and ignores changes to the wall clock. Every public method is synchronized because
 * they share these fields.
 */
package com.syrelio.budka.taxitv.app;

import android.os.SystemClock;

import com.syrelio.budka.taxitv.interfaces.ITimeProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeProvider implements ITimeProvider {

    /**
     * Both stay -1 until setServerTime runs, and checkedServerTime returns null while they are
     * unset.
     */
    private long serverTime = -1;
    private long baseElapsedRealtime = -1;
    private String timezoneId;

    public TimeProvider() {
        timezoneId = "";
    }

    @Override
    public synchronized void setTimeZone(String tzId) {
        timezoneId = tzId != null ? tzId : "";
    }

    @Override
    public synchronized Date validCurrentTime() {
        Date time = new Date();
        if (isActualDate(time)) {
            return time;
        }
        // Gives null when the device clock predates the cutoff and no server time has been set.
        return serverCurrentTime();
    }

    @Override
    public synchronized void setServerTime(long serverTimestamp) {
        baseElapsedRealtime = SystemClock.elapsedRealtime();
        serverTime = serverTimestamp;
    }

    @Override
    public synchronized String formatDate(Date date, String format) {
        if (date == null) {
            return "null";
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
            // An empty id, which is the default and what a null id becomes, formats in UTC.
            if (timezoneId.isEmpty()) {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
            }
            return simpleDateFormat.format(date);
        } catch (Throwable ignored) {
        }
        return "";
    }

    @Override
    public synchronized Date systemCurrentTime() {
        return new Date();
    }

    @Override
    public synchronized Date serverCurrentTime() {
        return checkedServerTime();
    }

    private static boolean isActualDate(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        return (year == 2024 && month >= Calendar.FEBRUARY) || year >= 2025;
    }


    private Date checkedServerTime() {
        if (baseElapsedRealtime <= 0) {
            return null;
        }
        long time = SystemClock.elapsedRealtime() - baseElapsedRealtime;
        // Elapsed milliseconds are added to the stored value, so serverTime 10,000 with 2,500 ms
        // elapsed gives 12,500 ms; a non-positive server time gives null.
        return serverTime <= 0 || time < 0 ? null : new Date(serverTime + time);
    }
}
