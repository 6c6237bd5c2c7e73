/*
 * Tests the map screen after the demo user signs in. It covers the markers and extent for units
 * that have positions, the drawer's unit rows, collapsing options rows and keeping that state,
 * watching a unit, showing and clearing tracks, signing out when the screen finishes, and the
 * update prompt. setUp opens a fresh MapsActivity through Host for each test and keeps its map,
 * its drawer list and the session's units. New positions go to the server with Host.post. Waits
 * use Host.waitFor, which advances the main looper's clock, while idle advances it by a fixed
 * amount.
 */
package com.orange.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.orange.client.Host;
import com.orange.client.R;
import com.orange.client.ui.adapters.ExpandableUnitsAdapter;
import com.orange.client.ui.fragments.NavigationDrawerFragment;
import com.orange.client.ui.views.AnimatedExpandableListView;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.render.Layer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen is 1200dp tall. Rows are read with getChildAt, which only reaches rows that are laid
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MapsActivityTest {
    private ActivityController<MapsActivity> mController;
    private MapsActivity mMaps;
    private MapView mMap;
    private AnimatedExpandableListView mList;
    /**
     * The units are copied into a list so they can be picked by index. By the assertions below, 0
     * is Truck 01, 1 is Van 02 and 2 is the trailer.
     */
    private List<Item> mUnits;

    @Before
    public void setUp() throws Exception {
        mController = Host.openMap();
        mMaps = mController.get();
        mMap = mMaps.findViewById(R.id.map);
        // The drawer fragment's root view is the list itself, because its onCreateView returns the
        // list.
        mList = (AnimatedExpandableListView) mMaps.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        mUnits = new ArrayList<>(Session.getInstance().getItems(Item.ItemType.avl_unit));
    }

    @Test
    public void showsEachPositionedUnitOnTheMap() throws Exception {
        assertEquals("Demo User", mMaps.getSupportActionBar().getTitle());
        assertTrue(mMap.getLayers().get(0) instanceof OpenStreetMapLayer);
        // Truck and van have positions, the trailer has none.
        assertEquals(2, mMap.getMarkers().size());
        Point truck = project((Unit) mUnits.get(0));
        Point van = project((Unit) mUnits.get(1));
        assertPoint(truck, marker("Truck 01").mPoint);
        Envelope extent = mMap.getExtent();
        // The extent's smallest x and largest y come from the two positioned units, so both
        // markers fit inside it.
        assertEquals(Math.min(truck.getX(), van.getX()), extent.getXMin(), 0.01);
        assertEquals(Math.max(truck.getY(), van.getY()), extent.getYMax(), 0.01);
        // The placeholder gives way to the unit's icon (32 px) with the bearing arrow (24 px) on
        // each side and 10 px padding.
        Host.waitFor(() -> ((BitmapDrawable) marker("Van 02").mDrawable).getBitmap().getWidth() == 24 * 2 + 32 + 10);
    }

    @Test
    public void drawerOpensFromTheMenuButtonAndListsUnits() throws Exception {
        DrawerLayout drawer = mMaps.findViewById(R.id.drawer_layout);
        // The home item reaches the drawer fragment's onOptionsItemSelected, which opens the
        // drawer.
        shadowOf(mMaps).clickMenuItem(android.R.id.home);
        // The drawer's slide moves on draw passes, which a test makes by hand.
        Host.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The drawer is three quarters of the screen width, cut down to an int. For example, 1001
        // px gives 750.75, which becomes 750.
        assertEquals((int) (mMaps.getResources().getDisplayMetrics().widthPixels * 0.75), mList.getLayoutParams().width);
        // A null convertView builds a new row, separate from the rows the list shows.
        View row = mList.getExpandableListAdapter().getGroupView(0, true, null, mList);
        assertEquals("Truck 01", text(row, R.id.name));
        assertEquals("42 km/h\r\n220 m", text(row, R.id.speed));
        assertTrue(text(row, R.id.time).endsWith("seconds ago)"));
        // The address arrives later in its own reply, which is why this waits.
        Host.waitFor(() -> text(row, R.id.address).equals("Central Square, 0.2 km"));
        // A shown row bound to the trailer before the truck's address comes: the old address and
        // speed go and the late reply leaves the row.
        ExpandableUnitsAdapter fresh = new ExpandableUnitsAdapter(mMaps, mMaps, (NavigationDrawerFragment) mMaps
                .getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        View shown = groupRow(0);
        // Binding the shown row to group 0 with a fresh adapter clears its address until that
        // adapter's reply arrives.
        fresh.getGroupView(0, true, shown, mList);
        assertEquals("", text(shown, R.id.address));
        fresh.getGroupView(2, true, shown, mList);
        assertEquals("", text(shown, R.id.speed));
        // A separate row bound to group 0 receiving the address shows the late reply has come, so
        // the next check runs after it.
        Host.waitFor(() -> text(fresh.getGroupView(0, true, null, mList), R.id.address).equals("Central Square, 0.2 km"));
        assertEquals("", text(shown, R.id.address));
    }

    @Test
    public void optionsRowCollapsesAndExpandsAndKeepsItsState() throws Exception {
        SharedPreferences preferences = mMaps.getSharedPreferences(BaseMap.WATCH_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The truck's options row starts out expanded.
        assertTrue(mList.isGroupExpanded(0));
        groupRow(0).findViewById(R.id.options).performClick();
        // One second of looper time covers the 300 ms fade-out, after which the group collapses.
        idle(1000);
        assertFalse(mList.isGroupExpanded(0));
        // The state is saved per unit under the id followed by "_expand". Because the default is
        // true, the check passes only if false was actually written.
        assertFalse(preferences.getBoolean(mUnits.get(0).getId() + "_expand", true));
        // Bound again, the list keeps the unit's row collapsed.
        ((NavigationDrawerFragment) mMaps.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).updateItemsAdapter(mMaps);
        // The looper runs briefly after rebinding. Group 1 has no saved false value, so it stays
        // expanded.
        idle(100);
        assertFalse(mList.isGroupExpanded(0));
        assertTrue(mList.isGroupExpanded(1));
        groupRow(0).findViewById(R.id.options).performClick();
        idle(1000);
        assertTrue(mList.isGroupExpanded(0));
        // Because the default here is false, the check needs true to have been written.
        assertTrue(preferences.getBoolean(mUnits.get(0).getId() + "_expand", false));
    }

    @Test
    public void watchedUnitRecentresTheMapOnNewPositions() throws Exception {
        ((CheckBox) optionsRow(0).findViewById(R.id.watch)).performClick();
        // Ticking the checkbox saves true under the unit's id followed by "_watch".
        assertTrue(mMaps.getSharedPreferences(BaseMap.WATCH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(mUnits.get(0).getId() + "_watch", false));
        // The new position reaches the app only through the server, so the checks that follow wait
        // for it.
        Host.post("/position", "unit", String.valueOf(mUnits.get(0).getId()), "lat", "53.95", "lon", "27.6",
                "speed", "50", "course", "180", "altitude", "200");
        // The expected point is the posted latitude and longitude projected the same way as the
        // markers.
        Point moved = project(53.95, 27.6);
        Host.waitFor(() -> Math.abs(marker("Truck 01").mPoint.getX() - moved.getX()) < 0.01);
        // Watching the unit moves the map centre to its new position.
        assertPoint(moved, mMap.getCenter());
        // The van is not watched: its marker moves, the map stays.
        Host.post("/position", "unit", String.valueOf(mUnits.get(1).getId()), "lat", "53.8", "lon", "27.5",
                "speed", "10", "course", "90", "altitude", "200");
        Point van = project(53.8, 27.5);
        Host.waitFor(() -> Math.abs(marker("Van 02").mPoint.getX() - van.getX()) < 0.01);
        assertPoint(moved, mMap.getCenter());
    }

    @Test
    public void destroyedMapNoLongerFollowsTheUnits() throws Exception {
        // Watching is turned on by writing the preference directly, without the checkbox.
        mMaps.getSharedPreferences(BaseMap.WATCH_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(mUnits.get(0).getId() + "_watch", true).commit();
        // A one-element array lets the anonymous observer count the adapter refreshes.
        int[] refreshes = {0};
        mList.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        Point center = mMap.getCenter();
        // Destroyed as on rotation: the session and its units stay.
        mController.pause().stop().destroy();
        Host.post("/position", "unit", String.valueOf(mUnits.get(0).getId()), "lat", "53.95", "lon", "27.6",
                "speed", "50", "course", "180", "altitude", "200");
        // The session's unit object still receives the new position after the screen is destroyed.
        Host.waitFor(() -> ((Unit) mUnits.get(0)).getPosition().getLatitude() == 53.95);
        idle(100);
        // There are no adapter refreshes and the centre is unchanged, so the destroyed screen did
        // not react to the update.
        assertEquals(0, refreshes[0]);
        assertPoint(center, mMap.getCenter());
    }

    @Test
    public void showTrackPutsTheIntervalsTrackOnTheMap() throws Exception {
        // Interval index 4 is picked from the six the dialog offers.
        Button track = showTrack(0, 4);
        // The button reads "Clear track" once the track has loaded.
        Host.waitFor(() -> track.getText().toString().equals("Clear track"));
        Layer layer = Session.getInstance().getRenderer().getLayers().get(0);
        // A track layer's name starts with the unit id and an underscore.
        assertTrue(layer.getName().startsWith(mUnits.get(0).getId() + "_"));
        // The map now has the track layer on top of its base layer.
        assertEquals(2, mMap.getLayers().size());
        double[] bounds = layer.getBounds();
        // Because project takes latitude then longitude, bounds holds the lower corner's latitude
        // and longitude first and the upper corner's after them. The map extent matches their
        // projection.
        assertPoint(project(bounds[0], bounds[1]), new Point(mMap.getExtent().getXMin(), mMap.getExtent().getYMin()));
        assertPoint(project(bounds[2], bounds[3]), new Point(mMap.getExtent().getXMax(), mMap.getExtent().getYMax()));
    }

    @Test
    public void showTrackWithoutMessagesSaysSo() throws Exception {
        // The trailer with interval index 1 gets no messages, and the toast shows the server's
        // text for that case.
        Button track = showTrack(2, 1);
        Host.waitFor(() -> "No messages for selected interval".equals(ShadowToast.getTextOfLatestToast()));
        // No layer is added, and the button still offers the track.
        assertEquals("Show track", track.getText().toString());
        assertEquals(1, mMap.getLayers().size());
    }

    @Test
    public void clearTrackKeepsTheTrackLayerWhileOtherUnitsHaveTracks() throws Exception {
        Button truck = showTrack(0, 4);
        Host.waitFor(() -> truck.getText().toString().equals("Clear track"));
        Button van = showTrack(1, 5);
        Host.waitFor(() -> van.getText().toString().equals("Clear track"));
        truck.performClick();
        Host.waitFor(() -> truck.getText().toString().equals("Show track"));
        // Clearing the truck's track leaves only the van's layer in the session renderer, and the
        // map keeps one track layer.
        assertEquals(1, Session.getInstance().getRenderer().getLayers().size());
        assertEquals(2, mMap.getLayers().size());
        van.performClick();
        Host.waitFor(() -> van.getText().toString().equals("Show track"));
        // Clearing the last track leaves only the base layer.
        assertEquals(1, mMap.getLayers().size());
    }

    @Test
    public void finishingTheMapSignsOut() throws Exception {
        // The session id is kept so the server can be asked about it after sign-out.
        String sid = Session.getInstance().getId();
        mMaps.finish();
        mController.pause().stop().destroy();
        // Finishing clears the current user, which destroying alone does not do, as the
        // destroyedMapNoLongerFollowsTheUnits test shows.
        assertNull(Session.getInstance().getCurrUser());
        // The server answers error 1 for the old id once the sign-out has reached it, which is why
        // this waits.
        Host.waitFor(() -> Host.post("/ajax", "svc", "core/events", "params", "{}", "sid", sid).contains("\"error\":1"));
    }

    @Test
    public void updatePromptOpensTheMarketPage() throws Exception {
        // The prompt appears after a delay, and 3000 ms of looper time is enough for it.
        idle(3000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New version of GPS Trace Client 3 is available",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the pending messages lets the click start the next activity.
        idle(0);
        Intent market = shadowOf(mMaps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.brstv.trc", market.getDataString());
    }

    /** Presses the unit's "Show track" and picks the interval. */
    private Button showTrack(int group, int interval) {
        Button track = (Button) optionsRow(group).findViewById(R.id.track);
        assertEquals("Show track", track.getText().toString());
        track.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find walks the dialog's view tree and returns the first ListView it meets.
        ListView intervals = find((ViewGroup) dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(6, intervals.getAdapter().getCount());
        shadowOf(intervals).performItemClick(interval);
        return track;
    }

    private View groupRow(int group) {
        // Group rows and options rows are found by packed position. For optionsRow, child 0 of a
        // group is its options row.
        return shown(AnimatedExpandableListView.getPackedPositionForGroup(group));
    }

    private View optionsRow(int group) {
        return shown(AnimatedExpandableListView.getPackedPositionForChild(group, 0));
    }

    private View shown(long packedPosition) {
        // Subtracting the first visible position turns the flat position into an index among the
        // laid-out children. getChildAt returns null for rows that are not laid out.
        return mList.getChildAt(mList.getFlatListPosition(packedPosition) - mList.getFirstVisiblePosition());
    }

    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The search is depth-first. A matching child wins, otherwise that child's own subtree
            // is searched, and the first match in child order is returned.
            View found = type.isInstance(child) ? child : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        // Null means no view in the tree has that type.
        return null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the messages due in that time, without the
        // real sleep that waitFor adds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MapView.Marker marker(String title) {
        for (MapView.Marker marker : mMap.getMarkers().values()) {
            if (marker.mTitle.equals(title)) {
                return marker;
            }
        }
        // Null when no marker has that title.
        return null;
    }

    private static Point project(Unit unit) {
        return project(unit.getPosition().getLatitude(), unit.getPosition().getLongitude());
    }

    private static Point project(double lat, double lon) {
        // Projects from WGS 84 (4326) to Web Mercator (3857). Point takes x as longitude and y as
        // latitude, so the arguments are swapped here.
        return (Point) GeometryEngine.project(new Point(lon, lat), SpatialReference.create(4326), SpatialReference.create(3857));
    }

    private static void assertPoint(Point expected, Point actual) {
        // Coordinates are compared within 0.01 map units.
        assertEquals(expected.getX(), actual.getX(), 0.01);
        assertEquals(expected.getY(), actual.getY(), 0.01);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
