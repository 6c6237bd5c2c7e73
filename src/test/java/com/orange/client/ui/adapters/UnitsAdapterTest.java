/*
 * Shows UnitsAdapter's rows for the demo account, signed in through Host, in a ListView of a bare
 * Activity, and checks each row's name, speed, time and late-arriving address. It then rebinds a
 * used row with a second adapter to check that a stale address reply is dropped. Finally it posts
 * a unit move after removeListeners to check that no data-set change reaches an observer.
 */
package com.orange.client.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.client.Host;
import com.orange.client.R;
import com.wialon.item.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The tall screen lets the ListView lay out all three units, since getChildCount counts only the
 * rows on screen.
 */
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
        // The address comes back later than the row, so waitFor polls for it instead of asserting
        // at once.
        Host.waitFor(() -> text(truck, R.id.address).equals("Central Square, 0.2 km"));
        // The trailer has no position: no speed, time or address.
        View trailer = list.getChildAt(2);
        assertEquals("Trailer 03", text(trailer, R.id.name));
        assertEquals("", text(trailer, R.id.speed));
        // A row bound to the trailer before the truck's address comes: the old address and speed
        // go and the late reply leaves the row.
        UnitsAdapter fresh = new UnitsAdapter(activity);
        fresh.getView(0, truck, list);
        assertEquals("", text(truck, R.id.address));
        fresh.getView(2, truck, list);
        assertEquals("", text(truck, R.id.speed));
        // A new row for position 0 shows the address only once the truck's lookup has replied, so
        // the recycled row is checked after that late reply exists.
        Host.waitFor(() -> text(fresh.getView(0, null, list), R.id.address).equals("Central Square, 0.2 km"));
        assertEquals("", text(truck, R.id.address));
        // Released, the adapters no longer refresh on the units' moves.
        adapter.removeListeners();
        fresh.removeListeners();
        // A one-element array lets the anonymous observer count, because captured locals must be
        // effectively final.
        int[] refreshes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        Unit unit = (Unit) adapter.getItem(0);
        Host.post("/position", "unit", String.valueOf(unit.getId()), "lat", "53.95", "lon", "27.6",
                "speed", "50", "course", "180", "altitude", "200");
        Host.waitFor(() -> unit.getPosition().getLatitude() == 53.95);
        // Once the poll thread has moved the unit, idling the main looper runs any refresh the
        // move posted before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, refreshes[0]);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
