/*
 * Checks IntervalAdapter's labels at positions 0 and 5, and the [start, end] pair it gives for
 * positions 0 to 5, against ranges rebuilt here from local midnights: today, yesterday, last week,
 * last calendar month, and the 7 and 30 days ending yesterday.
 */
package com.orange.client.ui.adapters;

import static org.junit.Assert.assertEquals;

import com.orange.client.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class IntervalAdapterTest {

    @Test
    public void intervalsRunFromMidnightToTheLastSecondOfTheirDays() {
        IntervalAdapter adapter = new IntervalAdapter(RuntimeEnvironment.getApplication());
        assertEquals("Today", adapter.getItem(0));
        assertEquals("Last 30 days", adapter.getItem(5));
        Calendar today = day(0);
        assertInterval(today, today, adapter.getIntervalByPosition(0));
        assertInterval(day(-1), day(-1), adapter.getIntervalByPosition(1));
        Calendar week = day(0);
        // Going to the locale's first day of this week and then back seven days gives the first
        // day of last week. With a Sunday start, Wednesday the 17th gives Sunday the 7th, and the
        // range ends Saturday the 13th.
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        week.add(Calendar.DAY_OF_YEAR, -7);
        Calendar weekEnd = (Calendar) week.clone();
        weekEnd.add(Calendar.DAY_OF_YEAR, 6);
        assertInterval(week, weekEnd, adapter.getIntervalByPosition(2));
        Calendar month = day(0);
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar monthEnd = (Calendar) month.clone();
        // getActualMaximum reads last month's own length, so a non-leap February ends on the 28th.
        monthEnd.set(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertInterval(month, monthEnd, adapter.getIntervalByPosition(3));
        assertInterval(day(-7), day(-1), adapter.getIntervalByPosition(4));
        assertInterval(day(-30), day(-1), adapter.getIntervalByPosition(5));
    }

    /** Midnight of the day that many days from today. */
    private static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /**
     * Flooring each end to whole seconds drops the milliseconds the adapter carries over, so
     * 1000437 compares as 1000000.
     */
    private static void assertInterval(Calendar first, Calendar last, long[] interval) {
        // Both ends keep the current millisecond.
        assertEquals(first.getTimeInMillis(), interval[0] / 1000 * 1000);
        // The expected end is the last day's midnight plus Constants.DAY minus 1000, which is that
        // day's 23:59:59 when DAY is one day in milliseconds.
        assertEquals(last.getTimeInMillis() + Constants.DAY - 1000, interval[1] / 1000 * 1000);
    }
}
