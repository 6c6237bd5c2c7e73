// Stand-in for the tracking server's client library: the signed-in user.
package com.wialon.item;

import com.google.gson.JsonObject;

public class User extends Item {

    public User(JsonObject json) {
        super(json);
    }
}
