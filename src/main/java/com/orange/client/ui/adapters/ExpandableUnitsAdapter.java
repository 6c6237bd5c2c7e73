/*
 * Shows every unit held by the session as a group row with its name, icon, speed, altitude, last
 * position time and an address looked up from its coordinates. Each group has a single child row
 * of options: a watch checkbox and a button that draws or clears the unit's track on the map. The
 * constructor takes the unit collection from the session and subscribes one shared event handler
 * to each unit. Any unit event posts a redraw onto the main thread, so removeListeners must be
 * called when the adapter is no longer shown. The expanded state and the watch flag are kept per
 * unit id in the watch preferences, and addresses are cached in mLocations by exact coordinates.
 */
package com.orange.client.ui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.orange.client.Constants;
import com.orange.client.R;
import com.orange.client.Utils;
import com.orange.client.ui.BaseMap;
import com.orange.client.ui.fragments.NavigationDrawerFragment;
import com.orange.client.ui.views.AnimatedExpandableListView;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.EventProvider;
import com.wialon.core.Session;
import com.wialon.extra.LayerSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.LayerResponseHandler;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Layer;
import com.wialon.render.Renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExpandableUnitsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Unit collection taken from the session once, at construction; a position indexes its
     * iteration order through a fresh toArray copy on each lookup.
     */
    private Collection<Item> mArray;
    /**
     * Bound to the main looper, so redraws triggered by unit events run on the UI thread whatever
     * thread delivered the event.
     */
    private Handler mUiHandler;
    private SharedPreferences mSharedPreferences;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private BaseMap mActivity;

    /**
     * One handler instance shared by every subscribed unit; removeListeners must pass this same
     * instance to unsubscribe. It ignores the event details and posts the single reused runnable,
     * so each event queues one full redraw.
     */
    private EventHandler eventHandler = new EventHandler() {
        private Runnable mUiRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };

        @Override
        public void onEvent(Enum aEventType, Object aSender, Object aBeginMessage, Object aMessage) {
            mUiHandler.post(mUiRunnable);
        }
    };

    /**
     * Location of units with their addresses.
     * Used to reduce wialon api calls.
     */
    private List<Location> mLocations;
    /**
     * Temporary storage for last processed unit location.
     */
    private Location tmpLocation;

    public ExpandableUnitsAdapter(Context context, BaseMap baseMap, NavigationDrawerFragment navigationDrawerFragment) {
        this.mContext = context;
        this.mNavigationDrawerFragment = navigationDrawerFragment;
        this.mActivity = baseMap;
        mLocations = new ArrayList<>();
        // Created once and overwritten for every drawn row, so cache lookups need no new object;
        // its address stays empty because equality ignores it.
        tmpLocation = new Location(0, 0, "");
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Load units
        mArray = Session.getInstance().getItems(Item.ItemType.avl_unit);
        // Handler on the context's main looper, used by eventHandler.
        mUiHandler = new Handler(mContext.getMainLooper());
        // Listen units
        for (int i = 0; i < getGroupCount(); i++) {
            final Object item = getGroup(i);
            // Only Unit instances are subscribed, and removeListeners applies the same test, so
            // the units subscribed here are the ones unsubscribed there.
            if (item != null && item instanceof Unit) {
                ((Item) item).addListener(eventHandler, EventProvider.events.All);
            }
        }
        // Holds per-unit boolean keys of the form "<id>_watch" and "<id>_expand", so both survive
        // rebuilding the adapter.
        mSharedPreferences = mContext.getSharedPreferences(BaseMap.WATCH_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stops listening to the session's units, which outlive this adapter. The screen that shows it
     * calls this when it is destroyed.
     */
    public void removeListeners() {
        // Walks the same collection and type test as the constructor.
        for (int i = 0; i < getGroupCount(); i++) {
            final Object item = getGroup(i);
            if (item instanceof Unit) {
                ((Item) item).removeListener(eventHandler, EventProvider.events.All);
            }
        }
    }

    /**
     * True when the renderer holds a layer whose name starts with this unit id, as the track
     * button names them.
     */
    private boolean hasTrack(long id) {
        return getUnitTrackLayer(id) != null;
    }

    /**
     * Returns the first renderer layer whose name begins with the decimal id, or null when there
     * is no renderer or no layer matches. Track layers are named "<id>_<millis>", so id 42 matches
     * a name beginning "42_".
     */
    private Layer getUnitTrackLayer(long id) {
        if (Session.getInstance().getRenderer() != null) {
            List<Layer> layers = Session.getInstance().getRenderer().getLayers();
            for (Layer layer : layers) {
                if (layer.getName().startsWith(String.valueOf(id))) {
                    return layer;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        // A fresh options row is inflated on every call and the recycled view is not used, so no
        // listener from an earlier row carries over.
        View row = mInflater.inflate(R.layout.options_row, null);
        final Object item = getGroup(groupPosition);
        // The checkbox starts from the "<id>_watch" preference, false when absent. It is checked
        // before its listener is attached, so this initial set writes nothing back.
        if (item instanceof Item) {
            ((CheckBox) row.findViewById(R.id.watch)).setChecked(mSharedPreferences.getBoolean(String.format("%s_watch", ((Item) item).getId()), false));
            ((CheckBox) row.findViewById(R.id.watch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously. getId().toString() yields the same text as the
                    // %s formatting above, so this writes the same key that is read.
                    mSharedPreferences.edit().putBoolean(String.format("%s_watch", ((Item) item).getId().toString()), isChecked).commit();
                }
            });

            ((Button) row.findViewById(R.id.track)).setText(hasTrack(((Item) item).getId()) ? mContext.getString(R.string.clear_track) : mContext.getString(R.string.show_track));
            // The button toggles: if a track layer exists it is removed, otherwise an interval
            // dialog is shown to create one. The layer is looked up again at click time, so the
            // choice follows the renderer's current layers rather than the button label.
            row.findViewById(R.id.track).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Layer layer = getUnitTrackLayer(getGroupId(groupPosition));
                    if (layer != null) {
                        // Removal is asynchronous; once it succeeds, the map and the label are
                        // updated through v.post so they change on the UI thread.
                        Session.getInstance().getRenderer().removeLayer(layer, new ResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                super.onSuccess(response);
                                hasTrack(getGroupId(groupPosition));
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the layer shown on the map, then resets the label
                                        // to offer showing the track again.
                                        mActivity.clearLayer();
                                        ((Button) v).setText(mContext.getString(R.string.show_track));
                                    }
                                });
                            }
                        });
                    } else {
                        // No track layer yet: an untitled dialog lists the IntervalAdapter ranges,
                        // and picking one requests a messages layer for that range.
                        final Dialog dialog = new Dialog(mContext);
                        ListView listView = new ListView(mContext);
                        // Get user's selected color
                        int color = v.getContext().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(Constants.MAP_TRACK_COLOR, Color.BLACK);

                        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        listView.setAdapter(new IntervalAdapter(mContext));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Renderer render = Session.getInstance().getRenderer();
                                // Without a renderer the tap does nothing and the dialog stays
                                // open, because dismiss sits inside this check.
                                if (render != null) {
                                    // The interval arrives in milliseconds; it is divided by 1000
                                    // below because the layer spec takes seconds.
                                    long[] interval = ((IntervalAdapter) parent.getAdapter()).getIntervalByPosition(position);
                                    final long itemId = getGroupId(groupPosition);
                                    // The name joins the unit id and the current time in
                                    // milliseconds, so getUnitTrackLayer finds it by the id
                                    // prefix. The color is the saved ARGB int in hex: the default
                                    // Color.BLACK gives "ff000000". The width is one
                                    // density-independent pixel cast to int, so density 2.0 gives
                                    // 2 and density 1.5 gives 1.
                                    LayerSpec spec = new LayerSpec.Builder()
                                            .layerName(itemId + "_" + System.currentTimeMillis())
                                            .annotations(true)
                                            .arrows(false)
                                            .itemId(itemId)
                                            .points(true)
                                            .pointColor(Integer.toHexString(color))
                                            .trackWidth((int) (1 * mContext.getResources().getDisplayMetrics().density))
                                            .trackColor(Integer.toHexString(color))
                                            .timeFrom(interval[0] / 1000)
                                            .timeTo(interval[1] / 1000)
                                            .build();
                                    // On success the drawer is closed, the layer is shown and the
                                    // label switches to clearing the track, all posted to the UI
                                    // thread. On failure only a toast about missing messages for
                                    // the interval appears, and the label stays unchanged.
                                    Session.getInstance().getRenderer().createMessagesLayer(spec, new LayerResponseHandler() {
                                        @Override
                                        public void onSuccessLayer(final Layer layer) {
                                            super.onSuccessLayer(layer);
                                            // Show layer
                                            v.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mNavigationDrawerFragment.close();
                                                    mActivity.showLayer(layer);
                                                    ((Button) v).setText(mContext.getString(R.string.clear_track));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Throwable error) {
                                            super.onFailure(statusCode, error);
                                            v.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, R.string.no_message_for_selected_interval, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                    // The dialog is dismissed as soon as the request is sent,
                                    // before its reply arrives.
                                    dialog.dismiss();
                                }
                            }
                        });
                        // Android requires the title feature to be requested before
                        // setContentView.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        dialog.show();
                    }
                }
            });
        }
        return row;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Every group has exactly one child, the options row.
        return 1;
    }

    @Override
    public int getGroupCount() {
        return mArray != null ? mArray.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null when there is no collection or the position is at or past its size. The
        // collection is copied to an array on each call, so the cost grows with the number of
        // units.
        return mArray != null && groupPosition < mArray.size() ? mArray.toArray()[groupPosition] : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the unit's own id, which the track button uses both to find layers and
        // to name them.
        return mArray != null ? ((Item) mArray.toArray()[groupPosition]).getId() : 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, final ViewGroup parent) {
        // A recycled row keeps its ViewHolder in its tag; only a newly inflated row looks up its
        // views.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.unit_row, null);
            ViewHolder holder = new ViewHolder();
            holder.mName = view.findViewById(R.id.name);
            holder.mIcon = view.findViewById(R.id.icon);
            holder.mAddress = view.findViewById(R.id.address);
            holder.mSpeed = view.findViewById(R.id.speed);
            holder.mTime = view.findViewById(R.id.time);
            holder.mOptions = view.findViewById(R.id.options);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        final Unit unit = (Unit) getGroup(position);
        if (unit != null) {
            // The address view keeps the unit it shows, so a late reply for another unit leaves it.
            holder.mAddress.setTag(unit);
            // The expanded state comes from "<id>_expand" and defaults to true, so a unit that was
            // never toggled shows its options open.
            boolean expand = mSharedPreferences.getBoolean(String.valueOf(unit.getId()) + "_expand", true);
            // Brings the list in line with the saved state each time the row is drawn, without
            // animation.
            if (parent instanceof AnimatedExpandableListView) {
                if (expand && !isExpanded) {
                    ((AnimatedExpandableListView) parent).expandGroup(position);
                } else if (!expand && isExpanded) {
                    ((AnimatedExpandableListView) parent).collapseGroup(position);
                }
            }
            holder.mOptions.setImageResource(expand ? R.drawable.ic_options_collapse : R.drawable.ic_options_expand);
            holder.mOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent instanceof AnimatedExpandableListView) {
                        // Reads the live state at click time and toggles it with animation.
                        // Storing the negated old state keeps later redraws, which reapply the
                        // preference, from undoing the toggle.
                        boolean isExpanded = ((AnimatedExpandableListView) parent).isGroupExpanded(position);
                        if (isExpanded) {
                            ((AnimatedExpandableListView) parent).collapseGroupWithAnimation(position);
                        } else {
                            ((AnimatedExpandableListView) parent).expandGroupWithAnimation(position);
                        }
                        mSharedPreferences.edit().putBoolean(unit.getId() + "_expand", !isExpanded).commit();
                    }
                }
            });

            holder.mName.setText(unit.getName());
            // The icon is requested at size 32 and scaled to the unit_icon_size dimension. Picasso
            // cancels any pending load into the same recycled ImageView.
            Picasso.with(mContext).load(unit.getIconUrl(32)).resizeDimen(R.dimen.unit_icon_size, R.dimen.unit_icon_size).into(holder.mIcon);
            if (unit.getPosition() != null) {
                // Speed and altitude go on two lines separated by CRLF.
                holder.mSpeed.setText(unit.getPosition().getSpeed() + " " + mContext.getString(R.string.kph) + "\r\n" + unit.getPosition().getAltitude() + " " + mContext.getString(R.string.m));
                // The position time is multiplied by 1000L to get the milliseconds the date
                // formatter takes, computed in long arithmetic.
                holder.mTime.setText(Utils.getFormattedDate(unit.getPosition().getTime() * 1000L, mContext));
                final double lat = unit.getPosition().getLatitude();
                // The shared probe takes this row's coordinates, so contains and indexOf can find
                // a cached entry through Location.equals.
                tmpLocation.mLat = lat;
                final double lon = unit.getPosition().getLongitude();
                tmpLocation.mLon = lon;

                // Cleared first, so a recycled row never shows the previous unit's address while a
                // lookup is pending.
                holder.mAddress.setText("");
                // Check if we already got address for this location
                if (mLocations.contains(tmpLocation)) {
                    // indexOf returns the first entry with equal coordinates. Duplicates can exist
                    // when two rows request the same point before either reply has been cached.
                    Location location = mLocations.get(mLocations.indexOf(tmpLocation));
                    holder.mAddress.setText(location.mAddress);
                } else if (Session.getInstance().getCurrUser() != null) {
                    // This branch runs only when a user is logged in, since the request carries
                    // the user's id. coords is a JSON array with one point built from the doubles'
                    // string forms, for example [{"lon":27.5,"lat":53.9}].
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    parameters.add(new BasicNameValuePair("coords", "[{\"lon\":" + lon + ",\"lat\":" + lat + "}]"));
                    parameters.add(new BasicNameValuePair("uid", String.valueOf(Session.getInstance().getCurrUser().getId())));
                    // A new HTTP client is used for each request. The reply is used only when it
                    // is a non-empty JSON array, and its first element is taken as the address
                    // string.
                    RemoteHttpClient.getInstance().post(Constants.GEOCODE_URL, parameters, RemoteHttpClient.getInstance().getNewHttpClient(), new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            if (response != null) {
                                JsonElement json = Session.getInstance().getJsonParser().parse(response);
                                if (json != null && json.isJsonArray() && json.getAsJsonArray().size() > 0) {
                                    final String address = json.getAsJsonArray().get(0).getAsString();
                                    // Posted to the address view's thread. The text is set only if
                                    // the view's tag still holds this unit, because the view may
                                    // have been recycled for another unit meanwhile. The address
                                    // is cached either way, so the next draw at the same
                                    // coordinates skips the request.
                                    holder.mAddress.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holder.mAddress.getTag() == unit) {
                                                holder.mAddress.setText(address);
                                            }
                                            // Save location for reuse
                                            mLocations.add(new Location(lat, lon, address));
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            // On failure the address stays blank and nothing is cached, so the
                            // next redraw of the row sends the request again.
                            super.onFailure(statusCode, error);
                        }
                    });
                }
            } else {
                // With no position, the fields are cleared so that a recycled row shows none of
                // the previous unit's values.
                holder.mSpeed.setText("");
                holder.mTime.setText("");
                holder.mAddress.setText("");
            }
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; taps are handled by their checkbox and button.
        return false;
    }

    /**
     * Holder for user interface views optimization.
     */
    static class ViewHolder {
        public TextView mName;
        public ImageView mIcon;
        public TextView mAddress;
        public TextView mSpeed;
        public TextView mTime;
        public ImageView mOptions;
    }

    /**
     * Helper used to reduce number of server requests.
     */
    static class Location {
        /**
         * Coordinates exactly as the unit's position reports them; together they form the cache
         * key.
         */
        double mLat;
        double mLon;
        String mAddress;

        public Location(double lat, double lon, String address) {
            this.mLat = lat;
            this.mLon = lon;
            this.mAddress = address;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares both doubles exactly and ignores the address, so the address-less
            // probe matches a cached entry. Any change in position, however small, causes a new
            // request.
            if (o instanceof Location) {
                return ((Location) o).mLat == mLat && ((Location) o).mLon == mLon;
            } else {
                // Any object that is not a Location falls back to identity comparison.
                return super.equals(o);
            }
        }
    }

}
