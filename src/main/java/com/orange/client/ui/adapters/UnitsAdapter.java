/*
 * Shows each session unit as one flat list row with its name, icon, speed, altitude, last position
 * time and an address looked up from its coordinates. At construction it subscribes one event
 * handler to every Unit in the session's collection. Any event posts notifyDataSetChanged onto the
 * main looper, so removeListeners must be called when the adapter goes away. Addresses are cached
 * per exact coordinates in mLocations. Unlike the expandable list, this adapter sends the geocode
 * request without a user id and has no options row.
 */
package com.orange.client.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.orange.client.Constants;
import com.orange.client.R;
import com.orange.client.Utils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.EventProvider;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnitsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private Collection<Item> mArray;
    private Handler mUiHandler;

    /**
     * One handler instance shared by all subscribed units; the same instance must be passed to
     * removeListener. Each event posts the single reused runnable, which redraws the whole list.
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

    public UnitsAdapter(Context context) {
        this.mContext = context;
        mLocations = new ArrayList<Location>();
        // Reused lookup probe; only its coordinates matter, because equality ignores the address.
        tmpLocation = new Location(0, 0, "");
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Load units
        mArray = Session.getInstance().getItems(Item.ItemType.avl_unit);
        // Main-looper handler, so redraws caused by events always run on the UI thread.
        mUiHandler = new Handler(mContext.getMainLooper());
        // Listen units
        for (int i = 0; i < getCount(); i++) {
            final Object item = getItem(i);
            // Only Unit instances are subscribed; removeListeners uses the same test.
            if (item != null && item instanceof Unit) {
                ((Item) item).addListener(eventHandler, EventProvider.events.All);
            }
        }
    }

    /**
     * Stops listening to the session's units, which outlive this adapter. The screen that shows it
     * calls this when it is destroyed.
     */
    public void removeListeners() {
        for (int i = 0; i < getCount(); i++) {
            final Object item = getItem(i);
            if (item instanceof Unit) {
                ((Item) item).removeListener(eventHandler, EventProvider.events.All);
            }
        }
    }

    @Override
    public int getCount() {
        return mArray != null ? mArray.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Copies the collection to an array on each call and indexes it by position, which follows
        // the collection's iteration order.
        return mArray != null ? mArray.toArray()[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the unit's own id.
        return mArray != null ? ((Item) mArray.toArray()[position]).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Views are looked up only when a row is first inflated; a recycled row reuses the
        // ViewHolder from its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.unit_row, null);
            ViewHolder holder = new ViewHolder();
            holder.mName = view.findViewById(R.id.name);
            holder.mIcon = view.findViewById(R.id.icon);
            holder.mAddress = view.findViewById(R.id.address);
            holder.mSpeed = view.findViewById(R.id.speed);
            holder.mTime = view.findViewById(R.id.time);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        final Unit unit = (Unit) getItem(position);
        if (unit != null) {
            // The address view keeps the unit it shows, so a late reply for another unit leaves it.
            holder.mAddress.setTag(unit);
            holder.mName.setText(unit.getName());
            // The icon is requested at size 32 and scaled to unit_icon_size; Picasso cancels any
            // earlier load into the reused ImageView.
            Picasso.with(mContext).load(unit.getIconUrl(32)).resizeDimen(R.dimen.unit_icon_size, R.dimen.unit_icon_size).into(holder.mIcon);
            if (unit.getPosition() != null) {
                holder.mSpeed.setText(unit.getPosition().getSpeed() + " " + mContext.getString(R.string.kph) + "\r\n" + unit.getPosition().getAltitude() + " " + mContext.getString(R.string.m));
                // Seconds times 1000L give milliseconds in long arithmetic.
                holder.mTime.setText(Utils.getFormattedDate(unit.getPosition().getTime() * 1000L, mContext));
                final double lat = unit.getPosition().getLatitude();
                // The probe takes this row's coordinates so the cache lookup below can match an
                // entry through Location.equals.
                tmpLocation.mLat = lat;
                final double lon = unit.getPosition().getLongitude();
                tmpLocation.mLon = lon;

                // Blanked first, so a recycled row does not show another unit's address while the
                // lookup is pending.
                holder.mAddress.setText("");
                // Check if we already got address for this location
                if (mLocations.contains(tmpLocation)) {
                    // indexOf returns the first entry with equal coordinates; duplicate entries
                    // can exist when replies for the same point arrive more than once.
                    Location location = mLocations.get(mLocations.indexOf(tmpLocation));
                    holder.mAddress.setText(location.mAddress);
                } else {
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    // coords is a one-point JSON array, for example [{"lon":27.5,"lat":53.9}]. The
                    // reply is used only when it is a non-empty JSON array, and its first element
                    // is taken as the address.
                    parameters.add(new BasicNameValuePair("coords", "[{\"lon\":" + lon + ",\"lat\":" + lat + "}]"));
                    RemoteHttpClient.getInstance().post(Constants.GEOCODE_URL, parameters, RemoteHttpClient.getInstance().getNewHttpClient(), new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            if (response != null) {
                                JsonElement json = Session.getInstance().getJsonParser().parse(response);
                                if (json != null && json.isJsonArray() && json.getAsJsonArray().size() > 0) {
                                    final String address = json.getAsJsonArray().get(0).getAsString();
                                    // Shown only if the view's tag still holds this unit, in case
                                    // the row was recycled meanwhile; the address is cached either
                                    // way for the next draw at these coordinates.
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
                            // Nothing is cached on failure, so the next redraw of the row sends
                            // the request again.
                            super.onFailure(statusCode, error);
                        }
                    });
                }
            } else {
                // With no position, the fields are cleared so that a recycled row keeps no stale
                // values.
                holder.mSpeed.setText("");
                holder.mTime.setText("");
                holder.mAddress.setText("");
            }
        }

        return view;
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
    }

    /**
     * Helper used to reduce number of server requests.
     */
    static class Location {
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
            if (o instanceof Location) {
                // Exact double comparison of both coordinates with the address ignored; anything
                // that is not a Location falls back to identity comparison.
                return ((Location) o).mLat == mLat && ((Location) o).mLon == mLon;
            } else {
                return super.equals(o);
            }
        }
    }
}
