/*
 * Shows the session's tracked units as markers on an OpenStreetMap base map and overlays
 * server-rendered track tiles, acting as the BaseMap that the navigation drawer drives. Once the
 * map view reports it is initialized, addUnitsToMap places a marker per positioned unit,
 * subscribes unitHandler to each unit, and loads each unit's icon asynchronously. Later position
 * events move the marker, redraw the course arrow, and may recenter the camera. clearLayer and
 * showLayer swap in a fresh TrackLayer whose tiles are fetched from the session's render endpoint.
 * On destroy the listeners are detached, and the session is logged out when the activity is
 * finishing.
 */
package com.orange.client.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.android.toolkit.map.MapViewHelper;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.orange.client.R;
import com.orange.client.ui.fragments.NavigationDrawerFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wialon.core.EventHandler;
import com.wialon.core.EventProvider;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Layer;
import com.wialon.render.Renderer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapsActivity extends AppCompatActivity implements
                                                        NavigationDrawerFragment.NavigationDrawerCallbacks,
                                                        BaseMap {

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Overlay of rendered tracks; replaced by a new instance on each clearLayer or showLayer, and
     * null when the renderer has no layers.
     */
    private TiledServiceLayer mTracksLayer;
    /**
     * Not assigned anywhere in this class; markers are drawn through mMapViewHelper instead.
     */
    private GraphicsLayer mMarkersLayer;
    private MapView mapView;
    /**
     * Maps each unit shown on the map to its marker state; filled by addUnitsToMap and read by
     * unitHandler, the Picasso targets and onDestroy to detach listeners.
     */
    private Map<Unit, UnitMarker> unitMarkers = new HashMap<Unit, UnitMarker>();
    /**
     * Receives every event from each subscribed unit, possibly off the UI thread, so all map work
     * is posted through runOnUiThread.
     */
    private EventHandler unitHandler = new EventHandler() {
        @Override
        public void onEvent(
                Enum aEventType, Object aSender, Object aBeginMessage,
                Object aMessage
        ) {

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Events from senders that are not units, or units without a position,
                            // are ignored.
                            if (aSender instanceof Unit) {
                                if (((Unit) aSender).getPosition() != null) {
                                    UnitData.Position position = ((Unit) aSender).getPosition();
                                    // Units with no marker entry still get the watch check below,
                                    // but nothing is redrawn for them.
                                    if (unitMarkers.get(aSender) != null) {
                                        UnitMarker unitMarker = unitMarkers.get(aSender);
                                        // The arrow is recomposed only after the unit's icon has
                                        // loaded, and only when the course differs from
                                        // mLastCourse, which is set when the icon loads.
                                        if (unitMarker.mUnitsBitmap != null &&
                                            position.getCourse() != unitMarker.mLastCourse) {
                                            unitMarker.mDrawable = new BitmapDrawable(getResources(),
                                                                                      mergeUnitCourse(
                                                                                              unitMarker.mUnitsBitmap,
                                                                                              position.getCourse()));
                                        }
                                        // The new graphic is added before the old one is removed,
                                        // and the returned id replaces the stored one, so the
                                        // marker is never absent from the map during the move.
                                        int removeId = unitMarker.mId;
                                        unitMarker.mId = mMapViewHelper
                                                .addMarkerGraphic(position.getLatitude(),
                                                                  position.getLongitude(),
                                                                  ((Unit) aSender).getName(), null,
                                                                  "",
                                                                  unitMarker.mDrawable,
                                                                  false,
                                                                  0);
                                        mMapViewHelper.removeGraphic(removeId);
                                    }
                                    // The watch flag is stored per unit under the key "<unit
                                    // id>_watch"; when it is true the camera follows the unit. For
                                    // example, unit 42 is followed when "42_watch" is true.
                                    if (watchSharedPreferences
                                            .getBoolean(((Unit) aSender).getId() +
                                                        "_watch",
                                                        false)) {
                                        changeCamera(position.getLatitude(),
                                                     position.getLongitude());
                                    }
                                }
                            }
                        }
                    }
            );
        }
    };
    /**
     * Per-unit watch flags, opened in onCreate; unitHandler reads it, so it must be set before any
     * unit event arrives.
     */
    private SharedPreferences watchSharedPreferences;
    private MapViewHelper mMapViewHelper;
    /**
     * Picasso holds a Target only weakly, so this list keeps each pending icon target alive until
     * its callback removes it.
     */
    private List<Target> targets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArcGISRuntime.setClientId("YOUR_ARCGIS_CLIENT_ID");
        setContentView(R.layout.activity_my);

        mapView = findViewById(R.id.map);
        mMapViewHelper = new MapViewHelper(mapView);
        // Units are added only after the map reports INITIALIZED, because marker placement and
        // setExtent need an initialized map.
        mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            public void onStatusChanged(Object source, STATUS status) {
                if (status.equals(STATUS.INITIALIZED)) {
                    addUnitsToMap();
                }
            }
        });

        // OpenStreetMap tiles are the base layer; track layers are added above it later.
        mapView.addLayer(new OpenStreetMapLayer());

        watchSharedPreferences = getSharedPreferences(WATCH_SHARED_PREFERENCES,
                                                      Context.MODE_PRIVATE);

        Renderer render = Session.getInstance().getRenderer();
        User user = Session.getInstance().getCurrUser();

        // The renderer locale is set only when both a renderer and a logged-in user exist.
        if (render != null && user != null) {
            try {
                // The time zone comes from the user's custom property "tz", defaulting to "0". A
                // non-numeric value makes Integer.valueOf throw, which the catch below absorbs, so
                // the locale stays unset.
                render.setLocale(Integer.valueOf(user.getCustomProperty("tz", "0")),
                                 Locale.getDefault().getLanguage(),
                                 new LocaleResponseHandler(render, user)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The drawer takes three quarters of the screen width; for example, a 1080-pixel-wide
        // screen gives an 810-pixel drawer.
        mNavigationDrawerFragment.getView().getLayoutParams().width = (int) (getResources()
                .getDisplayMetrics().widthPixels * 0.75);
        // With no current user, mTitle stays null and the action bar shows no title.
        if (Session.getInstance().getCurrUser() != null) {
            mTitle = Session.getInstance().getCurrUser().getName();
        }
        getSupportActionBar().setTitle(mTitle);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
                                                                              .getColor(R.color.orange_transparent)));
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                                        findViewById(R.id.drawer_layout));
        // The drawer list is filled only when the session already holds at least one unit.
        if (Session.getInstance().getItems(Item.ItemType.avl_unit) != null &&
            Session.getInstance().getItems(Item.ItemType.avl_unit).size() > 0) {
            mNavigationDrawerFragment
                    .updateItemsAdapter(getSupportActionBar().getThemedContext());
        }

        // getPackageInfo throws NameNotFoundException when the named package is not installed, and
        // only then is the install prompt scheduled.
        try {
            getPackageManager().getPackageInfo("com.brstv.trc", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The dialog is posted 3000 ms later on the drawer's view. Any failure while showing
            // it, for example if the activity is already gone, is caught and printed.
            mNavigationDrawerFragment.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(MapsActivity.this)
                                .setMessage("New version of GPS Trace Client 3 is available")
                                .setPositiveButton("Install".toUpperCase(),
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int which) {
                                                           Intent marketIntent = new Intent(
                                                                   Intent.ACTION_VIEW);
                                                           // NEW_TASK lets the market app open as its own task.
                                                           marketIntent.addFlags(
                                                                   Intent.FLAG_ACTIVITY_NEW_TASK);
                                                           marketIntent
                                                                   .setData(Uri.parse(
                                                                           "market://details?id=com.brstv.trc"));
                                                           startActivity(marketIntent);
                                                       }
                                                   })
                                .setCancelable(false)
                                .setNegativeButton("Cancel".toUpperCase(), null)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true after inflating shows this screen's menu; while the drawer is open, the
        // default handling lets the drawer control the action bar.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.my, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the current track overlay, then adds a fresh TrackLayer if the renderer still has
     * any layers, so that new tiles reflect the renderer's current state. When the session has no
     * renderer, the old reference is kept even though it has been removed from the map.
     */
    @Override
    public void clearLayer() {
        if (mTracksLayer != null && mapView != null) {
            mapView.removeLayer(mTracksLayer);
        }
        Renderer renderer = Session.getInstance().getRenderer();
        if (renderer != null) {
            List<Layer> layers = renderer.getLayers();
            if (layers != null && layers.size() > 0) {
                mTracksLayer = new TrackLayer();
                if (mapView != null) {
                    mapView.addLayer(mTracksLayer);
                }
            } else {
                mTracksLayer = null;
            }
        }
    }

    @Override
    public void showLayer(Layer layer) {
        // The previous overlay is removed first so that only one track layer is ever on the map.
        if (mTracksLayer != null && mapView != null) {
            mapView.removeLayer(mTracksLayer);
        }
        if (mapView != null) {
            mTracksLayer = new TrackLayer();
            // Buffering is turned off so that tiles are fetched for the current view rather than
            // reused from an earlier render.
            mTracksLayer.setBufferEnabled(false);
            mapView.addLayer(mTracksLayer);
            // bounds holds four values. Indices 1 and 0 form one corner and indices 3 and 2 form
            // the other, each projected through convertLatLonToPoint, whose first argument is used
            // as x (longitude) and second as y (latitude).
            double[] bounds = layer.getBounds();
            Point point_min = convertLatLonToPoint(bounds[1], bounds[0]);
            Point point_max = convertLatLonToPoint(bounds[3], bounds[2]);
            mapView.setExtent(new Envelope(point_min.getX(),
                                           point_min.getY(),
                                           point_max.getX(),
                                           point_max.getY()
            ));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every unit that received a marker was subscribed to unitHandler, so each one is
        // unsubscribed here so that events stop reaching this activity.
        for (Unit unit : unitMarkers.keySet()) {
            unit.removeListener(unitHandler, EventProvider.events.All);
        }
        // Logout happens only when the activity is really finishing, not when it is destroyed for
        // a configuration change.
        if (isFinishing()) {
            Session.getInstance().logout(new ResponseHandler() {
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void changeCamera(double lat, double lon) {
        // Centers the map on the given coordinates with animation; unitHandler and the drawer's
        // callers both rely on this.
        mapView.centerAt(lat, lon, true);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception thrown while starting the activity is caught and discarded, so callers
        // never see it.
        try { super.startActivityForResult(intent, requestCode); } catch (Exception e) { }
    }

    /**
     * Builds a marker image with the bearing arrow rotated to aCourse around the unit icon. The
     * arrow is drawn at the top center of a square-ish canvas, that canvas is rotated about its
     * center onto a second one, and the icon is drawn unrotated in the middle. For example, a 24
     * px arrow, a 48 px icon and a 20 px pad give 116 px sides, the arrow at x 46, rotation about
     * (58, 58), and the icon at (34, 34), which is centered.
     */
    private Bitmap mergeUnitCourse(Bitmap aBitmap, int aCourse) {
        Bitmap courseBmp = BitmapFactory.decodeResource(getResources(),R.drawable.ic_bearing);
        // 10 dp converted to pixels for the current density; half of it pads each side of the
        // icon.
        int pad = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                10.f,
                                MapsActivity.this.getResources()
                                        .getDisplayMetrics());

        Bitmap target = Bitmap.createBitmap(
                courseBmp.getWidth() * 2 + aBitmap.getWidth() + pad,
                courseBmp.getHeight() * 2 + aBitmap.getHeight() + pad,
                Bitmap.Config.ARGB_8888);

        Bitmap rotated = Bitmap.createBitmap(
                courseBmp.getWidth() * 2 + aBitmap.getWidth() + pad,
                courseBmp.getHeight() * 2 + aBitmap.getHeight() + pad,
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(target);
        Canvas r = new Canvas(rotated);
        c.drawBitmap(courseBmp,target.getWidth()/2 - courseBmp.getWidth()/2, 0,null);
        Matrix matrix = new Matrix();
        matrix.reset();
        // Rotation is about the canvas center, so the arrow orbits the icon; a course of 90 moves
        // it from the top to the right side.
        matrix.setRotate(aCourse,target.getWidth()/2,target.getHeight()/2);
        r.drawBitmap(target, matrix,null );
        // The icon is drawn after the rotation onto the rotated canvas, so it stays upright.
        r.drawBitmap(aBitmap,courseBmp.getWidth() + pad/2, courseBmp.getHeight() + pad/2,null);
        return rotated;
    }

    private void addUnitsToMap() {
        if (mapView != null) {
            Collection<Item> items = Session.getInstance().getItems(Item.ItemType.avl_unit);
            if (items != null && items.size() > 0) {
                // The extents start at the opposite extremes, so the first positioned unit sets
                // all four bounds.
                double max_y = -Double.MAX_VALUE;
                double min_y = Double.MAX_VALUE;
                double max_x = -Double.MAX_VALUE;
                double min_x = Double.MAX_VALUE;
                targets = new ArrayList<Target>();
                for (Item item : items) {
                    // Units without a position get no marker, no listener and no icon load.
                    if (item instanceof Unit && ((Unit) item).getPosition() != null) {
                        final Unit unit = ((Unit) item);
                        // Positions are projected so that the bounding box is in the same units as
                        // the map extent.
                        Point point = convertLatLonToPoint(unit.getPosition().getLongitude(),
                                                           unit.getPosition().getLatitude()
                        );
                        if (point.getY() > max_y) { max_y = point.getY(); }
                        if (point.getY() < min_y) { min_y = point.getY(); }
                        if (point.getX() > max_x) { max_x = point.getX(); }
                        if (point.getX() < min_x) { min_x = point.getX(); }
                        final UnitMarker marker = new UnitMarker();
                        // A placeholder drawable is shown until the unit's icon arrives from
                        // Picasso.
                        marker.mDrawable = getResources().getDrawable(R.drawable.ic_launcher);
                        marker.mId = mMapViewHelper.addMarkerGraphic(unit.getPosition().getLatitude(),
                                                              unit.getPosition().getLongitude(),
                                                              unit.getName(),
                                                              null,
                                                              null,
                                                              marker.mDrawable,
                                                              false,
                                                              0);
                        // The marker is registered before the listener is added, so unitHandler
                        // finds it on the first event.
                        unitMarkers.put(unit, marker);
                        unit.addListener(unitHandler, EventProvider.events.All);
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap,
                                                       Picasso.LoadedFrom loadedFrom) {
                                // A null bitmap leaves the placeholder marker in place.
                                if (bitmap != null) {
                                    UnitMarker unitMarker = unitMarkers.get(unit);
                                    unitMarker.mUnitsBitmap = bitmap;
                                    // The course at load time is stored so that unitHandler can
                                    // later tell whether the arrow needs redrawing.
                                    unitMarker.mLastCourse = unit.getPosition().getCourse();
                                    mMapViewHelper.removeGraphic(unitMarker.mId);
                                    unitMarker.mDrawable = new BitmapDrawable(getResources(),
                                            mergeUnitCourse(bitmap,unit.getPosition().getCourse()));

                                    unitMarker.mId = mMapViewHelper
                                            .addMarkerGraphic(unit.getPosition().getLatitude(),
                                                              unit.getPosition().getLongitude(),
                                                              unit.getName(),
                                                              null,
                                                              "",
                                                              unitMarker.mDrawable,
                                                              false,
                                                              0);
                                }
                                // The target removes itself on both success and failure, releasing
                                // its strong reference.
                                targets.remove(this);
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                targets.remove(this);
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                            }
                        };
                        targets.add(target);
                        // The icon is requested at 256 px and resized to the unit_icon_size
                        // dimension before delivery to the target.
                        Picasso.with(MapsActivity.this).
                                load(unit.getIconUrl(256)).
                                resizeDimen(R.dimen.unit_icon_size,
                                            R.dimen.unit_icon_size
                                ).
                                into(target);
                    }
                }
                try {
                    // Zooms to the box around all positioned units. Any exception from setExtent
                    // is caught and printed.
                    mapView.setExtent(new Envelope(min_x, min_y, max_x, max_y), 0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Projects a WGS84 longitude and latitude (EPSG 4326) to Web Mercator (EPSG 3857). The
     * argument order is longitude first, matching the point's x and y.
     */
    private Point convertLatLonToPoint(double longitude, double latitude) {
        Point wgspoint = new Point(longitude, latitude);
        return (Point) GeometryEngine.
                project(wgspoint,
                        SpatialReference.create(4326),
                        SpatialReference.create(3857)
                );
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1. The stream is
     * closed in the finally block even when a read fails.
     */
    static private byte[] readStreamAsByteArray(InputStream inputstream)
            throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        byte[] chunk = new byte[1024];
        int byteReaded = -1;
        try {
            while ((byteReaded = inputstream.read(chunk, 0, chunk.length)) != -1) {
                stream.write(chunk, 0, byteReaded);
            }
        } finally {
            inputstream.close();
        }

        return stream.toByteArray();
    }

    /**
     * Tiled layer whose tiles are PNG images rendered by the session's server for the current
     * session, laid out on a 256-pixel Web Mercator tiling.
     */
    private class TrackLayer extends TiledServiceLayer {
        /**
         * Each entry is half the previous one, one per zoom level; 24 entries are listed but
         * initLayer uses only the first 18.
         */
        private final double[] resolutions = { 156543.0339279998, 78271.5169639999, 39135.7584820001,
                19567.8792409999, 9783.93962049996, 4891.96981024998, 2445.98490512499,
                1222.99245256249, 611.49622628138, 305.748113140558, 152.874056570411,
                76.4370282850732, 38.2185141425366, 19.1092570712683, 9.55462853563415,
                4.77731426794937, 2.38865713397468, 1.19432856685505, 0.597164283559817,
                0.298582141647617, 0.149291070823808, 0.074645535411904, 0.037322767705952,
                0.018661383985268, };

        /**
         * Scale denominators paired index by index with resolutions.
         */
        private final double[] scales =
                {
                        5.91657527591555E8, 2.95828763795777E8, 1.47914381897889E8,
                        7.3957190948944E7, 3.6978595474472E7, 1.8489297737236E7,
                        9244648.868618, 4622324.434309, 2311162.217155, 1155581.108577,
                        577790.554289, 288895.277144, 144447.638572, 72223.819286, 36111.909643,
                        18055.954822, 9027.977411, 4513.988705, 2256.994353, 1128.497176,
                        564.248588, 282.124294, 141.062147, 70.531074,
                };


        public TrackLayer() {
            // Initialization runs on the layer's service executor, so construction returns before
            // the tiling is set up.
            super(true);
            getServiceExecutor().submit(new Runnable() {
                public void run() {
                    initLayer();
                }
            });
        }

        @Override
        protected void initLayer() {

            try {
                // Copies of the first 18 levels are handed to TileInfo, so the layer offers zoom
                // levels 0 through 17.
                double[] resolutions = new double[18];
                double[] scales = new double[18];
                // initialize the scales
                System.arraycopy(this.resolutions, 0, resolutions, 0, 18);
                System.arraycopy(this.scales, 0, scales, 0, 18);
                // initialize other properties
                setDefaultSpatialReference(SpatialReference.create(102100));
                setFullExtent(new Envelope(-2.003750834278E7,
                                           -2.003750834278E7,
                                           2.003750834278E7,
                                           2.003750834278E7
                ));
                // The tile origin is the top-left corner of the full extent, with 96 dpi and 256
                // by 256 pixel tiles.
                TileInfo tileInfo = new TileInfo(new Point(-2.003750834278E7,
                                                           2.003750834278E7
                ), scales, resolutions, scales.length, 96, 256, 256);
                setTileInfo(tileInfo);

                // notify mapview/layer that the layer is initialized
                super.initLayer();
            } catch (Exception e) {
                changeStatus(OnStatusChangedListener.STATUS.fromInt(64529));
                Log.e("ArcGIS", "OSM map name =" + getName(), e);
            }
        }

        @Override
        protected byte[] getTile(int level, int x, int y) throws Exception {
            byte[] data = null;
            // The URL is built from the session base URL and session id. The three placeholders
            // are x, y and a zoom value computed below.
            String urlFormat = Session.getInstance().getBaseUrl() + "/avl_render/%d_%d_%d/" +
                    Session.getInstance().getId() + ".png";
            // The server's zoom numbering runs opposite to the layer's levels. For example, level
            // 5 with x 3 and y 7 gives "/avl_render/3_7_12/<session id>.png".
            String link = String.format(urlFormat, x, y, 17 - level);
            try {
                URL url = new URL(link);
                URLConnection connection = url.openConnection();
                connection.connect();
                // download the rendered track tile
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                data = readStreamAsByteArray(input);
                Log.e("Arr size= & link=", String.valueOf(data.length));
            } catch (Exception e) {
                // On any failure the error is logged and null is returned, so the tile is left
                // empty.
                Log.e("Error: ", e.getMessage());
            }
            return data;
        }
    }

    /**
     * Per-unit marker state shared by addUnitsToMap, its icon targets and unitHandler.
     */
    private static class UnitMarker {
        /**
         * Null until the unit's icon has loaded; unitHandler redraws the arrow only once it is
         * set.
         */
        Bitmap mUnitsBitmap;
        int mLastCourse;
        Drawable mDrawable;
        /**
         * Graphic id from MapViewHelper, replaced each time the marker is redrawn.
         */
        int mId;
    }

    /**
     * Retries setLocale with the same handler when the request fails, so the retry count carries
     * across attempts.
     */
    private class LocaleResponseHandler extends ResponseHandler {
        /**
         * Counts retries so far; the post-increment check allows retries at counts 0 through 4,
         * giving five retries after the first failure before giving up.
         */
        int retryCount = 0;
        Renderer mRenderer;
        User mUser;

        public LocaleResponseHandler(Renderer renderer, User user) {
            mRenderer = renderer;
            mUser = user;
        }

        @Override
        public void onFailure(int aCode, Throwable aError) {
            super.onFailure(aCode, aError);
            if (retryCount++ < 5) {
                // Re-reads the user's "tz" property on each retry; a non-numeric value throws here
                // and is not caught.
                mRenderer.setLocale(Integer.valueOf(mUser.getCustomProperty("tz", "0")),
                                    Locale.getDefault().getLanguage(),
                                    this
                );
            }
        }
    }
}
