// Stand-in for the tracking server's client library: request callbacks (no-ops by default).
package com.wialon.remote.handlers;

public class ResponseHandler {

    public void onSuccess(String response) {
    }

    public void onFailure(int errorCode, Throwable error) {
    }
}
