package com.orange.client.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.client.Host;
import com.orange.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UnitsAdapterTest {

    @Test
    public void listsUnitsWithTheirAddresses() throws Exception {
        Host.signIn(Host.launch(), "demo", "demo123");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        UnitsAdapter adapter = new UnitsAdapter(activity);
        list.setAdapter(adapter);
        // One frame lays the rows out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, list.getChildCount());
        View truck = list.getChildAt(0);
        assertEquals("Truck 01", text(truck, R.id.name));
        assertEquals("42 km/h\r\n220 m", text(truck, R.id.speed));
        assertTrue(text(truck, R.id.time).endsWith("seconds ago)"));
        Host.waitFor(() -> text(truck, R.id.address).equals("Central Square, 0.2 km"));
        // The trailer has no position: no speed, time or address.
        View trailer = list.getChildAt(2);
        assertEquals("Trailer 03", text(trailer, R.id.name));
        assertEquals("", text(trailer, R.id.speed));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
