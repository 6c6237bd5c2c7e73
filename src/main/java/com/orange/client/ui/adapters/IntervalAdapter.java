/*
 * Lists the named time ranges from the intervals string array and turns the chosen position into
 * start and end times in local milliseconds. getIntervalByPosition begins with today from 00:00:00
 * to 23:59:59 and shifts both ends according to the position. The order of the string array must
 * therefore match switch cases 0 to 5.
 */
package com.orange.client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.orange.client.R;

import java.util.Calendar;

public class IntervalAdapter extends ArrayAdapter<String> {
    private Context mContext;

    public IntervalAdapter(Context context) {
        super(context, R.layout.interval_item, context.getResources().getStringArray(R.array.intervals));
        this.mContext = context;
    }

    public long[] getIntervalByPosition(int position) {
        // Milliseconds are never reset, so both ends keep the current millisecond value.
        Calendar cal = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // A position outside 0 to 5 matches no case and returns today's range.
        switch (position) {
            // Today
            case 0: {
                // Do nothing
                break;
            }
            // Yesterday
            case 1: {
                cal.add(Calendar.DAY_OF_YEAR, -1);
                to.add(Calendar.DAY_OF_YEAR, -1);
                break;
            }
            // Previous week
            case 2: {
                // Both ends move to the first day of the current week, which depends on the
                // locale; the end then moves six days on, and both shift back one week. With
                // Monday first and today Wednesday the 10th, the result runs from Monday the 1st
                // at 00:00:00 to Sunday the 7th at 23:59:59.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                to.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                to.add(Calendar.DAY_OF_YEAR, 6);
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                to.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            }
            // Previous month
            case 3: {
                cal.add(Calendar.MONTH, -1);
                to.add(Calendar.MONTH, -1);
                // The start becomes day 1 of the shifted month. The end becomes that month's
                // actual last day, taken from cal, which was shifted the same way; 31 March first
                // clamps to the end of February, then spans the whole of February.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                to.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            }
            // Last 7 days
            case 4: {
                // The range ends yesterday at 23:59:59 and starts seven days ago at 00:00:00,
                // covering seven whole days and excluding today. Case 5 does the same for thirty
                // days.
                to.add(Calendar.DAY_OF_YEAR, -1);
                cal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            }
            // Last 30 days
            case 5: {
                to.add(Calendar.DAY_OF_YEAR, -1);
                cal.add(Calendar.DAY_OF_YEAR, -30);
                break;
            }
        }
        return new long[]{cal.getTimeInMillis(), to.getTimeInMillis()};
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled view; the text is set on every call.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.interval_item, null);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(getItem(position));
        return convertView;
    }
}
