// Stand-in for the tracking server's client library: form POSTs over Apache HttpClient.
package com.wialon.remote;

import com.wialon.remote.handlers.ResponseHandler;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RemoteHttpClient {

    // Code given to onFailure when the request itself failed (no HTTP status).
    public static final int ERROR_PERFORMING_REQUEST = 5;

    private static final RemoteHttpClient sInstance = new RemoteHttpClient();

    // Daemon threads, so a pending request never keeps the JVM alive.
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "remote-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static RemoteHttpClient getInstance() {
        return sInstance;
    }

    // Plain http only: building the https socket factory would load legacy org.apache.http
    // classes that the Android runtime jar also ships, in incompatible versions.
    public HttpClient getNewHttpClient() {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
        return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
    }

    // Runs the POST on a background thread; the body goes to onSuccess, errors to onFailure.
    public void post(final String url, final List<NameValuePair> params, final HttpClient client,
                     final ResponseHandler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = execute(url, params, client);
                } catch (HttpResponseException e) {
                    handler.onFailure(e.getStatusCode(), e);
                    return;
                } catch (IOException e) {
                    handler.onFailure(ERROR_PERFORMING_REQUEST, e);
                    return;
                }
                handler.onSuccess(body);
            }
        });
    }

    // Blocking form POST (UTF-8); a non-2xx status throws HttpResponseException.
    public String execute(String url, List<NameValuePair> params, HttpClient client)
            throws IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        String body = response.getEntity() == null ? ""
                : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        if (status < 200 || status >= 300) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return body;
    }
}
