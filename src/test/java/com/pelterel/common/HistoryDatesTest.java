/*
 * Checks the history date labels across a month boundary. The test moves the default time zone so
 * that the local time is noon on the 1st, then expects "Yesterday" one day back, the weekday name
 * six days back, and dd/MM/yyyy seven days and one year back. The previous default zone is
 * restored in finally, so other tests see it unchanged.
 */
package com.pelterel.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatesTest {

    /**
     * The current time in the default zone, moved back n units of field.
     */
    private static Calendar daysAgo(int field, int n) {
        Calendar c = Calendar.getInstance();
        c.add(field, -n);
        return c;
    }

    @Test
    public void labelsYesterdayOnTheFirstAndLastYearByDate() {
        Context ctx = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        try {
            // a time zone in which it is now noon on the 1st of a month
            long now = System.currentTimeMillis();
            LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate();
            // Aiming at the nearer 1st keeps the offset within about 16 days, which fits an int of
            // milliseconds. For example, at 08:00 UTC on the 10th the target is noon on the 1st,
            // and the offset is minus 8 days 20 hours.
            LocalDate first = today.getDayOfMonth() <= 16 ? today.withDayOfMonth(1) : today.plusMonths(1).withDayOfMonth(1);
            TimeZone.setDefault(new SimpleTimeZone((int) (first.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() - now), "first"));
            // The assertions below only test the month boundary if the local date is now the 1st.
            assertEquals(1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

            Calendar yesterday = daysAgo(Calendar.DAY_OF_MONTH, 1);
            // Here yesterday is the last day of the previous month, so this label cannot come from
            // the day of the month alone.
            assertEquals("Yesterday", Common.timestampToLogDate(ctx, yesterday));
            assertEquals("Yesterday", Common.timestampToLogDateNew(ctx, yesterday, Common.DDMMYY));
            Calendar sixDays = daysAgo(Calendar.DAY_OF_MONTH, 6);
            assertEquals(new SimpleDateFormat("EEEE").format(sixDays.getTime()), Common.timestampToLogDate(ctx, sixDays));
            Calendar week = daysAgo(Calendar.DAY_OF_MONTH, 7);
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(week.getTime()), Common.timestampToLogDate(ctx, week));
            Calendar lastYear = daysAgo(Calendar.YEAR, 1);
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(lastYear.getTime()), Common.timestampToLogDate(ctx, lastYear));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
