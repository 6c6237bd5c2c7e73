/*
 * Provides static helpers for the screens: mapping server error codes to localized message
 * resources through a lazily filled table, checking for an active network, and formatting a
 * timestamp together with how long ago it was, using the Constants durations. The error table and
 * the date formatter are static state shared by all callers.
 */
package com.orange.client;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    private static final String CLASS_NAME = "OrangeClient";
    /**
     * Built on the first getTextError call and reused after that; keys are Constants error codes
     * and values are string resource ids.
     */
    public static Map<Integer, Integer> ERRORS = null;
    /**
     * No time zone or locale is given, so the device defaults apply.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static int getTextError(int code) {
        if (ERRORS == null) {
            ERRORS = new HashMap<Integer, Integer>();
            ERRORS.put(Constants.INVALID_SESSION, R.string.invalid_session);
            ERRORS.put(Constants.INVALID_SERVICE, R.string.invalid_service);
            ERRORS.put(Constants.INVALID_RESULT, R.string.invalid_result);
            ERRORS.put(Constants.INVALID_INPUT, R.string.invalid_input);
            ERRORS.put(Constants.ERROR_PERFORMING_REQUEST, R.string.error_performing_request);
            ERRORS.put(Constants.ACCESS_DENIED, R.string.access_denied);
            ERRORS.put(Constants.INVALID_USER_NAME_OR_PASSWORD, R.string.invalid_user_name_or_password);
            ERRORS.put(Constants.AUTHORIZATION_SERVER_IS_UNAVAILABLE, R.string.authorization_server_is_unavailable);
            ERRORS.put(Constants.NO_MESSAGE_FOR_SELECTED_INTERVAL, R.string.no_message_for_selected_interval);
            ERRORS.put(Constants.ITEM_WITH_SUCH_UNIQUE_PROPERTY_ALREADY_EXISTS, R.string.item_with_such_unique_property_already_exists);
            ERRORS.put(Constants.ONLY_ONE_REQUEST_OF_GIVEN_TIME_IS_ALLOWED_AT_THE_MOMENT, R.string.only_one_request_of_given_time_is_allowed_at_the_moment);
        }

        // Any code without an entry, for example 6, yields -1, so callers compare against -1
        // before passing the result to setText.
        return ERRORS.containsKey(code) ? ERRORS.get(code) : -1;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conectivtyManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conectivtyManager.getActiveNetworkInfo();

        // Only the presence of an active network entry is tested.
        return activeNetwork != null;
    }

    /**
     * Builds the formatted timestamp, a divider, then the elapsed time in parentheses, using the
     * two largest units that fit.
     */
    public static String getFormattedDate(long millis, Context context) {

        StringBuilder date = new StringBuilder();
        String divider;
        // Portrait puts the elapsed part on its own line; landscape keeps everything on one line.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            divider = "\r\n";
        } else {
            divider = " ";
        }
        date.append(formatter.format(new Date(millis)) + divider + "(");

        long diff = System.currentTimeMillis() - millis;

        // Example: diff = 90,061,000 ms gives days = 1, a remainder of 3,661,000 ms, and hours =
        // 1; minutes and seconds are dropped.
        if (diff >= Constants.DAY) {

            long days = diff / Constants.DAY;
            long hours = (diff - (days * Constants.DAY)) / Constants.HOUR;

            date.append(days + " " + context.getString(R.string.days) + " " + hours + " " + context.getString(R.string.hours));

        } else if (diff >= Constants.HOUR) {
            long hours = diff / Constants.HOUR;
            long minutes = (diff - (hours * Constants.HOUR)) / Constants.MINUTE;

            date.append(hours + " " + context.getString(R.string.hours) + " " + minutes + " " + context.getString(R.string.minutes));

        } else if (diff >= Constants.MINUTE) {
            long minutes = diff / Constants.MINUTE;
            long seconds = (diff - (minutes * Constants.MINUTE)) / 1000;

            date.append(minutes + " " + context.getString(R.string.minutes) + " " + seconds + " " + context.getString(R.string.seconds));

        } else {
            // Below one minute only seconds are shown; a future timestamp makes diff negative and
            // lands here with a negative count.
            long seconds = diff / 1000;
            date.append(seconds + " " + context.getString(R.string.seconds));
        }

        date.append(" " + context.getString(R.string.ago) + ")");

        return date.toString();
    }
}
