/*
 * Checks two things in Utils: the date text that says how long ago a time was, and the mapping
 * from server error codes to string resources. The Robolectric application supplies the Context
 * for both.
 */
package com.orange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formattedDateSaysHowLongAgoInTheLargestUnits() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Each time is taken back from a now read just before the call. For example, now minus
        // 5000 ms reads as "(5 seconds ago)", placed after a line break.
        assertTrue(Utils.getFormattedDate(now - 5000, context).endsWith("\r\n(5 seconds ago)"));
        // Now minus 2 minutes and 5000 ms gives 2 minutes and 5 seconds. Both units are named in
        // the text.
        assertTrue(Utils.getFormattedDate(now - 2 * Constants.MINUTE - 5000, context).endsWith("(2 minutes 5 seconds ago)"));
        assertTrue(Utils.getFormattedDate(now - 3 * Constants.HOUR - 4 * Constants.MINUTE, context).endsWith("(3 hours 4 minutes ago)"));
        assertTrue(Utils.getFormattedDate(now - 2 * Constants.DAY - 5 * Constants.HOUR, context).endsWith("(2 days 5 hours ago)"));
    }

    @Test
    public void textErrorMapsServerCodesToTheirText() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Invalid user name or password", context.getString(Utils.getTextError(Constants.INVALID_USER_NAME_OR_PASSWORD)));
        assertEquals("No messages for selected interval", context.getString(Utils.getTextError(Constants.NO_MESSAGE_FOR_SELECTED_INTERVAL)));
        // A code that has no text gives -1 instead of a resource id.
        assertEquals(-1, Utils.getTextError(6));
    }
}
