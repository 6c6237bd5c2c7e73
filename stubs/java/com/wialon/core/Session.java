// Stand-in for the tracking server's client library: the signed-in session, its items and
// the background poll that keeps unit positions current.
package com.wialon.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Renderer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Session {

    private static final int INVALID_SESSION = 1;
    private static final int INVALID_RESULT = 3;
    private static final Session sInstance = new Session();

    private final JsonParser mJsonParser = new JsonParser();
    private final HttpClient mHttpClient = RemoteHttpClient.getInstance().getNewHttpClient();
    private volatile String mBaseUrl;
    private volatile String mId;
    private volatile User mCurrUser;
    private volatile Renderer mRenderer;
    private volatile Map<Item.ItemType, List<Item>> mItems;
    private Thread mPollThread;

    public static Session getInstance() {
        return sInstance;
    }

    // Only sets the server; a signed-in session stays as it is.
    public void initSession(String host) {
        mBaseUrl = host.replaceAll("/+$", "");
    }

    public boolean isInitialized() {
        return mBaseUrl != null;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getId() {
        return mId;
    }

    public User getCurrUser() {
        return mCurrUser;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public JsonParser getJsonParser() {
        return mJsonParser;
    }

    // In the server's order; null until updateDataFlags has loaded items.
    public Collection<Item> getItems(Item.ItemType type) {
        Map<Item.ItemType, List<Item>> items = mItems;
        return items == null ? null : items.getOrDefault(type, Collections.<Item>emptyList());
    }

    public void login(String user, String password, final ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("user", user);
        params.addProperty("password", password);
        send(null, "core/login", params, new Forward(handler) {
            @Override
            public void onSuccess(String response) {
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                synchronized (Session.this) {
                    clear();
                    mId = json.get("sid").getAsString();
                    mCurrUser = new User(json.getAsJsonObject("user"));
                    mRenderer = new Renderer();
                }
                handler.onSuccess(response);
            }
        });
    }

    // Forgets the session at once (so it can never undo a later login), then tells the server.
    public void logout(ResponseHandler handler) {
        String sid;
        synchronized (this) {
            sid = mId;
            clear();
        }
        send(sid, "core/logout", new JsonObject(), handler);
    }

    // Loads the items the specs ask for, then starts polling their positions.
    public void updateDataFlags(UpdateSpec[] specs, final ResponseHandler handler) {
        JsonArray array = new JsonArray();
        for (UpdateSpec spec : specs) {
            array.add(spec.toJson());
        }
        JsonObject params = new JsonObject();
        params.add("spec", array);
        final String sid = mId;
        send(sid, "core/update_data_flags", params, new Forward(handler) {
            @Override
            public void onSuccess(String response) {
                Map<Item.ItemType, List<Item>> items = new EnumMap<Item.ItemType, List<Item>>(Item.ItemType.class);
                for (JsonElement element : JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject json = element.getAsJsonObject();
                    Item.ItemType type = Item.ItemType.valueOf(json.get("cls").getAsString());
                    items.putIfAbsent(type, new ArrayList<Item>());
                    items.get(type).add(type == Item.ItemType.avl_unit ? new Unit(json) : new Item(json));
                }
                boolean current;
                synchronized (Session.this) {
                    current = sid != null && sid.equals(mId);
                    if (current) {
                        mItems = items;
                        startPolling();
                    }
                }
                if (current) {
                    handler.onSuccess(response);
                } else {
                    handler.onFailure(INVALID_SESSION, new IOException("signed out meanwhile"));
                }
            }
        });
    }

    // A call of the current session; a reply {"error": code} with code != 0 goes to onFailure.
    public void request(String svc, JsonObject params, ResponseHandler handler) {
        send(mId, svc, params, handler);
    }

    private void send(String sid, final String svc, JsonObject params, ResponseHandler handler) {
        if (mBaseUrl == null) {
            handler.onFailure(RemoteHttpClient.ERROR_PERFORMING_REQUEST, new IllegalStateException("no initSession"));
            return;
        }
        // This stub posts to the server's /ajax path, while the real remote API is served at
        // /wialon/ajax.html.
        RemoteHttpClient.getInstance().post(mBaseUrl + "/ajax", form(sid, svc, params), mHttpClient, new Forward(handler) {
            @Override
            public void onSuccess(String response) {
                int error;
                try {
                    error = errorCode(JsonParser.parseString(response));
                } catch (RuntimeException e) {
                    mNext.onFailure(INVALID_RESULT, e);
                    return;
                }
                if (error != 0) {
                    mNext.onFailure(error, new IOException("error " + error + " from " + svc));
                } else {
                    mNext.onSuccess(response);
                }
            }
        });
    }

    private static List<NameValuePair> form(String sid, String svc, JsonObject params) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("svc", svc));
        form.add(new BasicNameValuePair("params", params.toString()));
        form.add(new BasicNameValuePair("sid", sid == null ? "" : sid));
        return form;
    }

    private static int errorCode(JsonElement reply) {
        return reply.isJsonObject() && reply.getAsJsonObject().has("error")
                ? reply.getAsJsonObject().get("error").getAsInt() : 0;
    }

    // With the lock held.
    private void clear() {
        if (mPollThread != null) {
            mPollThread.interrupt();
            mPollThread = null;
        }
        mId = null;
        mCurrUser = null;
        mItems = null;
        mRenderer = null;
    }

    // With the lock held: a daemon thread asks every second for the positions reported since
    // its last request and moves the units; it ends when this session does.
    private void startPolling() {
        if (mPollThread != null) {
            return;
        }
        final String sid = mId;
        mPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (sid.equals(mId)) {
                    try {
                        Thread.sleep(1000);
                        // This stub polls events as the core/events service each second, while the
                        // real remote API serves events at /avl_evts.
                        JsonElement reply = JsonParser.parseString(RemoteHttpClient.getInstance().execute(
                                mBaseUrl + "/ajax", form(sid, "core/events", new JsonObject()), mHttpClient));
                        if (errorCode(reply) == INVALID_SESSION) {
                            return;
                        }
                        for (JsonElement event : reply.getAsJsonObject().getAsJsonArray("events")) {
                            moveUnit(sid, event.getAsJsonObject());
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException | RuntimeException e) {
                        // try again next round
                    }
                }
            }
        }, "session-poll");
        mPollThread.setDaemon(true);
        mPollThread.start();
    }

    // Event {"id": unit id, "pos": position}.
    private void moveUnit(String sid, JsonObject event) {
        Collection<Item> units = getItems(Item.ItemType.avl_unit);
        for (Item item : units == null || !sid.equals(mId) ? Collections.<Item>emptyList() : units) {
            if (item.getId() == event.get("id").getAsLong()) {
                ((Unit) item).updatePosition(new UnitData.Position(event.getAsJsonObject("pos")));
            }
        }
    }

    // Passes failures on to the next handler.
    private abstract static class Forward extends ResponseHandler {
        final ResponseHandler mNext;

        Forward(ResponseHandler next) {
            mNext = next;
        }

        @Override
        public void onFailure(int code, Throwable error) {
            mNext.onFailure(code, error);
        }
    }
}
