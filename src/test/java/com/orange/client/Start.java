/*
 * Runs the whole app under Robolectric and prints what its screens show instead of asserting.
 * Host.launch opens the launcher activity. The test signs in with the login.user and
 * login.password properties, which are empty when unset. If that succeeds, it builds the activity
 * named by the returned intent. It then waits until every drawer row that has a speed also has an
 * address, and prints each row, the map's layers, its markers and its extent. If sign-in fails, it
 * prints the login screen's error text and stops.
 */
package com.orange.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.orange.client.ui.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The start: runs the app in Robolectric, its host here, against the tracking server stand-in,
 * signs in with -Dlogin.user and -Dlogin.password and prints what the screens show. Its name
 * keeps it out of the tests that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Start {

    @Test
    public void start() throws Exception {
        Activity login = Host.launch();
        // Host.launch has already pointed DEFAULT_SERVER_HOST at the server it started, so this
        // prints that server's URL.
        System.out.println("Tracking server: " + Constants.DEFAULT_SERVER_HOST);
        System.out.println("Login screen: " + login.getClass().getSimpleName());
        Intent next = Host.signIn(login, System.getProperty("login.user", ""), System.getProperty("login.password", ""));
        // A null result means no activity was started, and the login form is visible again with
        // its error.
        if (next == null) {
            System.out.println("Error: " + ((TextView) login.findViewById(R.id.error)).getText());
            return;
        }
        final MapsActivity maps = (MapsActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        final ExpandableListView list = (ExpandableListView) maps.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // The rows are taken once from the list's laid-out group views. With no adapter the array
        // is empty, and the wait below ends at once.
        final View[] rows = new View[list.getExpandableListAdapter() == null ? 0
                : list.getExpandableListAdapter().getGroupCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i))
                    - list.getFirstVisiblePosition());
        }
        Host.waitFor(() -> {
            for (View row : rows) {
                // A row with a speed but no address is still waiting for its address reply. Rows
                // with an empty speed are not waited on.
                if (text(row, R.id.speed).length() > 0 && text(row, R.id.address).length() == 0) {
                    return false;
                }
            }
            return true;
        });
        MapView map = maps.findViewById(R.id.map);
        System.out.println("Map screen: " + maps.getSupportActionBar().getTitle());
        System.out.println("Units in the drawer:");
        for (View row : rows) {
            // The speed and time texts contain line breaks, which are joined so each unit prints
            // on one line. For example, "42 km/h\r\n220 m" prints as "42 km/h, 220 m".
            System.out.println("  " + text(row, R.id.name) + " | " + text(row, R.id.speed).replace("\r\n", ", ")
                    + " | " + text(row, R.id.time).replace("\r\n", " ") + " | " + text(row, R.id.address));
        }
        System.out.println("Map layers: " + map.getLayers().size() + ", markers:");
        for (Map.Entry<Integer, MapView.Marker> marker : map.getMarkers().entrySet()) {
            System.out.printf("  %s at x=%.0f y=%.0f%n", marker.getValue().mTitle, marker.getValue().mPoint.getX(),
                    marker.getValue().mPoint.getY());
        }
        Envelope extent = map.getExtent();
        // getExtent can return null, so the extent line is printed only when there is one.
        if (extent != null) {
            System.out.printf("Extent: x %.0f..%.0f, y %.0f..%.0f%n", extent.getXMin(), extent.getXMax(),
                    extent.getYMin(), extent.getYMax());
        }
        maps.finish();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
